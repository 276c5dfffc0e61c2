package app.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.chat.StringIds;

import hc.Unit;

import sc.Function1;

import tc.Intrinsics;
import tc.Lambda;

/**
 * Receives the allowed flag from checkAndCreateRoom. It joins at once when the flag is true;
 * otherwise it asks the user first.
 */
final class ConfirmJoinCallback extends Lambda implements Function1 {
    final Context $context;
    final Long $roomId;

    ConfirmJoinCallback(Context context, Long roomId) {
        super(1);
        this.$context = context;
        this.$roomId = roomId;
    }

    @Override
    public Object a(Object p1) {
        showConfirmOrJoin((Boolean) p1);
        return Unit.a;
    }

    public final void showConfirmOrJoin(Boolean bool) {
        Intrinsics.d(bool, "it");
        if (bool.booleanValue()) {
            RoomController.joinRoom(RoomController.INSTANCE, this.$context, this.$roomId.longValue());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.$context);
        int joinRoomText = StringIds.joinRoom;
        // The joinRoom text is reused as the positive button label. The negative button has no
        // listener, so cancelling joins nothing.
        builder.k(joinRoomText).e(StringIds.joinRoomMessage).setPositiveButton(joinRoomText, (dialog, which) -> joinAfterConfirm(this.$context, this.$roomId, dialog, which)).setNegativeButton(StringIds.cancel, (DialogInterface.OnClickListener) null).l();
    }

    /**
     * Reached only from the positive button. The dialog and which arguments are unused.
     */
    private static final void joinAfterConfirm(Context context, Long roomId, DialogInterface dialogInterface, int which) {
        Intrinsics.e(context, "$context");
        RoomController.joinRoom(RoomController.INSTANCE, context, roomId.longValue());
    }
}
