/*
 * Feeds the media picker a fake MediaStore and drives the chain of gallery list, album grid and
 * chat screen, checking which picked images and videos are sent and which are refused for size.
 * The fake provider answers queries from the rows list that add fills, so each test registers it,
 * adds rows and only then opens albums. The activities are built separately and are not linked, so
 * choose hands each result back up the chain by hand.
 */
package kr.pelvara.common.photo;

import static android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.widget.MediaTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class MediaPickActivityTest extends MediaTestBase {
    /**
     * Column order of each row array; each row has one more element after these, at index 10, the
     * collection Uri it belongs to.
     */
    private static final List<String> COLUMNS = Arrays.asList("_id", "bucket_id", "bucket_display_name", "mime_type",
            "_size", "_data", "width", "height", "date_added", "duration");
    /**
     * Shared with FakeMediaStore, which reads it on every query.
     */
    private final List<Object[]> rows = new ArrayList<>();
    private Intent picking, listing;
    private MediaPickActivity picker;
    private MediaListActivity list;

    /** MediaStore: the rows added for the collection, in the order added. */
    private final class FakeMediaStore extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Selection, arguments and sort order are ignored, so rows come back in the order they
            // were added. Each requested column is looked up by name in COLUMNS; a name not listed
            // there gives index -1 and throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row[COLUMNS.indexOf(projection[i])];
                // Only rows added for the queried collection, images or videos, are returned.
                if (uri.equals(row[10])) cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private void add(Uri collection, long id, String bucket, String name, byte[] content, long size, Long duration) throws IOException {
        // The bytes go to a cache file named by the id, and its path fills the _data column.
        File file = new File(a.getCacheDir(), id + ".media");
        Files.write(file.toPath(), content);
        // A null duration marks an image (image/jpeg), otherwise video/mp4; a negative size means
        // the file's real length; width and height are always 50 and 40; date_added is 10 - id, so
        // id 1 gives 9 and id 3 gives 7.
        rows.add(new Object[]{id, bucket, name, duration == null ? "image/jpeg" : "video/mp4", size < 0 ? file.length() : size,
                file.getPath(), 50, 40, 10 - id, duration, collection});
    }

    /** Opens the gallery from the panel and the album at that row; answers its grid. */
    private RecyclerView album(int row) {
        tap(R.id.selectVideoListButton);
        // The picker gets the very intent the chat screen started, so its result can later be
        // returned against it.
        picker = Robolectric.buildActivity(MediaPickActivity.class, picking = started(0)).setup().get();
        ((ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, row, row);
        // The album grid is built from the intent the picker started.
        listing = shadowOf(picker).getNextStartedActivityForResult().intent;
        RecyclerView grid = (list = Robolectric.buildActivity(MediaListActivity.class, listing).setup().get()).findViewById(R.id.recyclerView);
        // Waits until the last cell is bound, so every position can be tapped.
        until(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(grid.getAdapter().getItemCount() - 1) != null);
        return grid;
    }

    /** Taps the cell; the result goes back through the album list to the chat screen. */
    private void choose(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The grid's result goes to the picker, then the picker's result goes to the chat screen,
        // as Android would pass results between activities started for a result.
        shadowOf(picker).receiveResult(listing, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(a).receiveResult(picking, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(100);
    }

    @Test
    public void aPickedImageAndVideoAreSentEvenAfterAOneTimePhoto() throws IOException {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new FakeMediaStore());
        openRoom();
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        add(EXTERNAL_CONTENT_URI, 1, "1", "Camera", image("jpg", 50, 40), -1, null);
        add(videos, 2, "1", "Camera", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'}, -1, 65000L);
        // 31457281 is 30 × 1024 × 1024 + 1, one byte over 30 MiB; this is the video refused below.
        add(videos, 3, "2", "Download", new byte[1], 31457281, 1000L);
        // A one-time photo is taken and sent first, so the later picks are checked after it.
        tap(R.id.openCameraButton);
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        camera(4, image("jpg", 40, 30));
        crop();
        delivered(last(), "IMAGE_TIMEOUT_MESSAGE");

        RecyclerView all = album(0);
        assertEquals(3, all.getAdapter().getItemCount());
        // Rows keep the order they were added in, so position 2 is the oversized video, id 3.
        all.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(a.getString(R.string.videoTooLarge), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the album open for another choice.
        assertFalse(list.isFinishing());
        // Position 0 is the image, id 1; the positive answer confirms sending it.
        choose(all, 0);
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(MessageType.ME_IMAGE, last().getType());
        // The width comes from the fake row's width column, 50.
        assertEquals("50", delivered(last(), "IMAGE_MESSAGE").get("width"));

        RecyclerView camera = album(1);
        assertEquals("Camera", list.getTitle().toString());
        // Only ids 1 and 2 are in the Camera bucket, so position 1 is the video, id 2.
        assertEquals(2, camera.getAdapter().getItemCount());
        choose(camera, 1);
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(MessageType.ME_VIDEO, last().getType());
        assertNotNull(delivered(last(), "VIDEO_MESSAGE").get("thumbnailUrl"));
    }

    @Test
    public void aPickedImageIsAskedForAndOneOver5MbIsRefused() throws IOException {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new FakeMediaStore());
        openChat();
        // One byte over 5 MiB: 5 × 1024 × 1024 + 1 = 5242881.
        add(EXTERNAL_CONTENT_URI, 1, "1", "Camera", image("jpg", 50, 40), 5 * 1024 * 1024 + 1, null);
        int count = ((ListView) a.findViewById(R.id.messages)).getCount();
        choose(album(0), 0);
        // The confirmation question comes before the size check.
        TextView question = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.imageConfirmMessage), question.getText().toString());
        answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.imageTooLarge), ShadowToast.getTextOfLatestToast());
        // The refused image adds no row to the message list.
        assertEquals(count, ((ListView) a.findViewById(R.id.messages)).getCount());
    }
}
