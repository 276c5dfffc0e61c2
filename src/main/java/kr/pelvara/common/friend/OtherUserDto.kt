package kr.pelvara.common.friend

import androidx.annotation.Keep
import kr.pelvara.common.Gender
import java.util.Date

/**
 * Another user as shown in the search and blocked lists.
 */
@Keep
data class OtherUserDto(
        val ranchatUserId: Long,
        val nickname: String,
        val countryCode: String?,
        val gender: Gender?,
        val avatarLink: String?,
        val signedAt: Date?
)
