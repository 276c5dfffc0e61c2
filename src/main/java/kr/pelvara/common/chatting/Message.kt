package kr.pelvara.common.chatting

import android.net.Uri
import kr.pelvara.common.room.RoomMessageDto
import model.ChatEntity
import java.util.Date

/**
 * One chat row. Messages written here start with their text, media, time and call room name;
 * the send and read flags change while the row is shown.
 */
class Message(
        text: String? = null,
        val type: MessageType,
        var media: ChatEntity? = null,
        time: Date? = null,
        twilioRoomName: String? = null
) {

    /** The form the push DTOs build system and unknown rows with. */
    constructor(content: String? = null, contentType: MessageType, createdAt: Date? = null) :
            this(content, contentType, null, createdAt)

    enum class MessageType(val otherMessage: Boolean) {
        ME_TEXT(false),
        ME_IMAGE(false),
        ME_IMAGE_TIME_OUT(false),
        ME_VIDEO(false),
        ME_AUDIO(false),
        ME_FACE_TALK(false),
        ME_VOICE_TALK(false),
        OTHER_TEXT(true),
        OTHER_IMAGE(true),
        OTHER_IMAGE_TIME_OUT(true),
        OTHER_VIDEO(true),
        OTHER_AUDIO(true),
        OTHER_FACE_TALK(true),
        OTHER_VOICE_TALK(true),
        SYSTEM(false),
        DISCONNECT(false),
        UNKNOWN(false)
    }

    var content: String? = text

    /** The message time. */
    var createdAt: Date? = time

    /** The Twilio room a face or voice talk message invites to. */
    var roomName: String? = twilioRoomName

    /** The message shown just above this one. */
    var previous: Message? = null

    /** How long a timeout image may be viewed, in milliseconds. */
    var timeout: Long? = null

    /** When a timeout image was opened, in epoch milliseconds; 0 while never opened. */
    var viewedAt: Long = 0

    /** Set while the message is being sent. */
    var isWriting: Boolean = false

    /** Set when sending failed. */
    var isReject: Boolean = false

    /** When the server accepted the message; null until then. */
    var sent: Date? = null

    val isSent: Boolean
        get() = sent != null

    var isDelivered: Boolean = false

    var isRead: Boolean = false
        private set

    val otherMessage: Boolean
        get() = type.otherMessage

    fun markRead(read: Boolean) {
        isRead = read
    }

    companion object {

        /**
         * Rebuilds a message kept in the history. A type name this version does not know becomes
         * UNKNOWN.
         */
        @JvmStatic
        fun fromDto(dto: RoomMessageDto): Message {
            val type = MessageType.values().find { it.name == dto.type } ?: MessageType.UNKNOWN
            val media = if (dto.mediaUrl != null || dto.mediaUri != null) {
                ChatEntity(
                        url = dto.mediaUrl,
                        uri = dto.mediaUri?.let { Uri.parse(it) },
                        thumbnailUrl = dto.thumbnailUrl,
                        width = dto.width,
                        height = dto.height
                )
            } else null

            return Message(dto.content, type, media, Date(dto.createdAt), dto.roomName).apply {
                timeout = dto.timeout
                sent = dto.sent?.let { Date(it) }
                markRead(dto.read)
            }
        }
    }
}
