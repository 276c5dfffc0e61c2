/*
 * Base type for push payloads, carrying the sender token and room id and supplying a default
 * UNKNOWN chat message. handle first posts the object to the event bus. Notices, room-allow
 * payloads and payloads whose sender token ChatUser accepts are then broadcast inside the given
 * intent. Typing, read and notice payloads stop there. Any other payload shows a long, prefixed
 * toast, but only while the app is in the foreground and the subclass returns notification text.
 */
package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.annotation.Keep
import app.core.AppContext
import app.common.ChatUser
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.RanchatApplication
import app.chat.StringIds
import java.io.Serializable
import java.util.Date

@Keep
open class AbstractFcmDto : Serializable {

    private var fromToken: String? = null
    var roomId: Long? = null

    fun getFromToken(): String? { return fromToken }

    open val chatMessage: Message get() {

        return Message(
                contentType = Message.MessageType.UNKNOWN,
                createdAt = Date()
        )
    }

    open fun handle(context: Context, intent: Intent) {

        bus.EventBus.getInstance().post(this)

        // Notice and room-allow payloads skip the token check; every other type needs a valid
        // sender token to get a broadcast or toast.
        if((this is NoticeFcmDto) || (this is ChatRoomAllowFcmDto) || ChatUser.isValidToken(fromToken)) {

            intent.putExtra("fcmDto", this)

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            if((this is TypingFcmDto) || (this is ReadMessageFcmDto) || (this is NoticeFcmDto)) return

            val notifyMessage: String? = getNotificationMessage()

            if(notifyMessage != null) {

                val app = context.applicationContext as RanchatApplication

                if(app.isForeground()) {

                    // Observing on the Android main thread means the toast is shown from the main
                    // thread, whichever thread called handle.
                    Observable.just(notifyMessage)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { Toast.makeText(AppContext.getMainContext(), AppContext.getString(StringIds.notificationPrefix) + ": " + notifyMessage, Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Null means no toast; subclasses return the text shown after the prefix.
     */
    protected open fun getNotificationMessage(): String? {

        return null
    }
}
