/*
 * One FAQ entry: a title and its content text.
 */
package kr.pelvara.common.setting

import androidx.annotation.Keep

@Keep
data class FaqDto(
        val title: String,
        val content: String
)
