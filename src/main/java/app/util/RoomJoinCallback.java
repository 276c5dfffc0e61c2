package app.util;

import android.content.Context;
import android.widget.Toast;

import app.bus.EventBus;
import app.chat.StringIds;
import app.event.JoinRoomEvent;

import hc.Unit;

import sc.Function1;

import tc.Lambda;

/**
 * Success callback for joinRoom: shows a toast, then posts a JoinRoomEvent.
 */
final class RoomJoinCallback extends Lambda implements Function1 {
    final Context $context;

    RoomJoinCallback(Context context) {
        super(1);
        this.$context = context;
    }

    @Override
    public Object a(Object p1) {
        // The response is narrowed to int, so ids outside int range lose their high bits.
        onRoomJoined(((Number) p1).intValue());
        return Unit.a;
    }

    public final void onRoomJoined(int roomId) {
        Toast.makeText(this.$context, StringIds.roomJoined, 1).show();
        EventBus.getInstance().post(new JoinRoomEvent(roomId));
    }
}
