package kr.pelvara.common.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.widget.MediaTestBase;

/** Picking from the gallery in a room: albums, the album's grid, the video limit, then the send. */
public class MediaPickActivityTest extends MediaTestBase {
    private final Map<Uri, List<Object[]>> store = new HashMap<>();
    private static final String[] COLUMNS = {"_id", "bucket_id", "bucket_display_name", "mime_type", "_size", "_data",
            "width", "height", "date_added", "duration"};
    private Intent picking, listing;
    private MediaPickActivity picker;
    private MediaListActivity list;

    /** The device's media as MediaStore answers for it (rows come back in the order they were added). */
    public static final class FakeMediaStore extends ContentProvider {
        Map<Uri, List<Object[]>> rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(projection[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void add(Uri collection, long id, String bucket, String name, String mime, long size, File file, long added, Long duration) {
        store.computeIfAbsent(collection, k -> new ArrayList<>()).add(new Object[]{id, bucket, name, mime, size,
                file == null ? null : file.getPath(), 50, 40, added, duration});
    }

    /** Opens the gallery from the panel, picks the album at that row and answers its grid. */
    private RecyclerView album(int row) {
        tap(R.id.selectVideoListButton);
        picking = started(0).intent;
        picker = Robolectric.buildActivity(MediaPickActivity.class, picking).setup().get();
        ListView albums = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        albums.performItemClick(null, row, row);
        listing = shadowOf(picker).getNextStartedActivityForResult().intent;
        list = Robolectric.buildActivity(MediaListActivity.class, listing).setup().get();
        RecyclerView grid = list.findViewById(R.id.recyclerView);
        until(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1) != null);
        return grid;
    }

    /** Taps the cell; its result goes back through the album list to the chat screen. */
    private void choose(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(picker).receiveResult(listing, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(picker.isFinishing());
        shadowOf(a).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(100);
    }

    @Test
    public void aPickedImageAndVideoAreSentAfterAOneTimePhoto() throws IOException {
        File photo = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "cam.jpg");
        Files.write(photo.toPath(), image("jpg", 50, 40));
        File clip = new File(photo.getParent(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, "1", "Camera", "image/jpeg", photo.length(), photo, 30, null);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, "1", "Camera", "video/mp4", clip.length(), clip, 20, 65000L);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 3, "2", "Download", "video/mp4", 31457281, null, 10, 1000L);
        FakeMediaStore provider = new FakeMediaStore();
        provider.rows = store;
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        openRoom();

        tap(R.id.openCameraButton);
        confirm();
        camera(4, image("jpg", 40, 30));
        crop();
        delivered(last(), "IMAGE_TIMEOUT_MESSAGE");

        RecyclerView camera = album(1);
        assertEquals("1", listing.getStringExtra(MediaListActivity.getAlbumIdKey()));
        assertEquals("Camera", listing.getStringExtra(MediaListActivity.getAlbumNameKey()));
        assertEquals(2, camera.getAdapter().getItemCount());
        choose(camera, 0);
        assertEquals(MessageType.ME_IMAGE, last().getType());
        assertEquals("50", delivered(last(), "IMAGE_MESSAGE").get("width"));

        RecyclerView all = album(0);
        assertEquals(3, all.getAdapter().getItemCount());
        all.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(a.getString(R.string.videoTooLarge), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        choose(all, 1);
        confirm();
        assertEquals(MessageType.ME_VIDEO, last().getType());
        assertTrue(delivered(last(), "VIDEO_MESSAGE").get("url") != null);
    }
}
