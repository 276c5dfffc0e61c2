/*
 * Holds a nullable token and room id, kept intact by @Keep.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class DisconnectForm(
        val token: String?,
        val roomId: Long?
)
