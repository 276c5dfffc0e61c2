package kr.pelvara.common.message

import androidx.annotation.Keep
import kr.pelvara.common.Gender

/**
 * One mail sent to count users of the gender, or to all users.
 */
@Keep
data class MessageBulkForm(
        val gender: Gender,
        val count: Int,
        val allUsers: Boolean,
        val content: String
)
