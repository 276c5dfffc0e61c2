/*
 * Lists the device's images and videos as ChatEntity values marked requiresConfirmation.
 * getAllMedia queries the MediaStore image and video collections through the app context's content
 * resolver, pairs each row with its DATE_ADDED value, merges the two lists and sorts them newest
 * first. The queries run when the Single is subscribed, on the subscriber's scheduler.
 */
package data

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import app.core.AppContext
import io.reactivex.rxjava3.core.Single
import model.ChatEntity

/**
 * The photos and videos on the device, read from MediaStore, newest first.
 */
object MediaRepository {

    /**
     * Sorting on the paired time before dropping it interleaves the two collections. For example,
     * an image added at 200 and a video added at 300 come out as video, then image.
     */
    fun getAllMedia(): Single<List<ChatEntity>> = Single.fromCallable {
        (query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ChatEntity.Type.IMAGE) +
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ChatEntity.Type.VIDEO))
                .sortedByDescending { it.first }
                .map { it.second }
    }

    /**
     * Each row paired with the time it was added, so images and videos can be sorted together.
     */
    private fun query(contentUri: Uri, type: ChatEntity.Type): List<Pair<Long, ChatEntity>> {
        val video = type == ChatEntity.Type.VIDEO
        // The cursor is read by position, so this column order must match indexes 0 to 7. DURATION
        // is appended only for videos, as index 8.
        val projection = mutableListOf(
                MediaStore.MediaColumns._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DATE_ADDED)
        if (video) projection.add(MediaStore.Video.VideoColumns.DURATION)
        val media = mutableListOf<Pair<Long, ChatEntity>>()
        // A null cursor yields an empty list. use closes the cursor even if reading a row throws.
        AppContext.get().contentResolver.query(contentUri, projection.toTypedArray(), null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                // fileSize and duration stay null when their column is null. Column 8 is read only
                // for videos, since images have no such column.
                val entity = ChatEntity(
                        uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0)),
                        albumId = cursor.getString(1),
                        mimeType = cursor.getString(2),
                        fileSize = if (cursor.isNull(3)) null else cursor.getLong(3),
                        path = cursor.getString(4),
                        width = cursor.getInt(5),
                        height = cursor.getInt(6),
                        duration = if (video && !cursor.isNull(8)) cursor.getLong(8) else null,
                        type = type,
                        requiresConfirmation = true)
                media.add(cursor.getLong(7) to entity)
            }
        }
        return media
    }
}
