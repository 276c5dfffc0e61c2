/*
 * Singleton Kotlin function that turns any value into text with String.valueOf, so a null element
 * becomes the text "null".
 */
package app.ui;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class DefaultToStringFunction extends Lambda implements Function1 {
    public static final DefaultToStringFunction INSTANCE = new DefaultToStringFunction();

    DefaultToStringFunction() {
        super(1);
    }

    @Override
    public final String invoke(final Object it) {
        return String.valueOf(it);
    }
}
