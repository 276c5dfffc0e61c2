/*
 * Bottom sheet that starts a voice call by joining a known room or by creating a new one that
 * costs points. The setters fill its state before the view is built. onViewCreated picks the join
 * text or the balance and cost display from hasRoomName. On click, joinRoom picks an observable,
 * context and success handler for the chosen branch and then subscribes once. The create path
 * chains a token request after room creation, sends the room name through the presenter, and opens
 * the voice activity with the token and room name.
 */
package app.video.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.ChatPresenter;
import chat.R;
import app.ui.LayoutBottomSheetFragment;
import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.Pair2;
import app.util.SchedulerExtensionsKt;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.Objects;

import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;
import kr.pelvara.common.twilio.TwilioVoiceActivity;

public final class VoiceTalkFragment extends LayoutBottomSheetFragment {
    /**
     * Used on the create path to send the new room's name; a null presenter is skipped rather than
     * thrown on.
     */
    private ChatPresenter presenter;
    /**
     * Point cost of creating a call; it is formatted into the description and compared with the
     * balance both when the view is built and on click.
     */
    private int requiredPoint;
    /**
     * True joins the room in roomName without any point check; false creates a new voice room.
     */
    private boolean hasRoomName;
    /**
     * Read only when hasRoomName is true, and required to be non-null by joinRoom.
     */
    private String roomName;
    /**
     * Supplies the balance; by the shortage check, and again on click, it must be non-null
     * whenever hasRoomName is false.
     */
    private RanchatUserDto userDto;

    public VoiceTalkFragment() {
        setLayoutResId(R.layout.fragment_voicetalk);
    }

    // Getters so that Kotlin callers (AttachView) can set these as properties.
    public final ChatPresenter getPresenter() {
        return presenter;
    }

    public final int getRequiredPoint() {
        return requiredPoint;
    }

    public final boolean getHasRoomName() {
        return hasRoomName;
    }

    public final RanchatUserDto getUserDto() {
        return userDto;
    }

    public final void setPresenter(ChatPresenter chattingPresenter) {
        this.presenter = chattingPresenter;
    }

    public final void setHasRoomName(boolean hasRoomName) {
        this.hasRoomName = hasRoomName;
    }

    public final void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public final void setUserDto(RanchatUserDto userDto) {
        this.userDto = userDto;
    }

    public final void setRequiredPoint(int requiredPoint) {
        this.requiredPoint = requiredPoint;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset to a hidden warning (8 is View.GONE) and an enabled Start, so the check below only
        // disables.
        View warningParent = getView();
        ((TextView) (warningParent == null ? null : warningParent.findViewById(R.id.tv_not_enough_point))).setVisibility(8);
        View startParent = getView();
        ((Button) (startParent == null ? null : startParent.findViewById(R.id.btn_start))).setEnabled(true);
        if (this.hasRoomName) {
            // The join case is not charged, so the point row is hidden and a fixed description is
            // shown.
            View pointLayoutParent = getView();
            ((LinearLayout) (pointLayoutParent == null ? null : pointLayoutParent.findViewById(R.id.layout_point))).setVisibility(8);
            View descriptionParent = getView();
            ((TextView) (descriptionParent == null ? null : descriptionParent.findViewById(R.id.tv_voicetalk_description))).setText(getString(R.string.voicetalk_description_1));
        } else {
            View pointParent = getView();
            TextView pointTextView = (TextView) (pointParent == null ? null : pointParent.findViewById(R.id.tv_point));
            RanchatUserDto ranchatUserDto = this.userDto;
            // A null user would display the text "null" here, but the shortage check a few lines
            // below requires a user anyway.
            pointTextView.setText(String.valueOf(ranchatUserDto == null ? null : Integer.valueOf(ranchatUserDto.getPoint())));
            View descriptionParent = getView();
            TextView descriptionTextView = (TextView) (descriptionParent == null ? null : descriptionParent.findViewById(R.id.tv_voicetalk_description));
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            // The cost fills the format placeholder; with requiredPoint 50 the description shows
            // 50.
            String format = String.format(getString(R.string.voicetalk_description), Arrays.copyOf(new Object[]{Integer.valueOf(this.requiredPoint)}, 1));
            descriptionTextView.setText(format);
            RanchatUserDto currentUserDto = this.userDto;
            Objects.requireNonNull(currentUserDto);
            // A balance of 40 against a cost of 50 shows the warning (0 is View.VISIBLE) and
            // disables Start; a balance of 50 against 50 passes, because the comparison is strict.
            if (currentUserDto.getPoint() < this.requiredPoint) {
                View shownWarningParent = getView();
                ((TextView) (shownWarningParent == null ? null : shownWarningParent.findViewById(R.id.tv_not_enough_point))).setVisibility(0);
                View disabledStartParent = getView();
                ((Button) (disabledStartParent == null ? null : disabledStartParent.findViewById(R.id.btn_start))).setEnabled(false);
            }
        }
        View startClickParent = getView();
        (startClickParent == null ? null : startClickParent.findViewById(R.id.btn_start)).setOnClickListener(view2 -> joinRoom(this, view2));

        View cancelParent = getView();
        (cancelParent != null ? cancelParent.findViewById(R.id.btn_cancel) : null).setOnClickListener(view2 -> onCancelClick(this, view2));
    }

    /**
     * Closes the sheet without making any request.
     */
    private static final void onCancelClick(VoiceTalkFragment fragment, View view) {
        fragment.dismiss();
    }

    private static final void joinRoom(VoiceTalkFragment fragment, View view) {
        // These three locals are filled by either branch and used by the single subscribe call at
        // the end.
        Observable observable;
        Context context;
        Function1 callback;
        if (fragment.hasRoomName) {
            observable = ApiProvider.getApiService().getAccessToken(Objects.requireNonNull(fragment.roomName));
            context = fragment.getContext();
            Objects.requireNonNull(context);
            callback = (Function1<TwilioAccessTokenDto, Unit>) tokenDto -> {
                // dismissAllowingStateLoss avoids the failure a plain dismiss hits once the host
                // has saved its state.
                fragment.dismissAllowingStateLoss();
                Context activityContext = fragment.getContext();
                Objects.requireNonNull(activityContext);
                activityContext.startActivity(new Intent(fragment.getContext(), TwilioVoiceActivity.class)
                        .putExtra("twilio.access.token", tokenDto.getToken())
                        .putExtra("twilio.room.name", fragment.roomName));
                return Unit.INSTANCE;
            };
        } else {
            RanchatUserDto ranchatUserDto = fragment.userDto;
            Objects.requireNonNull(ranchatUserDto);
            // Click-time recheck: 40 points against a cost of 50 shows a short toast, but only
            // when a context is still attached, and then returns before any request is made.
            if (ranchatUserDto.getPoint() < fragment.requiredPoint) {
                Context toastContext = fragment.getContext();
                if (toastContext != null) {
                    AppUtilsKt.showToastResource(toastContext, R.string.not_enough_point, Toast.LENGTH_SHORT);
                }
                return;
            }
            // Creates a voice room, then flatMaps it into a token request so the handler receives
            // the room and its token as one pair.
            Observable roomObservable = ApiProvider.getApiService().createRoom(TwilioRoomType.VOICETALK).flatMap(roomDto -> fetchRoomToken(roomDto));
            context = fragment.getContext();
            Objects.requireNonNull(context);
            // Unlike the join handler, this one skips a null presenter or context instead of
            // throwing.
            callback = (Function1<Pair2<TwilioRoomDto, TwilioAccessTokenDto>, Unit>) pair -> {
                TwilioRoomDto twilioRoomDto = pair.component1();
                TwilioAccessTokenDto twilioAccessTokenDto = pair.component2();
                ChatPresenter chatPresenter = fragment.presenter;
                if (chatPresenter != null) {
                    chatPresenter.sendVoiceTalk(twilioRoomDto.getName());
                }
                fragment.dismiss();
                Context activityContext = fragment.getContext();
                if (activityContext != null) {
                    activityContext.startActivity(new Intent(fragment.getContext(), TwilioVoiceActivity.class)
                            .putExtra("twilio.access.token", twilioAccessTokenDto.getToken())
                            .putExtra("twilio.room.name", twilioRoomDto.getName()));
                }
                return Unit.INSTANCE;
            };
            // The create branch stores its chained observable in the shared local so both branches
            // reach the same subscribe call.
            observable = roomObservable;
        }
        SchedulerExtensionsKt.subscribeWithRetry(observable, context, callback, null);
    }

    /**
     * Fetches a token for the created room's name and keeps it paired with that room.
     */
    private static final ObservableSource fetchRoomToken(TwilioRoomDto twilioRoomDto) {
        return ApiProvider.getApiService().getAccessToken(twilioRoomDto.getName()).map(tokenDto -> toPair(twilioRoomDto, tokenDto));
    }

    /**
     * Bundles the room and token into one value for the observable chain.
     */
    private static final Pair2 toPair(TwilioRoomDto twilioRoomDto, TwilioAccessTokenDto twilioAccessTokenDto) {
        return Pair2.Companion.of(twilioRoomDto, twilioAccessTokenDto);
    }
}
