/*
 * Holds content with a nullable token, clientType and roomId, kept by @Keep.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class FaceTalkForm(
        val token: String?,
        val content: String,
        val clientType: String?,
        val roomId: Long?
)
