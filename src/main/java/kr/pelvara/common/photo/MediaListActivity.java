/*
 * Shows a three-column grid of media for one album and returns the tapped item to the caller.
 * onCreate reads the album id and name from the intent, then loads every media item from
 * MediaRepository through a Single. On success showAlbumMedia filters the items by album and
 * installs a new MediaAdapter. A tap on a cell calls onMediaClicked, which refuses videos over 30
 * MB with a toast. For any other item it puts the entity in the result intent under
 * MediaPickActivity's media key and finishes. Callers pass the extras under the key strings that
 * ExtraKeys exposes.
 */
package kr.pelvara.common.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;

import app.ui.SpacingItemDecoration;

import app.util.DisplayUtils;
import app.util.DpUtils;
import app.util.SingleExtensionsKt;

import base.BaseActivity;

import model.ChatEntity;
import data.MediaRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MediaListActivity extends BaseActivity {

    /**
     * Shared holder for the extra key strings, so callers can write
     * MediaListActivity.keys.getAlbumIdKey().
     */
    public static final ExtraKeys keys = new ExtraKeys();
    private static final String albumNameKey;
    private static final String albumIdKey;

    public static final String getAlbumIdKey() {
        return MediaListActivity.albumIdKey;
    }

    public static final String getAlbumNameKey() {
        return MediaListActivity.albumNameKey;
    }

    /**
     * Builds a fresh adapter on each call. The id "ALL" shows the list unfiltered. Any other id
     * keeps entities whose album id matches by Objects.equals, so a null id matches only entities
     * with a null album id. Example: id "42" with entities in albums "42", "7", "42" keeps the
     * first and third, in their original order.
     */
    private static final void showAlbumMedia(String albumId, MediaListActivity activity, List mediaEntities) {
        if ("ALL".equals(albumId)) {
            ((RecyclerView) activity.findViewById(IdRes.recyclerView)).setAdapter(activity.new MediaAdapter(mediaEntities));
        } else {
            ArrayList arrayList = new ArrayList();
            for (Object entity : mediaEntities) {
                if (Objects.equals(albumId, ((ChatEntity) entity).getAlbumId())) {
                    arrayList.add(entity);
                }
            }
            ((RecyclerView) activity.findViewById(IdRes.recyclerView)).setAdapter(activity.new MediaAdapter(arrayList));
        }
    }

    // A loading error, such as missing storage permission, is told with a toast.
    private static final void showLoadError(MediaListActivity activity, Throwable error) {
        Toast.makeText(activity, StringIds.mediaLoadFailed, Toast.LENGTH_SHORT).show();
    }


    static {
        // Sender and receiver must use these exact strings, which is why they are reached through
        // the getters rather than retyped.
        albumNameKey = "key.album.name";
        albumIdKey = "key.album.id";
    }


    /**
     * The constructor is private, so the static keys field is the only instance created in this
     * code.
     */
    public static final class ExtraKeys {
        private ExtraKeys() {
        }

        public final String getAlbumIdKey() {
            return MediaListActivity.getAlbumIdKey();
        }

        public final String getAlbumNameKey() {
            return MediaListActivity.getAlbumNameKey();
        }
    }

    /**
     * Inner class, so each instance is created through an activity (activity.new) and reads its
     * screen width and strings.
     */
    public final class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaViewHolder> {
        public MediaAdapter(List<ChatEntity> dataList) {
            this.dataList = dataList;
            // Computed once per adapter so three square cells fill the screen width; for example,
            // a 1080 px wide screen gives 360 px thumbnails.
            this.thumbnailSize = DisplayUtils.getScreenWidth(MediaListActivity.this) / 3;
        }

        /**
         * Only videos are size-checked. The reported size is used, falling back to the file's
         * length on disk when it is null. 31457280 is 30 × 1024 × 1024, so a 40,000,000-byte video
         * is refused and the activity stays open.
         */
        private static final void onMediaClicked(ChatEntity data, MediaListActivity activity, View view) {
            if (data.isVideo()) {
                Long size = data.getSize();
                long computedLength = size == null ? data.getFile().length() : size.longValue();
                // 30 MB
                if (computedLength > 31457280L) {
                    Toast.makeText(activity, StringIds.videoTooLarge, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Intent result = new Intent();
            // The entity is cast to Parcelable so it can travel in the intent; the cast succeeds
            // only if ChatEntity implements Parcelable.
            result.putExtra(MediaPickActivity.keys.getMediaKey(), (Parcelable) data);
            // The result is set before finish so the caller receives it along with this activity's
            // close.
            activity.setResult(-1, result);
            activity.finish();
        }

        @Override
        public int getItemCount() {
            return this.dataList.size();
        }

        @Override
        public void onBindViewHolder(MediaViewHolder holder, int position) {
            View view = holder.itemView;
            MediaListActivity this$0 = MediaListActivity.this;
            ChatEntity data = getDataList().get(position);
            ((ImageView) view.findViewById(IdRes.imageView)).getLayoutParams().width = this.thumbnailSize;
            ((ImageView) view.findViewById(IdRes.imageView)).getLayoutParams().height = this.thumbnailSize;
            ((TextView) view.findViewById(IdRes.videoDuration)).setVisibility(data.isVideo() ? 0 : 4);
            if (data.isVideo()) {
                Long durationForSeconds = data.getDuration();
                // A video with no duration throws here during binding.
                Objects.requireNonNull(durationForSeconds);
                // Duration is in milliseconds. For 125,000 ms, 125 s gives seconds 5 and minutes
                // 2, shown as "[02:05]" after the video label. Minutes are not wrapped into hours,
                // so 3,725,000 ms shows 62:05.
                int seconds = (int) (durationForSeconds.longValue() / 1000) % 60;
                Long durationForMinutes = data.getDuration();
                Objects.requireNonNull(durationForMinutes);
                int minutes = ((int) (durationForMinutes.longValue() / 1000)) / 60;
                TextView textView = (TextView) view.findViewById(IdRes.videoDuration);
                String format = String.format(Locale.getDefault(), "%s [%02d:%02d]", Arrays.copyOf(new Object[]{this$0.getString(StringIds.video), Integer.valueOf(minutes), Integer.valueOf(seconds)}, 3));
                textView.setText(format);
            }
            ((TextView) view.findViewById(IdRes.badge)).setVisibility(data.hasBadge() ? 0 : 8);
            // Loads a bitmap with a cross-fade. centerCrop fills the square cell set above.
            RequestBuilder<Bitmap> applyDefaults = com.bumptech.glide.Glide.with(view.getContext()).asBitmap().transition(com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions.withCrossFade());
            Uri uri = data.getUri();
            Objects.requireNonNull(uri);
            applyDefaults.load(uri).centerCrop().into((ImageView) view.findViewById(IdRes.imageView));
            // A new listener on each bind captures this position's entity, replacing the one left
            // by the view's previous item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    MediaListActivity.MediaAdapter.onMediaClicked(data, this$0, view);
                }
            });
        }

        @Override
        public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is ignored because every cell uses the same item layout.
            return new MediaViewHolder(parent);
        }

        public final List<ChatEntity> getDataList() {
            return this.dataList;
        }


        private final List<ChatEntity> dataList;
        private final int thumbnailSize;

        public final class MediaViewHolder extends RecyclerView.ViewHolder {
            public MediaViewHolder(ViewGroup parent) {
                // attachToRoot is false because RecyclerView attaches the view itself.
                super(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.itemMedia, parent, false));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityMediaList);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Read before subscribing and captured by the success lambda; a missing extra gives null
        // and so only items with no album id.
        String albumId = getIntent().getStringExtra(getAlbumIdKey());
        // A failed query leaves the grid empty and shows a toast.
        SingleExtensionsKt.applyDefaultSchedulersSingle(MediaRepository.INSTANCE.getAllMedia(), this).subscribe(list -> showAlbumMedia(albumId, this, list), error -> showLoadError(this, error));
        // The album name extra becomes the action bar title.
        setTitle(getIntent().getStringExtra(getAlbumNameKey()));
        ((RecyclerView) findViewById(IdRes.recyclerView)).setLayoutManager(new GridLayoutManager(this, 3, 1, false));
        ((RecyclerView) findViewById(IdRes.recyclerView)).addItemDecoration(new SpacingItemDecoration(DpUtils.dpToPx(1), DpUtils.dpToPx(1)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A fixed framework item id is handled by closing the screen; every other item goes to the
        // superclass.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
