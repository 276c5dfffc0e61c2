/*
 * Dialog that asks for the user's own gender and the partner gender they want, then passes both to
 * a callback together with the dialog. On each resume it loads the user's points and free time
 * from the API. With free time left, it runs a countdown on the main thread, and while that
 * countdown runs a partner choice skips the point check. Choices and a do-not-ask flag live in
 * Prefs; onViewCreated reads them back to preselect radio buttons or to call the callback at once.
 * The countdown state sits in subscription, elapsedSeconds and point, which the tick handler
 * reaches through the access$ bridges.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtilsKt;
import app.util.ApiProvider;
import app.util.Prefs;
import app.util.SchedulerExtensionsKt;

import app.chat.DrawableRes;
import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;

import io.reactivex.rxjava3.disposables.Disposable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.StringCompanionObject;

import kr.pelvara.common.Gender;
import kr.pelvara.common.ranchatuser.RanchatUserDto;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class GenderSelectFragment extends BaseLayoutDialogFragment {
    
    /**
     * Receives own gender, wanted partner gender and this dialog. It starts as the no-op callback,
     * so a caller that never sets it sees no effect; the setter rejects null.
     */
    private Function3<? super Gender, ? super Gender, ? super BaseLayoutDialogFragment, Unit> onGenderSelected;
    
    /** Countdown subscription that runs while free matching time remains. */
    private Disposable subscription;

    /** Seconds counted down since the free time was loaded. */
    private int elapsedSeconds;

    /**
     * Points from the last loaded user info. It stays 0 until a load finishes, so an earlier
     * confirm with a chosen partner gender fails the point check.
     */
    private int point;
    
    public GenderSelectFragment() {
        this.onGenderSelected = (Function3)NoOpGenderCallback.INSTANCE;
        this.setLayoutResId(LayoutRes.fragment_gender_select);
    }

    /**
     * These static bridges let the local callback class in onResume read and write the private
     * countdown fields and call updateCountdownVisibility.
     */
    public static final int access$getPoint$p(final GenderSelectFragment fragment) {
        return fragment.point;
    }

    public static final Disposable access$getSubscription$p(final GenderSelectFragment fragment) {
        return fragment.subscription;
    }

    public static final int access$getElapsedSeconds$p(final GenderSelectFragment fragment) {
        return fragment.elapsedSeconds;
    }

    public static final void access$setPoint$p(final GenderSelectFragment fragment, final int point) {
        fragment.point = point;
    }

    public static final void access$setSubscription$p(final GenderSelectFragment fragment, final Disposable subscription) {
        fragment.subscription = subscription;
    }

    public static final void access$updateCountdownVisibility(final GenderSelectFragment fragment, final boolean visible) {
        fragment.updateCountdownVisibility(visible);
    }

    public static final void access$setElapsedSeconds$p(final GenderSelectFragment fragment, final int elapsedSeconds) {
        fragment.elapsedSeconds = elapsedSeconds;
    }
    
    /**
     * Opens the payment activity from this fragment's context.
     */
    private static final void onChargeClick(final GenderSelectFragment this$0, final View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        final Context requireContext = this$0.requireContext();
        Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
        AppUtilsKt.openPaymentActivity(requireContext);
    }
    
    /**
     * Stores the flag on every change, so unchecking clears it; the toast shows only when it is
     * turned on. onResume and onViewCreated read this flag.
     */
    private static final void onDoNotAskChanged(final GenderSelectFragment this$0, final CompoundButton button, final boolean isChecked) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (isChecked) {
            final Context requireContext = this$0.requireContext();
            Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
            AppUtilsKt.showToast(requireContext, StringIds.canceling_do_not_ask, Toast.LENGTH_SHORT);
        }
        Prefs.putBoolean("do.not.ask.gender", isChecked);
    }
    
    private static final void onConfirmClick(final GenderSelectFragment this$0, final View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Gender ownGender = Gender.UNKNOWN;
        // Maps the checked radio id to a gender. With nothing checked, getCheckedRadioButtonId
        // gives -1, so the gender stays UNKNOWN.
        final int checkedRadioButtonId = ((RadioGroup)this$0.getView().findViewById(IdRes.user_gender_radio_group)).getCheckedRadioButtonId();
        if (checkedRadioButtonId != IdRes.user_gender_male_radio) {
            if (checkedRadioButtonId == IdRes.user_gender_female_radio) {
                ownGender = Gender.FEMALE;
            }
        }
        else {
            ownGender = Gender.MALE;
        }
        // Own gender is required; the dialog stays open with a warning.
        if (ownGender == Gender.UNKNOWN) {
            Toast.makeText(this$0.getContext(), StringIds.gender_need_warn, Toast.LENGTH_SHORT).show();
            return;
        }
        // Partner gender stays UNKNOWN for the any option or no selection, and an UNKNOWN partner
        // never triggers the point check.
        Gender partnerGender = Gender.UNKNOWN;
        final int checkedRadioButtonId2 = ((RadioGroup)this$0.getView().findViewById(IdRes.partner_gender_radio_group)).getCheckedRadioButtonId();
        if (checkedRadioButtonId2 != IdRes.partner_gender_male_radio) {
            if (checkedRadioButtonId2 == IdRes.partner_gender_female_radio) {
                partnerGender = Gender.FEMALE;
            }
        }
        else {
            partnerGender = Gender.MALE;
        }
        // Both choices are saved before the point check, so they are kept and preselected next
        // time even when the confirm is refused below.
        Prefs.putString("last.gender2", ownGender.name());
        Prefs.putString("last.perfer.gender", partnerGender.name());
        final Disposable subscription = this$0.subscription;
        // Without a running free-time countdown, choosing a partner gender needs enough points.
        if (subscription == null || subscription.isDisposed()) {
            // Example: point 9 with partner FEMALE shows the warning and returns; point 10, or
            // partner UNKNOWN, reaches the callback.
            if (partnerGender != Gender.UNKNOWN && this$0.point < 10) {
                final Context requireContext = this$0.requireContext();
                Intrinsics.checkNotNullExpressionValue(requireContext, "requireContext()");
                AppUtilsKt.showToast(requireContext, StringIds.point_is_not_enough_swipe_warn, Toast.LENGTH_SHORT);
                return;
            }
            final Function3 onGenderSelected = this$0.getOnGenderSelected();
            if (onGenderSelected != null) {
                onGenderSelected.invoke(ownGender, partnerGender, this$0);
            }
            return;
        }
        // A running countdown passes the choice on with no point check.
        final Function3 onGenderSelected = this$0.getOnGenderSelected();
        if (onGenderSelected != null) {
            onGenderSelected.invoke(ownGender, partnerGender, this$0);
        }
    }
    
    /**
     * true shows the remaining-seconds text and hides the point notice and point layout; false
     * does the reverse.
     */
    private final void updateCountdownVisibility(final boolean visible) {
        final View view = this.getView();
        ((TextView)((view == null) ? null : view.findViewById(IdRes.remain_seconds_text))).setVisibility(visible ? 0 : 8);
        final View view2 = this.getView();
        ((TextView)((view2 == null) ? null : view2.findViewById(IdRes.point_notice_text))).setVisibility(visible ? 8 : 0);
        final View view3 = this.getView();
        ((LinearLayout)((view3 == null) ? null : view3.findViewById(IdRes.point_layout))).setVisibility(visible ? 8 : 0);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing leaves the field set, and onConfirmClick treats a disposed subscription the
        // same as no countdown.
        final Disposable subscription = this.subscription;
        if (subscription != null) {
            subscription.dispose();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // With do-not-ask on, the user info isn't loaded and no countdown starts.
        if (Prefs.getBoolean("do.not.ask.gender", false)) {
            return;
        }
        final io.reactivex.rxjava3.core.Observable<RanchatUserDto> userObservable = ApiProvider.getApiService().getMyInfo();
        final Context context = this.requireContext();
        Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
        // Handles the loaded user info. As a local class it reaches the fragment's fields directly
        // or through the access$ bridges.
        final class UserLoadedCallback extends Lambda implements Function1 {
            UserLoadedCallback() {
                super(1);
            }

            /**
             * seconds carries the same free-time value on every tick, so the time left is that
             * value minus the ticks already counted. Example with free time 3: onUserLoaded shows
             * 3; the next ticks show 2, 1 and 0 as elapsedSeconds climbs to 3; the fourth tick
             * finds 0 left, stops the countdown and shows the points.
             */
            private static final void onCountdownTick(final GenderSelectFragment this$0, final Long seconds) {
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                final long remaining = seconds - GenderSelectFragment.access$getElapsedSeconds$p(this$0);
                final TextView textView;
                final String text;
                if (remaining <= 0L) {
                    final Disposable subscription = GenderSelectFragment.access$getSubscription$p(this$0);
                    if (subscription != null) {
                        subscription.dispose();
                    }
                    GenderSelectFragment.access$updateCountdownVisibility(this$0, false);
                    final View root = this$0.getView();
                    textView = (TextView)((root != null) ? root.findViewById(IdRes.point_text) : null);
                    text = NumberFormat.getInstance().format(GenderSelectFragment.access$getPoint$p(this$0));
                }
                else {
                    final View root = this$0.getView();
                    textView = (TextView)((root != null) ? root.findViewById(IdRes.remain_seconds_text) : null);
                    final StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                    final String format = this$0.getString(StringIds.gender_select_remain_seconds);
                    Intrinsics.checkNotNullExpressionValue(format, "getString(R.string.gender_select_remain_seconds)");
                    final Object[] args = new Object[1];
                    final NumberFormat numberFormat = NumberFormat.getInstance();
                    final long total = seconds;
                    // The count goes up before formatting, so the text shows the time left after
                    // this tick.
                    GenderSelectFragment.access$setElapsedSeconds$p(this$0, GenderSelectFragment.access$getElapsedSeconds$p(this$0) + 1);
                    args[0] = numberFormat.format(total - GenderSelectFragment.access$getElapsedSeconds$p(this$0));
                    text = String.format(format, Arrays.copyOf(args, 1));
                    Intrinsics.checkNotNullExpressionValue(text, "java.lang.String.format(format, *args)");
                }
                textView.setText(text);
            }

            @Override
            public Object invoke(final Object o) {
                // Adapts the generic Function1 call to onUserLoaded and returns Unit.
                onUserLoaded((RanchatUserDto)o);
                return Unit.INSTANCE;
            }

            public final void onUserLoaded(final RanchatUserDto ranchatUserDto) {
                Intrinsics.checkNotNullParameter(ranchatUserDto, "ranchatUserDto");
                // A reload (the next onResume) replaces the countdown of the previous load.
                if (subscription != null) {
                    subscription.dispose();
                }
                // Starts the new countdown from the freshly loaded free time.
                elapsedSeconds = 0;
                GenderSelectFragment.access$setPoint$p(GenderSelectFragment.this, ranchatUserDto.getPoint());
                // Any free time left switches to the countdown view; otherwise the point view
                // shows.
                GenderSelectFragment.access$updateCountdownVisibility(GenderSelectFragment.this, ranchatUserDto.getFreeUntilSeconds() > 0L);
                final long freeUntilSeconds = ranchatUserDto.getFreeUntilSeconds();
                if (freeUntilSeconds > 0L) {
                    final View root = GenderSelectFragment.this.getView();
                    final TextView remainText = (TextView)((root != null) ? root.findViewById(IdRes.remain_seconds_text) : null);
                    final StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                    final String format = GenderSelectFragment.this.getString(StringIds.gender_select_remain_seconds);
                    Intrinsics.checkNotNullExpressionValue(format, "getString(R.string.gender_select_remain_seconds)");
                    final String text = String.format(format,
                            Arrays.copyOf(new Object[]{NumberFormat.getInstance().format(ranchatUserDto.getFreeUntilSeconds())}, 1));
                    Intrinsics.checkNotNullExpressionValue(text, "java.lang.String.format(format, *args)");
                    remainText.setText(text);
                    final GenderSelectFragment fragment = GenderSelectFragment.this;
                    // Re-emits the free time every second; each tick counts one second down.
                    final io.reactivex.rxjava3.core.Observable ticker = io.reactivex.rxjava3.core.Observable.just(ranchatUserDto.getFreeUntilSeconds()).delay(1L, TimeUnit.SECONDS).repeat()
                            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread());
                    // observeOn keeps ticks on the Android main thread so they may touch views.
                    // The new disposable replaces the previous one in subscription.
                    final GenderSelectFragment target = GenderSelectFragment.this;
                    GenderSelectFragment.access$setSubscription$p(fragment, ticker.subscribe((io.reactivex.rxjava3.functions.Consumer<Long>) seconds -> onCountdownTick(target, seconds)));
                    return;
                }
                // With no free time, the formatted point total is shown instead.
                final View root = GenderSelectFragment.this.getView();
                ((TextView)((root != null) ? root.findViewById(IdRes.point_text) : null))
                        .setText(NumberFormat.getInstance().format(GenderSelectFragment.access$getPoint$p(GenderSelectFragment.this)));
            }
        }
        // Loads the user info through the shared helper and hands the result to
        // UserLoadedCallback.
        SchedulerExtensionsKt.subscribeWithProgress$default(userObservable, context, new UserLoadedCallback(), null, 4, null);
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        final Gender unknown = Gender.UNKNOWN;
        // Gender.valueOf needs a constant name. onConfirmClick stores name(), and UNKNOWN's name
        // is passed as the default.
        Gender gender = Gender.valueOf(Prefs.getString("last.gender2", unknown.name()));
        Gender partnerGender = Gender.valueOf(Prefs.getString("last.perfer.gender", unknown.name()));
        // With do-not-ask on and an own gender saved, the callback runs at once with partner
        // UNKNOWN, ignoring the saved partner, and no listeners are set.
        if (Prefs.getBoolean("do.not.ask.gender", false) && gender != unknown) {
            if (this.onGenderSelected != null) {
                this.onGenderSelected.invoke(gender, Gender.UNKNOWN, this);
            }
            return;
        }
        // Once an own gender has been saved, its question is hidden, and the saved value checked
        // below is what confirm reads.
        if (Prefs.containsKey("last.gender2")) {
            final View view2 = this.getView();
            ((TextView)((view2 == null) ? null : view2.findViewById(IdRes.user_gender_title_text))).setVisibility(8);
            final View view3 = this.getView();
            ((RadioGroup)((view3 == null) ? null : view3.findViewById(IdRes.user_gender_radio_group))).setVisibility(8);
            final View view4 = this.getView();
            ((TextView)((view4 == null) ? null : view4.findViewById(IdRes.user_gender_notice_text))).setVisibility(8);
        }
        final View view5 = this.getView();
        ((RadioButton)((view5 == null) ? null : view5.findViewById(IdRes.user_gender_male_radio))).setChecked(gender == Gender.MALE);
        final View view6 = this.getView();
        ((RadioButton)((view6 == null) ? null : view6.findViewById(IdRes.user_gender_male_radio))).setButtonDrawable(DrawableRes.ic_man_gray_24dp);
        final View view7 = this.getView();
        ((RadioButton)((view7 == null) ? null : view7.findViewById(IdRes.user_gender_female_radio))).setChecked(gender == Gender.FEMALE);
        final View view8 = this.getView();
        ((RadioButton)((view8 == null) ? null : view8.findViewById(IdRes.user_gender_female_radio))).setButtonDrawable(DrawableRes.ic_woman_gray_24dp);
        final View view9 = this.getView();
        ((RadioButton)((view9 == null) ? null : view9.findViewById(IdRes.partner_gender_male_radio))).setChecked(partnerGender == Gender.MALE);
        final View view10 = this.getView();
        ((RadioButton)((view10 == null) ? null : view10.findViewById(IdRes.partner_gender_male_radio))).setButtonDrawable(DrawableRes.ic_man_36dp);
        final View view11 = this.getView();
        ((RadioButton)((view11 == null) ? null : view11.findViewById(IdRes.partner_gender_female_radio))).setChecked(partnerGender == Gender.FEMALE);
        final View view12 = this.getView();
        ((RadioButton)((view12 == null) ? null : view12.findViewById(IdRes.partner_gender_female_radio))).setButtonDrawable(DrawableRes.ic_woman_36dp);
        // The any option is checked when the saved partner is UNKNOWN, including when the default
        // name was used.
        final View view13 = this.getView();
        ((RadioButton)((view13 == null) ? null : view13.findViewById(IdRes.partner_gender_any_radio))).setChecked(partnerGender == Gender.UNKNOWN);
        final View view14 = this.getView();
        ((RadioButton)((view14 == null) ? null : view14.findViewById(IdRes.partner_gender_any_radio))).setButtonDrawable(DrawableRes.ic_transgender_black_24dp);
        final View view15 = this.getView();
        ((Button)((view15 == null) ? null : view15.findViewById(IdRes.charge_button))).setOnClickListener(s -> onChargeClick(this, s));
        final View view16 = this.getView();
        ((CheckBox)((view16 == null) ? null : view16.findViewById(IdRes.do_not_ask_check_box))).setOnCheckedChangeListener((button, isChecked) -> onDoNotAskChanged(this, button, isChecked));
        final View view17 = this.getView();
        ((Button)((view17 == null) ? null : view17.findViewById(IdRes.confirm_button))).setOnClickListener(s -> onConfirmClick(this, s));
    }
    
    /**
     * The cast only narrows the stored wildcard type; the same object is returned.
     */
    public final Function3<Gender, Gender, BaseLayoutDialogFragment, Unit> getOnGenderSelected() {
        return (Function3<Gender, Gender, BaseLayoutDialogFragment, Unit>)this.onGenderSelected;
    }
    
    public final void setOnGenderSelected(final Function3<? super Gender, ? super Gender, ? super BaseLayoutDialogFragment, Unit> onGenderSelected) {
        Intrinsics.checkNotNullParameter(onGenderSelected, "<set-?>");
        this.onGenderSelected = onGenderSelected;
    }
}
