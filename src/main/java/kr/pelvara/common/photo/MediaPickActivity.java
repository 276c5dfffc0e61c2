/*
 * Builds an album list from the MediaStore image and video buckets, then hands off to
 * MediaListActivity and passes its result back. onCreate fills two lists, ids and names, that stay
 * index-aligned, so a clicked position picks from both. readAlbums reads images, then videos, into
 * one insertion-ordered map, so a bucket that holds both kinds appears only once. A successful
 * child result is returned unchanged and this screen finishes; any other result leaves the list
 * open.
 */
package kr.pelvara.common.photo;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import base.BaseActivity;
import kr.pelvara.common.R;

/**
 * Lists the device's media albums (image and video buckets), with "all media" first. Picking one
 * opens MediaListActivity for that album; the media it returns is passed back to the caller.
 */
public final class MediaPickActivity extends BaseActivity {

    /** The extra under which the picked media (a Parcelable ChatEntity) comes back. */
    public static final String KEY_ENTITY = "key.media.entity";
    /**
     * Callers read the result key through keys.getMediaKey().
     */
    public static final ExtraKeys keys = new ExtraKeys();

    /**
     * Id of the all-media row at position 0; it goes to MediaListActivity like any bucket id.
     */
    private static final String ALL_ALBUMS = "ALL";

    /**
     * albumIds and albumNames grow together, so list position n maps to entry n of both.
     */
    private final List<String> albumIds = new ArrayList<>();
    private final List<String> albumNames = new ArrayList<>();

    public static final class ExtraKeys {
        /**
         * The private constructor leaves keys as the only instance.
         */
        private ExtraKeys() {
        }

        public final String getMediaKey() {
            return MediaPickActivity.KEY_ENTITY;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.media_pick_title);
        // The all-media entry is added before any bucket, so it always sits at position 0.
        albumIds.add(ALL_ALBUMS);
        albumNames.add(getString(R.string.media_pick_all));
        Map<String, String> albums = new LinkedHashMap<>();
        // Images are read first. A bucket found in both collections keeps the name and place it
        // got from the image query.
        readAlbums(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, albums);
        readAlbums(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, albums);
        for (Map.Entry<String, String> album : albums.entrySet()) {
            albumIds.add(album.getKey());
            albumNames.add(album.getValue());
        }

        ListView listView = new ListView(this);
        // The adapter shows albumNames directly; albumIds is only read on click.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, albumNames));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, MediaListActivity.class);
            intent.putExtra(MediaListActivity.keys.getAlbumIdKey(), albumIds.get(position));
            intent.putExtra(MediaListActivity.keys.getAlbumNameKey(), albumNames.get(position));
            // The request code is 0, and onActivityResult does not check it.
            startActivityForResult(intent, 0);
        });
        setContentView(listView);
    }

    /**
     * Adds each bucket (album) of the given media collection, id to name, newest media first.
     */
    private void readAlbums(Uri collection, Map<String, String> albums) {
        // Column 0 is the bucket id and column 1 the bucket name, matching the getString indexes
        // below.
        String[] projection = {MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        // Newest first, so buckets enter the map in order of their latest item. For example, a
        // bucket last used today comes before one last used a year ago.
        Cursor cursor = getContentResolver().query(collection, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor means this collection adds no albums.
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(0);
                // Rows without a bucket id are skipped. Only the first row of each bucket counts,
                // which by the sort order is its newest.
                if (bucketId != null && !albums.containsKey(bucketId)) {
                    albums.put(bucketId, cursor.getString(1));
                }
            }
        } finally {
            // Closed in finally, so an exception during iteration still releases the cursor.
            cursor.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Passes the child's intent on as this activity's result.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
