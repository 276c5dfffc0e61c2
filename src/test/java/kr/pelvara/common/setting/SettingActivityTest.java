package kr.pelvara.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.common.ChatUser;
import app.util.ApiProvider;
import app.util.Prefs;
import bus.EventBus;
import event.RecreateEvent;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;
import kr.pelvara.common.avatar.AvatarSelectActivity;
import kr.pelvara.common.friend.BlockedUserActivity;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity;

public class SettingActivityTest extends AppTestBase {

    private SettingActivity open() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle(400);
        return activity;
    }

    private static SwitchMaterial sw(Activity a, int id) {
        return a.findViewById(id);
    }

    private static androidx.appcompat.app.AlertDialog deleteDialog(SettingActivity a) {
        return (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("deleteAccountDialog")).getDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesShowServerAndLocalValuesAndSaveWhereTheyBelong() throws Exception {
        Partner me = new Partner(ChatUser.getUserUniqueKey());
        me.call("POST", "user/alarm?use=false", null);
        Prefs.putBoolean("do.not.ask.gender", true);
        Prefs.putBoolean("send.by.enter", true);
        SettingActivity a = open();

        assertFalse(sw(a, R.id.alarmSwitch).isChecked());
        assertTrue(sw(a, R.id.searchSwitch).isChecked());
        assertTrue(sw(a, R.id.acceptRoomSwitch).isChecked());
        assertTrue(sw(a, R.id.doNotAskGenderSwitch).isChecked());
        assertFalse(sw(a, R.id.vibrationSwitch).isChecked());
        assertFalse(sw(a, R.id.themeSwitch).isChecked());
        assertTrue(sw(a, R.id.sendByEnterSwitch).isChecked());
        assertTrue(text(a, R.id.versionText).startsWith(a.getString(R.string.version_title) + " ("));

        for (int id : new int[]{R.id.alarmSwitch, R.id.acceptRoomSwitch, R.id.doNotAskGenderSwitch,
                R.id.vibrationSwitch, R.id.sendByEnterSwitch}) {
            sw(a, id).performClick();
        }
        idle(400);
        String info = me.call("GET", "user/me", null);
        assertTrue(info, info.contains("\"useAlarm\":true") && info.contains("\"useAllowRoomAccept\":false")
                && info.contains("\"useSearch\":true"));
        assertFalse(Prefs.getBoolean("do.not.ask.gender", true));
        assertTrue(Prefs.getBoolean("do.not.vibration", false));
        assertFalse(Prefs.getBoolean("send.by.enter", true));
        assertFalse(sw(a, R.id.sendByEnterSwitch).isChecked());
    }

    @Test
    public void languageFromServerThenChosenFromSortedListIsSentAsHeader() {
        SettingActivity a = open();
        // No choice yet: the server's language (from the user's country) is shown and kept.
        assertEquals("English", text(a, R.id.languageText));
        assertEquals("en", Prefs.getString("priority.select.language", null));

        a.findViewById(R.id.languageRow).performClick();
        idle(400);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("selectLanguageDialog");
        ListView list = dialog.getDialog().findViewById(R.id.list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add((String) list.getAdapter().getItem(i));
        assertEquals(List.of("English", "French", "German", "Japanese", "Korean", "Spanish"), shown);

        list.performItemClick(null, 4, 4);
        idle(100);
        assertEquals("ko", Prefs.getString("priority.select.language", null));
        assertEquals("Korean", text(a, R.id.languageText));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("selectLanguageDialog"));
        // The next call carries it as USER-LANGUAGE: the server now answers with it.
        assertEquals("ko", ApiProvider.getApiService().getCountry().blockingFirst().getLanguageCode());
    }

    @Test
    public void darkSwitchAppliesThemeAndRecreatesEveryThemeScreenOnce() {
        List<Object> events = new ArrayList<>();
        EventBus.getInstance().observe(RecreateEvent.class).subscribe(events::add);
        List<String> recreated = new ArrayList<>();
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Callbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (state != null) recreated.add(activity.getClass().getSimpleName());
            }
        });
        ActivityController<AvatarSelectActivity> other = Robolectric.buildActivity(AvatarSelectActivity.class).setup();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        idle(400);
        // The device configuration follows the night mode at once, so only the app's own event recreates.
        RuntimeEnvironment.setQualifiers("+night");
        try {
            sw(settings.get(), R.id.themeSwitch).performClick();
            idle(400);
            assertEquals("DARK", Prefs.getString("theme.mode", null));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertEquals(1, events.size());
            Collections.sort(recreated);
            assertEquals(List.of("AvatarSelectActivity", "SettingActivity"), recreated);
            assertTrue(sw(settings.get(), R.id.themeSwitch).isChecked());
        } finally {
            other.destroy();
            settings.destroy();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void deleteAccountConfirmedDeletesOnServerAndClosesEverything() throws Exception {
        Partner me = new Partner(ChatUser.getUserUniqueKey());
        me.call("POST", "user/alarm?use=false", null);
        SettingActivity a = open();

        a.findViewById(R.id.deleteAccountRow).performClick();
        idle(100);
        deleteDialog(a).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);

        assertEquals(a.getString(R.string.success_delete_account), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The old user is gone: the key now stands for a fresh user with the default settings.
        assertTrue(me.call("GET", "user/me", null).contains("\"useAlarm\":true"));
    }

    @Test
    public void deleteAccountCancelledOrRefusedKeepsAccountAndScreen() throws Exception {
        Partner me = new Partner(ChatUser.getUserUniqueKey());
        me.call("POST", "user/alarm?use=false", null);
        SettingActivity a = open();

        a.findViewById(R.id.deleteAccountRow).performClick();
        idle(100);
        deleteDialog(a).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(300);
        assertFalse(a.isFinishing());
        assertTrue(me.call("GET", "user/me", null).contains("\"useAlarm\":false"));

        backend.failNext(400, "Leave your rooms first");
        a.findViewById(R.id.deleteAccountRow).performClick();
        idle(100);
        deleteDialog(a).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(400);
        android.app.Dialog error = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Leave your rooms first", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(me.call("GET", "user/me", null).contains("\"useAlarm\":false"));
    }

    @Test
    public void rowsOpenTheirScreens() {
        SettingActivity a = open();

        a.findViewById(R.id.autoGreetingRow).performClick();
        idle(400);
        assertEquals(a.getString(R.string.auto_message_need_premium), ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.premiumRow).performClick();
        assertEquals(PremiumSubscriptionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.blockedUsersRow).performClick();
        assertEquals(BlockedUserActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.avatarRow).performClick();
        assertEquals(AvatarSelectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.privacyPolicyRow).performClick();
        assertEquals("https://docs.example/policy/privacy-en.html", shadowOf(a).getNextStartedActivity().getDataString());
        Locale.setDefault(Locale.KOREA);
        try {
            a.findViewById(R.id.eulaRow).performClick();
            Intent eula = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, eula.getAction());
            assertEquals("https://docs.example/policy/eula.html", eula.getDataString());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    private abstract static class Callbacks implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        public void onActivityDestroyed(Activity activity) { }
    }
}
