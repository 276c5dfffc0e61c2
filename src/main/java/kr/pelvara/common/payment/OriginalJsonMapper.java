/*
 * Maps each Purchase to its original JSON text; PaymentActivity passes the shared INSTANCE to
 * joinToString when it builds a payment log entry.
 */
package kr.pelvara.common.payment;

import com.android.billingclient.api.Purchase;

import kotlin.jvm.functions.Function1;

final class OriginalJsonMapper implements Function1<Purchase, CharSequence> {
    public static final OriginalJsonMapper INSTANCE = new OriginalJsonMapper();

    OriginalJsonMapper() {
    }

    @Override
    public final CharSequence invoke(Purchase it) {
        return it.getOriginalJson();
    }
}
