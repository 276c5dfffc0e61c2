/*
 * Describes one avatar by its id, image link and Gender.
 */
package kr.pelvara.common.avatar

import androidx.annotation.Keep
import kr.pelvara.common.Gender

@Keep
data class AvatarDto(
        val id: Long,
        val link: String,
        val gender: Gender
)
