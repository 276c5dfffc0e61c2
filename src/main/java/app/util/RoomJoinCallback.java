/*
 * Success callback for the join request: shows a long Toast and posts a JoinRoomEvent on the event
 * bus.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import bus.EventBus;
import app.chat.StringIds;
import event.JoinRoomEvent;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class RoomJoinCallback extends Lambda implements Function1 {
    final Context $context;

    RoomJoinCallback(Context context) {
        super(1);
        this.$context = context;
    }

    @Override
    public Object invoke(Object p1) {
        // The reply arrives untyped; it must be a Number, and its int value becomes the event's
        // room id.
        onRoomJoined(((Number) p1).intValue());
        return Unit.INSTANCE;
    }

    public final void onRoomJoined(int roomId) {
        Toast.makeText(this.$context, StringIds.roomJoined, Toast.LENGTH_LONG).show();
        EventBus.getInstance().post(new JoinRoomEvent(roomId));
    }
}
