/*
 * Kotlin property reference to RanchatUserDto.premium, used by RoomController to read the flag
 * from the user info reply.
 */
package app.util;

import kr.pelvara.common.ranchatuser.RanchatUserDto;

import kotlin.jvm.internal.PropertyReference1Impl;

final class PremiumGetter extends PropertyReference1Impl {
    public static final PremiumGetter INSTANCE = new PremiumGetter();

    PremiumGetter() {
        super(RanchatUserDto.class, "premium", "getPremium()Z", 0);
    }

    @Override
    public Object get(Object receiver) {
        // Boxed so callers can cast the result back to Boolean.
        return Boolean.valueOf(((RanchatUserDto) receiver).getPremium());
    }
}
