/*
 * Callback that receives the Boolean from RoomController.checkAndCreateRoom: true joins the room
 * at once; false shows a confirm dialog whose positive button joins and whose cancel button only
 * closes it.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.chat.StringIds;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ConfirmJoinCallback extends Lambda implements Function1 {
    final Context $context;
    final Long $roomId;

    ConfirmJoinCallback(Context context, Long roomId) {
        super(1);
        this.$context = context;
        this.$roomId = roomId;
    }

    @Override
    public Object invoke(Object p1) {
        showConfirmOrJoin((Boolean) p1);
        return Unit.INSTANCE;
    }

    public final void showConfirmOrJoin(Boolean bool) {
        // A null value fails here, before either branch is taken.
        Intrinsics.checkNotNullExpressionValue(bool, "it");
        if (bool.booleanValue()) {
            RoomController.joinRoom(RoomController.INSTANCE, this.$context, this.$roomId.longValue());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.$context);
        int joinRoomText = StringIds.joinRoom;
        // The join text serves as both the dialog title and the positive button label.
        builder.setTitle(joinRoomText).setMessage(StringIds.joinRoomMessage).setPositiveButton(joinRoomText, (dialog, which) -> joinAfterConfirm(this.$context, this.$roomId, dialog, which)).setNegativeButton(StringIds.cancel, (DialogInterface.OnClickListener) null).show();
    }

    /**
     * Static target of the positive button's lambda; the captured room id is unboxed, so it must
     * be non-null.
     */
    private static final void joinAfterConfirm(Context context, Long roomId, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(context, "$context");
        RoomController.joinRoom(RoomController.INSTANCE, context, roomId.longValue());
    }
}
