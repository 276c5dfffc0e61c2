package kr.pelvara.common.payment

import androidx.annotation.Keep
import com.android.billingclient.api.SkuDetails

/**
 * A points pack the server sells; skuDetails is the store's record for it, filled in on the
 * device.
 */
@Keep
data class SkuItemDto(
        val skuName: String,
        val formatAmount: String,
        val isTimeType: Boolean
) {
    @Transient
    lateinit var skuDetails: SkuDetails
}
