/*
 * Holds a single key string; @Keep stops shrinking from changing it.
 */
package kr.pelvara.common.safety

import androidx.annotation.Keep

@Keep
data class AttestKeyDto(
        val key: String
)
