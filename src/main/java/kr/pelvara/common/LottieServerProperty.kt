/*
 * Carries one URL value, with @Keep stopping shrinkers from removing it.
 */
package kr.pelvara.common

import androidx.annotation.Keep

@Keep
data class LottieServerProperty(
        val waitingStrangerUrl: String
)
