package model

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.provider.MediaStore
import app.util.CacheFiles
import java.io.File
import java.io.FileOutputStream

/**
 * A photo, video or audio clip: one picked from the device, one just recorded, or one a message
 * carries. url is where the server keeps it, uri and path where it is on this device.
 */
class ChatEntity(
        url: String? = null,
        val uri: Uri? = null,
        thumbnailUrl: String? = null,
        val albumId: String? = null,
        val mimeType: String? = null,
        /** Play length in milliseconds. */
        val duration: Long? = null,
        content: String? = null,
        /** The local file; null means the file at uri. */
        var path: String? = null,
        val type: Type? = null,
        @get:JvmName("getSize")
        var fileSize: Long? = null,
        width: Int? = null,
        height: Int? = null,
        val requiresConfirmation: Boolean = false
) : Parcelable {

    enum class Type { IMAGE, VIDEO, AUDIO }

    /** The server url; media only on this device answers with its uri. */
    var url: String? = url
        get() = field ?: uri?.toString()

    var thumbnailUrl: String? = thumbnailUrl
        get() = field ?: url

    val content: String = content ?: ""

    /** Width and height in pixels, 0 when unknown. */
    var width: Int = width ?: 0

    var height: Int = height ?: 0

    val isImage: Boolean
        get() = type == Type.IMAGE

    val isVideo: Boolean
        get() = type == Type.VIDEO

    val isVideoOrAudio: Boolean
        get() = type == Type.VIDEO || type == Type.AUDIO

    val isGif: Boolean
        get() = mimeType == "image/gif" || (path ?: uri?.path ?: url)?.endsWith(".gif", ignoreCase = true) == true

    /** Gallery cells mark animated images. */
    fun hasBadge(): Boolean = isGif

    /** Works for file uris and for plain paths parsed with Uri.parse. */
    fun getFile(): File = File(path ?: uri!!.path!!)

    /** A still of the video's first frame, written to the cache for upload. */
    fun getThumbFile(): File {
        val thumb = CacheFiles.createImageFile("jpg")
        val bitmap = ThumbnailUtils.createVideoThumbnail(getFile().path, MediaStore.Images.Thumbnails.MINI_KIND)
        FileOutputStream(thumb).use { out -> bitmap?.compress(Bitmap.CompressFormat.JPEG, 90, out) }
        return thumb
    }

    /** Points this entity at a copy under 1 MB; the original file is left untouched. */
    fun resizeImage() {
        val resized = CacheFiles.compressIfLarge(getFile())
        path = resized.path
        fileSize = resized.length()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeParcelable(uri, flags)
        parcel.writeString(thumbnailUrl)
        parcel.writeString(albumId)
        parcel.writeString(mimeType)
        parcel.writeValue(duration)
        parcel.writeString(content)
        parcel.writeString(path)
        parcel.writeValue(type?.name)
        parcel.writeValue(fileSize)
        parcel.writeInt(width)
        parcel.writeInt(height)
        parcel.writeInt(if (requiresConfirmation) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ChatEntity> {

        override fun createFromParcel(parcel: Parcel): ChatEntity = ChatEntity(
                parcel.readString(),
                parcel.readParcelable(Uri::class.java.classLoader),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.readString(),
                parcel.readString(),
                (parcel.readValue(String::class.java.classLoader) as String?)?.let { Type.valueOf(it) },
                parcel.readValue(Long::class.java.classLoader) as Long?,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() == 1
        )

        override fun newArray(size: Int): Array<ChatEntity?> = arrayOfNulls(size)
    }
}
