package kr.pelvara.common.fcm.dto

import android.net.Uri
import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import model.ChatEntity
import java.util.Date

/**
 * A message from the partner: text, image, timeout image, video, audio or a face/voice talk
 * invitation. type is the push's FcmType name; url, thumbnailUrl, width and height describe the
 * media, timeout (ms) a timeout image and roomName a talk invitation.
 */
@Keep
data class ChatMessageFcmDto(val type: String,
                             val content: String?,
                             val url: String?,
                             val thumbnailUrl: String?,
                             val width: Int?,
                             val height: Int?,
                             val timeout: Long?,
                             val roomName: String?) : AbstractFcmDto() {

    override val chatMessage: Message get() {

        val messageType = when (type) {
            "IMAGE_MESSAGE" -> Message.MessageType.OTHER_IMAGE
            "IMAGE_TIMEOUT_MESSAGE" -> Message.MessageType.OTHER_IMAGE_TIME_OUT
            "VIDEO_MESSAGE" -> Message.MessageType.OTHER_VIDEO
            "AUDIO_MESSAGE" -> Message.MessageType.OTHER_AUDIO
            "FACETALK_MESSAGE" -> Message.MessageType.OTHER_FACE_TALK
            "VOICETALK_MESSAGE" -> Message.MessageType.OTHER_VOICE_TALK
            else -> Message.MessageType.OTHER_TEXT
        }
        val media = url?.let {
            ChatEntity(url = it, uri = Uri.parse(it), thumbnailUrl = thumbnailUrl, width = width, height = height)
        }

        return Message(
                text = content,
                type = messageType,
                media = media,
                time = Date(),
                twilioRoomName = roomName
        ).apply { timeout = this@ChatMessageFcmDto.timeout }
    }

    override fun getNotificationMessage(): String? {

        return content
    }
}
