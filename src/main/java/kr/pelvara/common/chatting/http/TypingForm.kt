/*
 * Holds a nullable token, clientType and roomId, plus the userId and message text.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class TypingForm(
        val token: String?,
        val clientType: String?,
        val roomId: Long?,
        val userId: Long,
        val message: String
)
