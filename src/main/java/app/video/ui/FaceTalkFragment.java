/*
 * Bottom sheet that starts a video call, either by joining an existing room or by creating a new
 * one that costs points. The host sets the presenter, cost, room flag, room name and user through
 * the setters before the view is built. onViewCreated then reads hasRoomName to show either the
 * join text or the balance, cost and shortage warning. Clicking Start runs joinRoom, which either
 * requests a token for the known room or creates a room and chains a token request for it. Both
 * paths finish by opening the video activity with the token, the room name and the two switch
 * states.
 */
package app.video.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.chat.ChatPresenter;
import chat.R;
import app.ui.LayoutBottomSheetFragment;
import app.util.Pair2;
import app.util.SchedulerExtensionsKt;

import api.ApiService;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.Objects;

import kr.pelvara.common.http.RetrofitManager;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.twilio.TwilioAccessTokenDto;
import kr.pelvara.common.twilio.TwilioRoomDto;
import kr.pelvara.common.twilio.TwilioRoomType;
import kr.pelvara.common.twilio.TwilioVideoActivity;

public final class FaceTalkFragment extends LayoutBottomSheetFragment {
    /**
     * Used only on the create path, to send the new room's name; it must be set by then or the
     * success handler throws.
     */
    private ChatPresenter presenter;
    /**
     * Point cost of creating a call. It is formatted into the description, and it is compared with
     * the balance once when the view is built and again on click.
     */
    private int requiredPoint;
    /**
     * Selects the flow: true joins the room named by roomName and skips every point check, false
     * creates a new room priced at requiredPoint.
     */
    private boolean hasRoomName;
    /**
     * Read only when hasRoomName is true; joinRoom requires it to be non-null before it asks for a
     * token.
     */
    private String roomName;
    /**
     * Supplies the point balance and must be non-null whenever hasRoomName is false, because both
     * onViewCreated and joinRoom require it on that path.
     */
    private RanchatUserDto userDto;

    public FaceTalkFragment() {
        setLayoutResId(R.layout.fragment_facetalk);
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

    public final void setRequiredPoint(int requiredPoint) {
        this.requiredPoint = requiredPoint;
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hide the warning (8 is View.GONE) and enable Start first, so the shortage check below
        // only ever has to turn them the other way.
        View warningParent = getView();
        ((TextView) (warningParent == null ? null : warningParent.findViewById(R.id.tv_not_enough_point))).setVisibility(8);
        View startParent = getView();
        ((Button) (startParent == null ? null : startParent.findViewById(R.id.btn_start))).setEnabled(true);
        if (this.hasRoomName) {
            // Joining is not charged here, so the point row is hidden and a fixed description
            // replaces the cost text.
            View pointLayoutParent = getView();
            ((LinearLayout) (pointLayoutParent == null ? null : pointLayoutParent.findViewById(R.id.layout_point))).setVisibility(8);
            View descriptionParent = getView();
            ((TextView) (descriptionParent == null ? null : descriptionParent.findViewById(R.id.tv_facetalk_description))).setText(getString(R.string.facetalk_description_1));
        } else {
            View pointParent = getView();
            TextView pointTextView = (TextView) (pointParent == null ? null : pointParent.findViewById(R.id.tv_point));
            RanchatUserDto ranchatUserDto = this.userDto;
            Objects.requireNonNull(ranchatUserDto);
            pointTextView.setText(String.valueOf(ranchatUserDto.getPoint()));
            View descriptionParent = getView();
            TextView descriptionTextView = (TextView) (descriptionParent == null ? null : descriptionParent.findViewById(R.id.tv_facetalk_description));
            Objects.requireNonNull(descriptionTextView);
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            // The cost fills the description's format placeholder; with requiredPoint 30 the text
            // shows 30.
            String format = String.format(getString(R.string.facetalk_description), Arrays.copyOf(new Object[]{Integer.valueOf(this.requiredPoint)}, 1));
            descriptionTextView.setText(format);
            RanchatUserDto currentUserDto = this.userDto;
            Objects.requireNonNull(currentUserDto);
            // Example: a balance of 20 against a cost of 30 shows the warning (0 is View.VISIBLE)
            // and disables Start. A balance of 30 against 30 leaves Start enabled, because the
            // test is strict.
            if (currentUserDto.getPoint() < this.requiredPoint) {
                View shownWarningParent = getView();
                ((TextView) (shownWarningParent == null ? null : shownWarningParent.findViewById(R.id.tv_not_enough_point))).setVisibility(0);
                View disabledStartParent = getView();
                ((Button) (disabledStartParent == null ? null : disabledStartParent.findViewById(R.id.btn_start))).setEnabled(false);
            }
        }
        // Listeners are attached after the state above is settled; each lambda captures this and
        // forwards to a static handler.
        View startClickParent = getView();
        (startClickParent == null ? null : startClickParent.findViewById(R.id.btn_start)).setOnClickListener(view2 -> joinRoom(this, view2));

        View cancelParent = getView();
        (cancelParent != null ? cancelParent.findViewById(R.id.btn_cancel) : null).setOnClickListener(view2 -> onCancelClick(this, view2));
    }

    /**
     * Closes the sheet without making any request.
     */
    private static final void onCancelClick(FaceTalkFragment fragment, View view) {
        fragment.dismiss();
    }

    private static final void joinRoom(FaceTalkFragment fragment, View view) {
        // Join path: only a token for the existing room is needed, and no presenter call or point
        // check is made.
        if (fragment.hasRoomName) {
            RetrofitManager retrofitManager = RetrofitManager.instance;
            ApiService chattingApi = retrofitManager.getChattingApi();
            Context context = fragment.getContext();
            Objects.requireNonNull(context);
            String roomName = fragment.roomName;
            Objects.requireNonNull(roomName);
            retrofitManager.executeObservable(context, chattingApi.getAccessToken(roomName),
                    (Function1<TwilioAccessTokenDto, Unit>) tokenDto -> {
                        // Only the first component, the token string, is taken from the response.
                        String token = tokenDto.component1();
                        // dismissAllowingStateLoss lets the sheet close even if the response
                        // arrives after the host has saved its state.
                        fragment.dismissAllowingStateLoss();
                        Context activityContext = fragment.getContext();
                        Objects.requireNonNull(activityContext);
                        // These extra keys are what the video activity receives; the create path
                        // sets the same four keys.
                        Intent intent = new Intent(fragment.getContext(), TwilioVideoActivity.class)
                                .putExtra("twilio.access.token", token)
                                .putExtra("twilio.room.name", fragment.roomName);
                        // The switches are read when the response arrives, not when Start was
                        // clicked, so toggles made while waiting still apply.
                        View videoSwitchParent = fragment.getView();
                        Intent videoIntent = intent.putExtra("twilio.video.enabled",
                                ((Switch) (videoSwitchParent == null ? null : videoSwitchParent.findViewById(R.id.switch_video))).isChecked());
                        View audioSwitchParent = fragment.getView();
                        activityContext.startActivity(videoIntent.putExtra("twilio.audio.enabled",
                                ((Switch) (audioSwitchParent != null ? audioSwitchParent.findViewById(R.id.switch_audio) : null)).isChecked()));
                        return Unit.INSTANCE;
                    }, null, true, true, false);
            return;
        }
        // The balance is checked again at click time. With 20 points against a cost of 30, a short
        // toast (duration 0 is LENGTH_SHORT) is shown and no room is created.
        RanchatUserDto ranchatUserDto = fragment.userDto;
        Objects.requireNonNull(ranchatUserDto);
        if (ranchatUserDto.getPoint() < fragment.requiredPoint) {
            Toast.makeText(fragment.getContext(), R.string.not_enough_point, 0).show();
            return;
        }
        ApiService serverApi = RetrofitManager.instance.getChattingApi();
        // createRoom emits the new room, and flatMap turns it into a token request for that room's
        // name. The subscriber therefore gets the room and its token together as one pair.
        Observable observable = serverApi.createRoom(TwilioRoomType.FACETALK).flatMap(roomDto -> fetchRoomToken(serverApi, roomDto));
        Context roomContext = fragment.getContext();
        Objects.requireNonNull(roomContext);
        SchedulerExtensionsKt.subscribeWithRetry(observable, roomContext,
                (Function1<Pair2<TwilioRoomDto, TwilioAccessTokenDto>, Unit>) pair -> {
                    TwilioRoomDto twilioRoomDto = pair.component1();
                    TwilioAccessTokenDto twilioAccessTokenDto = pair.component2();
                    ChatPresenter chatPresenter = fragment.presenter;
                    Objects.requireNonNull(chatPresenter);
                    // The new room's name is sent through the presenter before the sheet is
                    // dismissed and the activity is started.
                    chatPresenter.sendFaceTalk(twilioRoomDto.getName());
                    // Uses plain dismiss, whereas the join path uses the variant that tolerates a
                    // saved state.
                    fragment.dismiss();
                    Context activityContext = fragment.getContext();
                    Objects.requireNonNull(activityContext);
                    Intent intent = new Intent(fragment.getContext(), TwilioVideoActivity.class)
                            .putExtra("twilio.access.token", twilioAccessTokenDto.getToken())
                            .putExtra("twilio.room.name", twilioRoomDto.getName());
                    View videoSwitchParent = fragment.getView();
                    Intent videoIntent = intent.putExtra("twilio.video.enabled",
                            ((Switch) (videoSwitchParent == null ? null : videoSwitchParent.findViewById(R.id.switch_video))).isChecked());
                    View audioSwitchParent = fragment.getView();
                    activityContext.startActivity(videoIntent.putExtra("twilio.audio.enabled",
                            ((Switch) (audioSwitchParent != null ? audioSwitchParent.findViewById(R.id.switch_audio) : null)).isChecked()));
                    return Unit.INSTANCE;
                }, null);
    }

    /**
     * Requests a token for the room just created and maps the response so that it stays paired
     * with that room.
     */
    private static final ObservableSource fetchRoomToken(ApiService apiService, TwilioRoomDto twilioRoomDto) {
        return apiService.getAccessToken(twilioRoomDto.getName()).map(tokenDto -> toPair(twilioRoomDto, tokenDto));
    }

    /**
     * Wraps the room and token so that one value carries both through the observable chain.
     */
    private static final Pair2 toPair(TwilioRoomDto twilioRoomDto, TwilioAccessTokenDto twilioAccessTokenDto) {
        return Pair2.Companion.of(twilioRoomDto, twilioAccessTokenDto);
    }
}
