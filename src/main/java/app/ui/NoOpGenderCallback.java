/*
 * Singleton three-argument Kotlin function used as the default gender callback. It checks that own
 * gender, partner gender and dialog are non-null, then does nothing and returns Unit.
 */
package app.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kr.pelvara.common.Gender;

final class NoOpGenderCallback extends Lambda implements Function3 {
    public static final NoOpGenderCallback INSTANCE = new NoOpGenderCallback();

    NoOpGenderCallback() {
        super(3);
    }

    /**
     * A null argument throws through the Intrinsics checks; otherwise there is no effect.
     */
    public final void handleGenderSelection(final Gender ownGender, final Gender partnerGender, final BaseLayoutDialogFragment dialog) {
        Intrinsics.checkNotNullParameter(ownGender, "ownGender");
        Intrinsics.checkNotNullParameter(partnerGender, "partnerGender");
        Intrinsics.checkNotNullParameter(dialog, "dialog");
    }

    @Override
    public Object invoke(final Object o, final Object o1, final Object o2) {
        // Casts the generic arguments; an argument of another type throws ClassCastException.
        handleGenderSelection((Gender) o, (Gender) o1, (BaseLayoutDialogFragment) o2);
        return Unit.INSTANCE;
    }
}
