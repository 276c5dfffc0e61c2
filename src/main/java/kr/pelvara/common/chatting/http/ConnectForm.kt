/*
 * Holds gender and preferGender as strings, kept intact by @Keep.
 */
package kr.pelvara.common.chatting.http

import androidx.annotation.Keep

@Keep
data class ConnectForm(
        val gender: String,
        val preferGender: String
)
