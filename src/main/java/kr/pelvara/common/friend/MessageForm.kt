package kr.pelvara.common.friend

import androidx.annotation.Keep

/**
 * @brief 개인간 메쎄지발송을 하기 위한 규격
 */
@Keep
data class MessageForm(
        val otherUserId: Long,
        val content: String
)
