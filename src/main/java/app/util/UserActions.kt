package app.util

import android.content.Context

/**
 * What can be done with a past partner's user id from the matching history: open a room with them.
 */
object UserActions {

    fun performAction(context: Context, userId: Long) {
        RoomController.INSTANCE.checkAndCreateRoom(context, userId)
    }
}
