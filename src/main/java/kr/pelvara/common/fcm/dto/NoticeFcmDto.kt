/*
 * Payload for a notice push, rendered as a SYSTEM chat message with the current time; handle never
 * toasts it.
 */
package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import java.util.Date

/**
 * @brief 공지사항 fcm
 */
@Keep
data class NoticeFcmDto(val countryCode: String,
                        val message: String) : AbstractFcmDto() {

    override val chatMessage: Message get() {

        return Message(
                content = message,
                contentType = Message.MessageType.SYSTEM,
                createdAt = Date()
        )
    }
}
