package kr.pelvara.common.matching

import androidx.annotation.Keep
import kr.pelvara.common.Gender
import java.util.Date

/**
 * A past stranger-chat partner.
 */
@Keep
data class MatchingHistoryDto(
        val userId: Long,
        val nickname: String,
        val gender: Gender?,
        val avatarLink: String?,
        val createdAt: Date?
)
