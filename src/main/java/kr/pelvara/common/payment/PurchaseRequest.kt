package kr.pelvara.common.payment

import androidx.annotation.Keep

/**
 * A store purchase sent to the server for verification.
 */
@Keep
data class PurchaseRequest(
        val orderId: String?,
        val packageName: String,
        val productId: String,
        val purchaseTime: Long,
        val purchaseToken: String,
        val purchaseState: Int,
        val developerPayload: String?,
        val autoRenewing: Boolean,
        val acknowledged: Boolean,
        val originalJson: String,
        val signature: String,
        val skus: List<String>
)
