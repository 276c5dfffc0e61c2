package user

import app.common.ChatUser

/**
 * The Java callers' view of [ChatUser] (the one holder of this state), under their names.
 */
object UserContext {

    @JvmStatic
    fun getOtherToken(): String? = ChatUser.token

    @JvmStatic
    fun getOtherClientType(): String? = ChatUser.clientType

    @JvmStatic
    fun getOtherUserId(): Long? = ChatUser.userId

    @JvmStatic
    fun getRoomId(): Long? = ChatUser.roomId

    @JvmStatic
    fun getUserUniqueKey(): String = ChatUser.getUserUniqueKey()
}
