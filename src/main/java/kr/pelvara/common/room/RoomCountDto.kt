/*
 * Holds one room count; @Keep stops shrinking from changing it.
 */
package kr.pelvara.common.room

import androidx.annotation.Keep

@Keep
data class RoomCountDto(
        val roomCount: Long
)
