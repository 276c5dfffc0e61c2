/*
 * Holds one flag, viewAd; @Keep stops shrinking from removing it.
 */
package kr.pelvara.common

import androidx.annotation.Keep

@Keep
data class InfoDto(
        val viewAd: Boolean
)
