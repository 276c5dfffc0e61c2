/*
 * Robolectric tests that drive the settings-related screens against the test backend from
 * AppTestBase, clicking views and then polling with until or idle while asynchronous work settles.
 * Small helpers open a SettingActivity that has finished loading, read text and checked state by
 * view id, lay views out at a fixed 1080 by 1920 size so RecyclerView rows exist, wait for a
 * dialog fragment by tag, and read the next started activity. Each test sets server or Prefs state
 * first, acts through the UI, then checks the outcome both on screen and in the server's answers
 * via me(). Tests that change global state (night mode, default locale, the backend's FAQ list)
 * restore it in finally blocks.
 */
package kr.pelvara.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.common.ChatUser;
import app.util.ApiProvider;
import app.util.AppUtilsKt;
import app.util.Prefs;
import bus.EventBus;
import event.AvatarChangedEvent;
import event.RecreateEvent;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;
import kr.pelvara.common.avatar.AvatarSelectActivity;
import kr.pelvara.common.friend.BlockedUserActivity;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.ranchatuser.RanchatUserDto;
import kr.pelvara.common.setting.premium.PremiumSubscriptionActivity;

public class SettingScreensTest extends AppTestBase {
    /**
     * Blocks on the first emission of the profile request, so each call returns the server's state
     * at that moment; tests call it inside until to poll for values saved asynchronously.
     */
    private static RanchatUserDto me() {
        return ApiProvider.getApiService().getMyInfo().blockingFirst();
    }

    private static SettingActivity settings() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The search switch being checked and the language label being non-empty mark the point
        // where server-backed values have reached the screen; reading switches before that would
        // race the load.
        until(() -> check(a, R.id.searchSwitch) && text(a.getWindow().getDecorView(), R.id.languageText).length() > 0);
        return a;
    }

    private static boolean check(Activity a, int id) {
        // The cast throws ClassCastException if the id belongs to a view that is not a
        // CompoundButton.
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message of the most recent dialog and returns an empty string when that dialog has
     * no message view, so until loops comparing the text keep polling instead of throwing.
     */
    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    private static <V extends View> V laidOut(V v) {
        // Without an exact measure and layout a RecyclerView creates no child views and getChildAt
        // returns null; 1080 by 1920 leaves room for several rows.
        v.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        v.layout(0, 0, 1080, 1920);
        return v;
    }

    private static DialogFragment dialog(FragmentActivity a, String tag) {
        // Showing a DialogFragment commits its transaction asynchronously, so the tag is polled
        // until the fragment is attached rather than looked up once.
        until(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String started(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
        // report consecutive launches.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void switchesShowServerAndLocalValuesAndSaveWhereTheyBelong() {
        // The alarm is turned off on the server and two local flags set before the screen opens,
        // so the first assertions show each switch reading from its own source.
        ApiProvider.getApiService().updateUseAlarm(false).blockingAwait();
        Prefs.putBoolean("do.not.ask.gender", true);
        Prefs.putBoolean("send.by.enter", true);
        SettingActivity a = settings();
        int[] ids = {R.id.alarmSwitch, R.id.acceptRoomSwitch, R.id.doNotAskGenderSwitch, R.id.vibrationSwitch,
                R.id.sendByEnterSwitch, R.id.themeSwitch};
        // Expected checked state for each id above, in the same order: the alarm follows the
        // server value set to false, the two Prefs flags set to true show as checked.
        boolean[] shown = {false, true, true, false, true, false};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], check(a, ids[i]));
        assertEquals(a.getString(R.string.version_title) + " (" + AppUtilsKt.getVersionName(a) + ")",
                text(a.getWindow().getDecorView(), R.id.versionText));

        // Clicks only the first five switches; the sixth, the theme switch, recreates screens and
        // is covered by its own test.
        for (int i = 0; i < 5; i++) a.findViewById(ids[i]).performClick();
        // Server-held values are saved through asynchronous calls, so the test polls the profile
        // until the alarm reads on and room accept reads off, with search still on.
        until(() -> me().getUseAlarm() && me().getUseSearch() && !me().getUseAllowRoomAccept());
        // Each read passes the opposite of the expected value as default, so a key that was never
        // written also fails the assertion.
        assertFalse(Prefs.getBoolean("do.not.ask.gender", true));
        assertTrue(Prefs.getBoolean("do.not.vibration", false));
        assertFalse(Prefs.getBoolean("send.by.enter", true) || check(a, R.id.sendByEnterSwitch));
    }

    @Test
    public void languageFromServerThenChosenFromSortedListIsSentAsHeader() {
        SettingActivity a = settings();
        // The label starts from the server-side language and the same code is cached in Prefs
        // under the priority key.
        assertEquals("English", text(a.getWindow().getDecorView(), R.id.languageText));
        assertEquals("en", Prefs.getString("priority.select.language", null));

        a.findViewById(R.id.languageRow).performClick();
        ListView list = dialog(a, "selectLanguageDialog").requireView().findViewById(R.id.list_view);
        List<Object> shown = new ArrayList<>();
        // Collects every adapter item to check that the dialog lists languages in alphabetical
        // order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) shown.add(list.getAdapter().getItem(i));
        assertEquals(List.of("English", "French", "German", "Japanese", "Korean", "Spanish"), shown);
        // Position 4 of the sorted list is Korean; a null view is accepted because the click
        // listener is driven by position.
        list.performItemClick(null, 4, 4);
        // Gives the dialog time to dismiss and the update request time to complete before the
        // label and server are read.
        idle(100);
        assertEquals("Korean", text(a.getWindow().getDecorView(), R.id.languageText));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("selectLanguageDialog"));
        // Reading the country back from the server shows that the chosen code, not only the label,
        // was saved.
        assertEquals("ko", ApiProvider.getApiService().getCountry().blockingFirst().getLanguageCode());
    }

    @Test
    public void darkSwitchAppliesThemeAndRecreatesEveryThemeScreenOnce() throws Exception {
        // AppCompat's own recreate is off (screens handle uiMode).
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With uiMode declared as handled on both screens, a new activity instance can only come
        // from the app's own recreate path, which the identity checks below detect.
        for (Class<?> c : List.of(SettingActivity.class, AvatarSelectActivity.class)) {
            ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), c), 0);
            info.configChanges |= ActivityInfo.CONFIG_UI_MODE;
            shadowOf(pm).addOrUpdateActivity(info);
        }
        List<Object> events = new ArrayList<>();
        // Records every RecreateEvent on the bus; one switch click must post exactly one, even
        // though two screens are open.
        EventBus.getInstance().observe(RecreateEvent.class).subscribe(events::add);
        ActivityController<AvatarSelectActivity> avatars = Robolectric.buildActivity(AvatarSelectActivity.class).setup();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        Activity avatars1 = avatars.get(), settings1 = settings.get();
        // Lets both screens finish loading before the switch is clicked.
        idle(500);
        try {
            settings1.findViewById(R.id.themeSwitch).performClick();
            // The controllers hand out the replacement instance after a recreate, so a changed
            // reference for each proves both screens were rebuilt.
            until(() -> avatars.get() != avatars1 && settings.get() != settings1);
            idle(300);
            assertEquals("DARK", Prefs.getString("theme.mode", null));
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            // The rebuilt settings screen must read the saved DARK mode back into its switch.
            assertTrue(check(settings.get(), R.id.themeSwitch));
            assertEquals(1, events.size());
        } finally {
            avatars.destroy();
            settings.destroy();
            // Default night mode is a process-wide static, reset here so later tests start in
            // light mode regardless of this test's outcome.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void blockedUsersListedAndUnblockReloadsTheList() throws Exception {
        Partner me = new Partner(ChatUser.getUserUniqueKey());
        // The current user and a partner with a unique key both connect with complementary
        // genders; the first entry of the user's matching history then supplies the id to block.
        me.call("POST", "chat/connect", "{\"gender\":\"MALE\",\"preferGender\":\"UNKNOWN\"}");
        new Partner("p" + System.nanoTime()).call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        JsonObject past = JsonParser.parseString(me.call("GET", "matching/history", null)).getAsJsonArray().get(0).getAsJsonObject();
        ApiProvider.getApiService().blockUser(past.get("userId").getAsLong()).blockingAwait();

        BlockedUserActivity a = Robolectric.buildActivity(BlockedUserActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerViewBlockedUsers);
        until(() -> list.getAdapter() != null);
        // Layout is needed before the first row exists as a child view.
        View row = laidOut(list).getChildAt(0);
        assertEquals(past.get("nickname").getAsString(), text(row, R.id.textViewNickname));
        assertEquals("United States", text(row, R.id.textViewCountry));

        row.performClick();
        // Clicking a row shows an options dialog whose custom area holds a RecyclerView; it is
        // laid out so its first item can be reached.
        RecyclerView items = laidOut((RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0));
        assertEquals(a.getString(R.string.unblock), text(items.getChildAt(0), R.id.title));
        items.getChildAt(0).performClick();
        // Unblocking must reload the list from the server, seen as the adapter dropping to zero
        // items.
        until(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void deleteAccountOnlyWhenConfirmedAndAcceptedThenScreensClose() {
        // The alarm starts off as a marker: it stays off while the account survives, and reads on
        // once deletion leaves the key as a fresh user.
        ApiProvider.getApiService().updateUseAlarm(false).blockingAwait();
        SettingActivity a = settings();
        // Cancelling sends nothing; the later assertions show the account and its alarm value
        // unchanged.
        confirmDelete(a, AlertDialog.BUTTON_NEGATIVE);
        // The backend fails the next request with status 400 and this text, which the screen must
        // show as a dialog message while staying open.
        backend.failNext(400, "Leave your rooms first");
        confirmDelete(a, AlertDialog.BUTTON_POSITIVE);
        until(() -> message().equals("Leave your rooms first"));
        assertFalse(a.isFinishing());
        // The alarm value still being off proves neither the cancel nor the failed attempt removed
        // the account.
        assertFalse(me().getUseAlarm());

        confirmDelete(a, AlertDialog.BUTTON_POSITIVE);
        until(a::isFinishing);
        assertEquals(a.getString(R.string.success_delete_account), ShadowToast.getTextOfLatestToast());
        assertTrue(me().getUseAlarm()); // the key now stands for a fresh user
    }

    /**
     * Opens the confirmation dialog, presses the given button, then idles so any resulting request
     * can complete.
     */
    private static void confirmDelete(SettingActivity a, int button) {
        a.findViewById(R.id.deleteAccountRow).performClick();
        ((AlertDialog) dialog(a, "deleteAccountDialog").getDialog()).getButton(button).performClick();
        idle(200);
    }

    @Test
    public void avatarChosenFromGridIsSavedAnnouncedAndClosesTheScreen() {
        List<AvatarChangedEvent> events = new ArrayList<>();
        EventBus.getInstance().observe(AvatarChangedEvent.class).subscribe(events::add);
        AvatarSelectActivity a = Robolectric.buildActivity(AvatarSelectActivity.class).setup().get();
        RecyclerView grid = a.findViewById(R.id.defaultAvatarList);
        until(() -> grid.getAdapter() != null);
        assertEquals(a.getString(R.string.avatar_select_message), message()); // both genders offered
        // Laying out the grid creates its cells so the second one can be clicked below.
        assertEquals(4, laidOut(grid).getAdapter().getItemCount());

        // The second cell; the link checks below expect its file name in the saved avatar.
        grid.getChildAt(1).performClick();
        until(a::isFinishing);
        // The choice is saved on the server, announced once on the bus, and a gender is stored in
        // Prefs.
        assertTrue(me().getAvatarLink().endsWith("avatar/2.png"));
        assertTrue(events.size() == 1 && events.get(0).getLink().endsWith("avatar/2.png"));
        assertEquals("FEMALE", Prefs.getString("last.gender2", null));
    }

    @Test
    public void rowsOpenTheirScreensAndPagesByLocale() {
        SettingActivity a = settings();
        a.findViewById(R.id.autoGreetingRow).performClick();
        // Without premium the auto greeting row shows a toast and opens payment instead of the
        // greeting screen.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.auto_message_need_premium), ShadowToast.getTextOfLatestToast());
        assertEquals(PaymentActivity.class.getName(), started(a));
        a.findViewById(R.id.premiumRow).performClick();
        assertEquals(PremiumSubscriptionActivity.class.getName(), started(a));

        // The privacy page is picked by default locale; the tests run with the US locale.
        a.findViewById(R.id.privacyPolicyRow).performClick();
        assertEquals("https://docs.example/policy/privacy-en.html", shadowOf(a).getNextStartedActivity().getDataString());
        // Locale.setDefault is JVM-wide, so the finally block puts US back for other tests even if
        // the assertion fails.
        Locale.setDefault(Locale.KOREA);
        try {
            a.findViewById(R.id.eulaRow).performClick();
            assertEquals("https://docs.example/policy/eula.html", shadowOf(a).getNextStartedActivity().getDataString());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void faqAnswersToggleAndFeedbackIsSentWithAppAndDeviceLines() {
        FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        until(() -> list.getAdapter() != null);
        // The backend serves three FAQ entries by default; the recycling test trims back to this
        // count.
        assertEquals(3, laidOut(list).getAdapter().getItemCount());
        View row = list.getChildAt(0), answer = row.findViewById(R.id.answerText);
        assertEquals("How do I find a partner?", text(row, R.id.questionText));
        // Each click on the item layout toggles its answer between visible and gone.
        row.findViewById(R.id.itemLayout).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        row.findViewById(R.id.itemLayout).performClick();
        assertEquals(View.GONE, answer.getVisibility());

        a.findViewById(R.id.feedbackButton).performClick();
        View form = dialog(a, "FeedbackDialog").requireView();
        Button send = form.findViewById(R.id.buttonSend);
        // Send starts disabled while the input is empty.
        assertFalse(send.isEnabled());
        // Baseline count of messages the backend has received, so only this test's submission is
        // counted.
        int before = backend.received.size();
        ((EditText) form.findViewById(R.id.editTextFeedback)).setText("  ");
        send.performClick();
        ((EditText) form.findViewById(R.id.editTextFeedback)).setText(" Great app ");
        send.performClick();
        until(() -> a.getSupportFragmentManager().findFragmentByTag("FeedbackDialog") == null);
        assertEquals(before + 1, backend.received.size());
        // The body ends with the trimmed text, a dashed separator and lines for app version,
        // device, user key, SDK level and manufacturer.
        assertTrue(backend.received.get(before).endsWith(": Great app\n-------------------------\n\nApp Version : "
                + AppUtilsKt.getVersionName(a) + "\nDevice : " + Build.DEVICE + "\nUser Key : " + ChatUser.getUserUniqueKey()
                + "\nOS : " + Build.VERSION.SDK_INT + "\nMANUFACTURER : " + Build.MANUFACTURER));
        assertEquals(a.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void faqAnswerStaysWithItsEntryWhileRowsAreRecycled() {
        // Adds 20 entries to the shared FAQ list, 23 in all, more than a 300 pixel list can show,
        // so rows are recycled while scrolling.
        for (int i = 0; i < 20; i++) backend.faq().add(new String[]{"Question " + i, "Answer " + i});
        try {
            FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
            RecyclerView list = a.findViewById(R.id.recyclerView);
            until(() -> list.getAdapter() != null);
            list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(300, EXACTLY));
            list.layout(0, 0, 1080, 300);
            // Expands only the entry at adapter position 0.
            list.getChildAt(0).findViewById(R.id.itemLayout).performClick();
            // Thirty steps of 40 pixels scroll 1200 pixels down, thirty more scroll back; after
            // every step each visible row must show its answer only if it is position 0, so a
            // recycled view keeping the expanded state fails.
            for (int step = 0; step < 60; step++) {
                list.scrollBy(0, step < 30 ? 40 : -40);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    assertEquals(list.getChildAdapterPosition(row) == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.answerText).getVisibility());
                }
            }
        } finally {
            // Removes the added entries, restoring the default three for other tests that share
            // the backend.
            backend.faq().subList(3, backend.faq().size()).clear();
        }
    }

    @Test
    public void termsLinksOpenTheirPagesAndAgreeCloses() {
        ChattingActivity a = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        // The terms menu item opens the dialog looked up by tag below.
        shadowOf(a).clickMenuItem(R.id.action_terms);
        View terms = dialog(a, "TermsDialog").requireView();
        TextView text = terms.findViewById(R.id.terms_text);
        assertEquals(a.getString(R.string.agree_private_policy), text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        Map<String, String> pages = new HashMap<>();
        // Invokes each clickable span and maps the span's text to the page it started, pairing
        // every link with its target.
        for (ClickableSpan link : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            link.onClick(text);
            pages.put(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString(),
                    shadowOf(a).getNextStartedActivity().getDataString());
        }
        // Exactly two links are expected, one for the terms of service and one for the privacy
        // policy.
        assertEquals(Map.of(a.getString(R.string.terms_of_service), "https://docs.example/policy/eula-last.html",
                a.getString(R.string.privacy_policy), "https://docs.example/policy/privacy-last.html"), pages);
        terms.findViewById(R.id.agree_button).performClick();
        idle(100);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("TermsDialog"));
    }
}
