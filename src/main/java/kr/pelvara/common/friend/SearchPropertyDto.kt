package kr.pelvara.common.friend

import androidx.annotation.Keep

/**
 * The user-search quota: maxCount searches per hour hours, remainCount left, each further search
 * costing searchPoint; premium users search freely.
 */
@Keep
data class SearchPropertyDto(
        val premium: Boolean,
        val hour: Int,
        val maxCount: Int,
        val remainCount: Int,
        val searchPoint: Int,
        val currentPoint: Int
)
