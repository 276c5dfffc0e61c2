package app.common

import app.util.Prefs
import java.util.Locale
import java.util.UUID

/**
 * The current chat partner and room, plus the device user's own locale and unique key.
 * The room screen and the connect push fill the partner fields; a disconnect clears them.
 */
object ChatUser {

    /** The partner's FCM token. */
    @JvmStatic
    var token: String? = null

    @JvmStatic
    var clientType: String? = null

    /** The partner's user id. */
    @JvmStatic
    var userId: Long? = null

    @JvmStatic
    var nickname: String? = null

    @JvmStatic
    var avatarLink: String? = null

    /** The partner's [kr.pelvara.common.Gender] name. */
    @JvmStatic
    var gender: String? = null

    @JvmStatic
    var roomId: Long? = null

    @JvmStatic
    var sessionId: String? = null

    @JvmStatic
    fun clear() {
        token = null
        clientType = null
        userId = null
        nickname = null
        avatarLink = null
        gender = null
        roomId = null
        sessionId = null
    }

    /**
     * A push is taken when it carries a token and, while a partner is set, comes from that partner.
     */
    @JvmStatic
    fun isValidToken(fromToken: String?): Boolean {
        if (fromToken.isNullOrBlank()) return false
        return token.isNullOrBlank() || token == fromToken
    }

    @JvmStatic
    fun getLocale(): Locale = Locale.getDefault()

    /**
     * The key that identifies this install to the server; made once and kept in the preferences.
     */
    @JvmStatic
    fun getUserUniqueKey(): String {
        var key = Prefs.getString("user.unique.key", null)
        if (key == null) {
            key = UUID.randomUUID().toString()
            Prefs.putString("user.unique.key", key)
        }
        return key
    }

    @JvmStatic
    fun getUserKey(): String = getUserUniqueKey()
}
