/*
 * Kotlin property reference to RoomCountDto.roomCount, used by RoomController to read the count
 * from the reply.
 */
package app.util;

import kr.pelvara.common.room.RoomCountDto;

import kotlin.jvm.internal.PropertyReference1Impl;

final class RoomCountGetter extends PropertyReference1Impl {
    public static final RoomCountGetter INSTANCE = new RoomCountGetter();

    RoomCountGetter() {
        super(RoomCountDto.class, "roomCount", "getRoomCount()J", 0);
    }

    @Override
    public Object get(Object receiver) {
        // Boxed so callers can cast the result back to Long.
        return Long.valueOf(((RoomCountDto) receiver).getRoomCount());
    }
}
