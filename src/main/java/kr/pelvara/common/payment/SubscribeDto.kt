package kr.pelvara.common.payment

import androidx.annotation.Keep

/**
 * The store product of the monthly subscription.
 */
@Keep
data class SubscribeDto(
        val productId: String
)
