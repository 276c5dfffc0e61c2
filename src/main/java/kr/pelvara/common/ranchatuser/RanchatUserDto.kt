package kr.pelvara.common.ranchatuser

import androidx.annotation.Keep

/**
 * The signed-in user as the server knows them.
 */
@Keep
data class RanchatUserDto(
        val point: Int,
        val premium: Boolean,
        val avatarLink: String?,
        val useAlarm: Boolean,
        val useSearch: Boolean,
        val useAllowRoomAccept: Boolean,
        /** Seconds left of free gender-filtered matching. */
        val freeUntilSeconds: Long,
        val completeAuth: Boolean,
        val needAuth: Boolean
)
