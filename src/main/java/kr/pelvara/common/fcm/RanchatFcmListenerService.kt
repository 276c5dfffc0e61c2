/*
 * Receives Firebase Cloud Messaging data messages and routes them by their "type" entry. A known
 * type has its data map turned back into JSON, passed to FcmType.handle, and the resulting object
 * is appended to ChatHistory. Messages with an "uninstall" key are dropped. A missing or unmatched
 * type broadcasts an empty AbstractFcmDto under the "UNKNOWN" action. New tokens are saved in
 * Prefs first, then registered with the chat API on the main thread.
 */
package kr.pelvara.common.fcm

import android.content.Intent
import android.os.Handler
import android.os.Looper
import api.ApiService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.core.AppContext
import history.ChatHistory
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.http.RetrofitManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import app.util.Prefs
import app.util.subscribeQuietly

class RanchatFcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {

        val map = message.getData()

        if(map.containsKey("uninstall")) {

            return
        }

        val fcmType: FcmType? = try {

            // A missing "type" throws at !!, and a name with no matching constant throws from
            // valueOf; both end in the catch below.
            FcmType.valueOf(map["type"]!!)
        }
        catch(e: Exception) {

            LocalBroadcastManager.getInstance(this)
                      .sendBroadcast(Intent("UNKNOWN").putExtra("fcmDto", AbstractFcmDto()))

            null
        }

        fcmType?.let { type ->

            val json = Gson().toJson(map)

            val dto = type.handle(this, json)

            ChatHistory.add(dto)
        }

        return
    }

    override fun onNewToken(token: String) {

        super.onNewToken(token)

        Prefs.putString("fcm.token", token)

        val api = RetrofitManager.getChattingApi()

        val handler = Handler(Looper.getMainLooper())

        // Registration is posted to the main looper, so it runs after this method returns.
        handler.post { registerFcmToken(api, token) }
    }

    private fun registerFcmToken(api: ApiService, token: String) {

        api.registerToken(token).subscribeQuietly(AppContext.getMainContext())
    }
}
