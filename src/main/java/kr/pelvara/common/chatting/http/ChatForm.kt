/*
 * Holds to, content, clientType and a nullable roomId, kept by @Keep.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class ChatForm(
        val to: String,
        val content: String,
        val clientType: String,
        val roomId: Long?
)
