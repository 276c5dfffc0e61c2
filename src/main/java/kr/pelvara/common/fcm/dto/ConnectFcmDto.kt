package kr.pelvara.common.fcm.dto

import androidx.annotation.Keep
import kr.pelvara.common.chatting.Message
import java.util.Date

/**
 * A stranger was matched. The partner's token is fromToken; the other fields describe the partner.
 * message greets the pair and notice is the server's notice, both shown as system rows.
 */
@Keep
data class ConnectFcmDto(val clientType: String?,
                         val userId: Long?,
                         val nickname: String?,
                         val avatarLink: String?,
                         val gender: String?,
                         val sessionId: String?,
                         val message: String?,
                         val notice: String?) : AbstractFcmDto() {

    override val chatMessage: Message get() {

        return Message(
                text = message,
                type = Message.MessageType.SYSTEM,
                time = Date()
        )
    }

    val noticeMessage: Message get() {

        return Message(
                text = notice,
                type = Message.MessageType.SYSTEM,
                time = Date()
        )
    }
}
