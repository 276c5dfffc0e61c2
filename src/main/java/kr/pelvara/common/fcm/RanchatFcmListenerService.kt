package kr.pelvara.common.fcm

import android.content.Intent
import android.os.Handler
import android.os.Looper
import api.ApiService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import core.AppContext
import history.ChatHistory
import kr.pelvara.common.http.RetrofitManager
import la.f_2
import app.util.Prefs
import util.subscribeQuietly

class RanchatFcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {

        val map = message.getData()

        // Messages carrying an "uninstall" key are dropped before any type parsing.
        if(map.containsKey("uninstall")) {

            return
        }

        val fcmType: FcmType? = try {

            // A missing or unrecognised "type" throws here. The catch sends an "UNKNOWN" intent
            // and yields null, so nothing is handled or added to history.
            FcmType.valueOf(map["type"]!!)
        }
        catch(e: Exception) {

            y0.a_2.b(this)
                      .d(Intent("UNKNOWN"))

            null
        }

        fcmType?.let { type ->

            val json = f_2().q(map)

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

        // The token is saved locally first. Server registration is then posted to the main looper.
        handler.post { registerFcmToken(api, token) }
    }

    private fun registerFcmToken(api: ApiService, token: String) {

        api.registerToken(token).subscribeQuietly(AppContext.getMainContext())
    }
}
