package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import java.util.Date

/**
 * The partner left the chat. message is the server's text, shown as a system row.
 */
@Keep
data class DisconnectFcmDto(val message: String?) : AbstractFcmDto() {

    override val chatMessage: Message get() {

        return Message(
                text = message,
                type = Message.MessageType.SYSTEM,
                time = Date()
        )
    }
}
