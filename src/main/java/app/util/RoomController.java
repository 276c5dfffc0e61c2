/*
 * Decides whether a room id can be joined directly, and sends the join request to the chat API.
 * checkAndCreateRoom fetches the room count and allows the join outright below three. Otherwise it
 * fetches the user's info and uses its premium flag, and the resulting Boolean goes to
 * ConfirmJoinCallback. joinRoom sends the join request and hands the reply to RoomJoinCallback.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

import app.chat.StringIds;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.room.RoomCountDto;

import io.reactivex.rxjava3.functions.Function;

import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KProperty1;

public final class RoomController {
    public static final RoomController INSTANCE = new RoomController();

    private RoomController() {
    }

    /**
     * Static entry point used by the callbacks; the first argument is the singleton.
     */
    public static final void joinRoom(RoomController roomController, Context context, long roomId) {
        roomController.joinRoomInternal(context, roomId);
    }

    private final void joinRoomInternal(Context context, long roomId) {
        // Mask 4 turns the error callback into null, so only the success callback is passed.
        SchedulerExtensionsKt.subscribeWithRetryDefaults$default(ApiProvider.getApiService().joinRoom(roomId), context, new RoomJoinCallback(context), null, 4, null);
    }

    private static final Long mapRoomCount(KProperty1 property, RoomCountDto roomCountDto) {
        Intrinsics.checkNotNullParameter(property, "$tmp0");
        return (Long) property.get(roomCountDto);
    }

    // Users below three rooms may add one without further checks.
    private static final Boolean isUnderRoomLimit(long roomCount) {
        return roomCount < 3;
    }

    private static final ObservableSource checkPremium(boolean premium) {
        // A true value passes through unchanged, and false starts a user-info request. Example: a
        // count of 2 gives true and joins; a count of 5 with premium false gives false and the
        // dialog.
        return premium ? Observable.just(Boolean.valueOf(premium)) : ApiProvider.getApiService().getMyInfo().map((Function<RanchatUserDto, Boolean>) dto -> mapPremium(PremiumGetter.INSTANCE, dto));
    }

    private static final Boolean mapPremium(KProperty1 property, RanchatUserDto ranchatUserDto) {
        Intrinsics.checkNotNullParameter(property, "$tmp0");
        return (Boolean) property.get(ranchatUserDto);
    }

    public final void checkAndCreateRoom(Context context, Long roomId) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (roomId == null) {
            // A Toast duration of 1 is LENGTH_LONG.
            Toast.makeText(context, StringIds.roomIdMissing, 1).show();
            return;
        }
        Observable roomCounts = ApiProvider.getApiService().getRoomCount();
        KProperty1 roomCountProperty = RoomCountGetter.INSTANCE;
        // The two maps and the flatMap run in order, and the premium request starts only when the
        // count check fails.
        Observable addRoomObservable = roomCounts.map((Function<RoomCountDto, Long>) dto -> mapRoomCount(roomCountProperty, dto)).map(count -> isUnderRoomLimit((long) count)).flatMap(allowed -> checkPremium((boolean) allowed));
        Intrinsics.checkNotNullExpressionValue(addRoomObservable, "addRoomObservable");
        SchedulerExtensionsKt.subscribeWithRetryDefaults$default(addRoomObservable, context, new ConfirmJoinCallback(context, roomId), null, 4, null);
    }
}
