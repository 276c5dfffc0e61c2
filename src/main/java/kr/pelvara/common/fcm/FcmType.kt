package kr.pelvara.common.fcm

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ChatMessageFcmDto
import kr.pelvara.common.fcm.dto.ChatRoomAllowFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.DisconnectFcmDto
import kr.pelvara.common.fcm.dto.NoticeFcmDto
import kr.pelvara.common.fcm.dto.ReadMessageFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto

/**
 * The "type" of a push. Each type names the DTO its data is read into; the DTO is then broadcast
 * under the type's name.
 */
enum class FcmType(private val dtoClass: Class<out AbstractFcmDto>) {
    MESSAGE(ChatMessageFcmDto::class.java),
    IMAGE_MESSAGE(ChatMessageFcmDto::class.java),
    AUDIO_MESSAGE(ChatMessageFcmDto::class.java),
    VIDEO_MESSAGE(ChatMessageFcmDto::class.java),
    FACETALK_MESSAGE(ChatMessageFcmDto::class.java),
    VOICETALK_MESSAGE(ChatMessageFcmDto::class.java),
    IMAGE_TIMEOUT_MESSAGE(ChatMessageFcmDto::class.java),
    NOTICE(NoticeFcmDto::class.java),
    TYPING(TypingFcmDto::class.java),
    READ_MESSAGE(ReadMessageFcmDto::class.java),
    ROOM_ALLOW(ChatRoomAllowFcmDto::class.java),
    CONNECT(ConnectFcmDto::class.java),
    DISCONNECT(DisconnectFcmDto::class.java);

    /** Face talk and voice talk invitations. */
    fun isTalkType(): Boolean = this == FACETALK_MESSAGE || this == VOICETALK_MESSAGE

    /**
     * Reads the push data (as JSON) into this type's DTO, lets the DTO deliver itself under this
     * type's name and returns it.
     */
    fun handle(context: Context, json: String): AbstractFcmDto {
        val dto = Gson().fromJson(json, dtoClass)
        dto.handle(context, Intent(name))
        return dto
    }
}
