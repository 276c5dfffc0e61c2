package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.annotation.Keep
import core.AppContext
import core.ChatUser
import hb.b_2
import ib.i_2
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.RanchatApplication
import app.chat.StringIds
import java.io.Serializable
import java.util.Date

@Keep
open class AbstractFcmDto : Serializable {

    private var fromToken: String? = null
    private var roomId: Long? = null

    fun getFromToken(): String? { return fromToken }

    fun getRoomId(): Long? { return roomId }

    open fun getChatMessage(): Message {

        return Message(
                contentType = Message.MessageType.UNKNOWN,
                createdAt = Date()
        )
    }

    open fun handle(context: Context, intent: Intent) {

        pd.a_2.a().c(this)

        // Notice and room-allow messages skip the token check. Every other type needs a fromToken
        // accepted by ChatUser.isValidToken, or nothing is broadcast or shown.
        if((this is NoticeFcmDto) || (this is ChatRoomAllowFcmDto) || ChatUser.isValidToken(fromToken)) {

            intent.putExtra("fcmDto", this)

            y0.a_2.b(context).d(intent)

            // Typing, read and notice messages are only broadcast and never reach the toast step.
            if((this is TypingFcmDto) || (this is ReadMessageFcmDto) || (this is NoticeFcmDto)) return

            val notifyMessage: String? = getNotificationMessage()

            if(notifyMessage != null) {

                val app = context.applicationContext as RanchatApplication

                // A toast appears only while the app is in the foreground and a subclass returned
                // non-null text.
                if(app.isForeground()) {

                    i_2.M(notifyMessage)
                            .P(b_2.c())
                            .a0 { Toast.makeText(AppContext.getMainContext(), AppContext.getString(StringIds.notificationPrefix) + ": " + notifyMessage, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Null means no toast. Subclasses override this to supply toast text.
     */
    protected open fun getNotificationMessage(): String? {

        return null
    }
}
