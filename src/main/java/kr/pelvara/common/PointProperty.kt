package kr.pelvara.common

import androidx.annotation.Keep

/**
 * Point prices of the paid actions.
 */
@Keep
data class PointProperty(
        val faceTalkPrice: Int,
        val voiceTalkPrice: Int,
        val bulkMessagePrice: Int
)
