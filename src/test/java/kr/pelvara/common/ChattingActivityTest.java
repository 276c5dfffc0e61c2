/*
 * Drives the chat start screen through the helpers of ChatScreenTestBase against the test backend.
 * Each test acts on the activity a, by clicks, text input or pushes delivered to MY_TOKEN, and
 * then checks the visible views, the message rows, toasts, stored preferences and what the backend
 * relays to the partner. Tests that need a live pair begin with chat(), and several then leave and
 * call chat() again to check a second pairing under changed settings. Replies and pushes are
 * awaited with until() and idle() before anything is asserted.
 */
package kr.pelvara.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.common.ChatUser;
import app.data.GreetingRepository;
import app.util.ApiProvider;
import app.util.Prefs;
import app.video.ui.TalkSheetsTest;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.payment.PaymentActivityTest;
import kr.pelvara.common.setting.SettingActivity;

public class ChattingActivityTest extends ChatScreenTestBase {

    /**
     * Text of the latest toast; the tests read it right after the click that should raise it.
     */
    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startPicksGendersAndWaits() {
        // Waiting until the point text reads 0 makes sure the balance has loaded before the gender
        // checks run.
        View d = genderDialog();
        until(() -> "0".equals(((TextView) d.findViewById(R.id.point_text)).getText().toString()));
        // Confirming with no genders picked only warns; picking a female partner with 0 points
        // warns about points instead.
        click(d, R.id.confirm_button);
        assertEquals(a.getString(R.string.gender_need_warn), toast());
        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_female_radio);
        click(d, R.id.confirm_button);
        assertEquals(a.getString(R.string.point_is_not_enough_swipe_warn), toast());

        // The any-partner choice needs no points, so this confirm closes the dialog and starts
        // waiting, and the user's gender is stored under last.gender2.
        click(d, R.id.partner_gender_any_radio);
        click(d, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog"));
        assertTrue(shown(R.id.disconnectButton) && !shown(R.id.connectButton));
        assertEquals("MALE", Prefs.getString("last.gender2", null));

        // Leaving the queue and buying points lets the paid choice go through, and the backend
        // balance then shows 100 - 10 = 90.
        a.findViewById(R.id.disconnectButton).performClick();
        TalkSheetsTest.buyPoints(); // a partner gender costs 10 points
        View paid = genderDialog();
        until(() -> "100".equals(((TextView) paid.findViewById(R.id.point_text)).getText().toString()));
        click(paid, R.id.partner_gender_female_radio);
        click(paid, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
        assertEquals(90, ApiProvider.getApiService().getMyInfo().blockingFirst().getPoint());
    }

    @Test
    public void connectPushStartsTheChatAndVibratesUnlessTurnedOff() throws IOException {
        // After chat() the report button replaces the waiting layout, ChatUser keeps the partner's
        // token, and the list holds two rows: a SYSTEM row first, then the greeting text.
        chat();
        assertTrue(shown(R.id.reportButton) && !shown(R.id.waitingLayout));
        assertEquals(partner.token, ChatUser.getToken());
        assertEquals(2, rows().size());
        assertEquals(MessageType.SYSTEM, rows().get(0).getType());
        assertEquals("Be kind to each other.", last().getContent());
        // By default a connect push vibrates for 10 ms.
        Vibrator vibrator = a.getSystemService(Vibrator.class);
        assertEquals(10, shadowOf(vibrator).getMilliseconds());

        a.findViewById(R.id.disconnectButton).performClick();
        // Resetting the shadow vibrator first means a 0 ms reading shows that do.not.vibration
        // stopped the buzz, not that an old value stayed.
        ShadowVibrator.reset();
        Prefs.putBoolean("do.not.vibration", true);
        chat();
        assertTrue(shown(R.id.reportButton));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void chatSendsReceivesAndShowsTyping() throws IOException {
        chat();
        EditText input = a.findViewById(R.id.editTextMessage);
        // Blank input is ignored, and 2001 characters only raise messageTooLong; neither adds a
        // row, so the count stays at the two from chat().
        input.setText("   ");
        a.findViewById(R.id.sendButton).performClick();
        input.setText(new String(new char[2001]).replace('\0', 'x'));
        a.findViewById(R.id.sendButton).performClick();
        assertEquals(a.getString(R.string.messageTooLong), toast());
        assertEquals(2, rows().size());

        // The text is trimmed before sending: the input clears at once and the partner gets
        // "hello" in a MESSAGE push.
        input.setText(" hello ");
        a.findViewById(R.id.sendButton).performClick();
        assertEquals("", input.getText().toString());
        Message sent = last();
        assertEquals(MessageType.ME_TEXT, sent.getType());
        until(sent::isSent);
        assertEquals("hello", pushTo(partner.token, "MESSAGE").get("content"));

        // The next backend call fails with 500; pressing the error dialog's negative button leaves
        // the message marked rejected and unsent.
        backend.failNext(500, "down");
        input.setText("k"); // too short for a typing notice, which would take the failure
        a.findViewById(R.id.sendButton).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(last().isReject() && !last().isSent());

        // A partner message and a typing notice, delivered together, add an OTHER_TEXT row and
        // show the typing text in a single list footer.
        partnerSays("hi");
        partner.call("POST", "chat/typing", "{\"token\":\"" + MY_TOKEN + "\",\"message\":\"how are\"}");
        deliverPushes(MY_TOKEN);
        assertEquals(MessageType.OTHER_TEXT, last().getType());
        assertEquals("hi", last().getContent());
        assertEquals(1, ((ListView) a.findViewById(R.id.messages)).getFooterViewsCount());
        assertEquals("how are", ((TextView) a.findViewById(R.id.textViewMessageTypingMessage)).getText().toString());
    }

    @Test
    public void noticesShowOnlyForTheUsersCountry() {
        // A NOTICE for KR adds no row, while the one the backend sends for US does.
        receive(Map.of("type", "NOTICE", "countryCode", "KR", "message", "For Korea"));
        idle(500);
        assertTrue(rows().isEmpty());
        backend.notice("US", "Maintenance tonight");
        deliverPushes(MY_TOKEN);
        until(() -> !rows().isEmpty());
        assertEquals("Maintenance tonight", last().getContent());
    }

    @Test
    public void leavingOrBeingLeftEndsTheChat() throws IOException {
        // Leaving clears the stored token and brings the connect button back, and the partner gets
        // a DISCONNECT push.
        chat();
        a.findViewById(R.id.disconnectButton).performClick();
        assertTrue(shown(R.id.connectButton) && !shown(R.id.reportButton));
        assertNull(ChatUser.getToken());
        until(() -> pushTo(partner.token, "DISCONNECT") != null);

        chat();
        // When the partner leaves, the second-to-last row is the DISCONNECT row, the last ends
        // with "left the chat.", the session id is cleared, and the backend refuses further
        // messages from the partner.
        partner.call("POST", "chat/disconnect", "{}");
        deliverPushes(MY_TOKEN);
        assertEquals(MessageType.DISCONNECT, rows().get(rows().size() - 2).getType());
        assertTrue(last().getContent().endsWith("left the chat."));
        assertTrue(shown(R.id.connectButton));
        assertNull(ChatUser.getSessionId());
        assertThrows(IOException.class, () -> partnerSays("still there?")); // relayed only within a pair
    }

    @Test
    public void rotatingOrSwitchingTheThemeKeepsTheChat() throws IOException {
        chat();
        // A landscape change followed by a theme switch in settings must keep the same activity
        // object, its two rows and the partner token, and must send no DISCONNECT.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        shadowOf(a).clickMenuItem(R.id.action_setting);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        try {
            settings.get().findViewById(R.id.themeSwitch).performClick();
            idle(300);
            assertSame(a, screen.get());
            assertEquals(2, rows().size());
            assertEquals(partner.token, ChatUser.getToken());
            assertNull(pushTo(partner.token, "DISCONNECT"));
        } finally {
            settings.destroy();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    @Test
    public void optionsMenuOpensTheScreensNothingElseOpens() {
        // items and screens are parallel arrays: each menu item must start the activity whose
        // class name is built from the entry at the same index.
        int[] items = {R.id.action_setting, R.id.action_faq, R.id.action_mailbox, R.id.action_matching_history, R.id.action_find_user};
        String[] screens = {"setting.Setting", "setting.Faq", "message.MailBox", "matching.MatchingHistory", "friend.FindOtherUser"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals("kr.pelvara.common." + screens[i] + "Activity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void premiumUserGreetsTheNewPartnerOnlyWithTheSwitchOn() throws IOException {
        // A subscribed user with auto.greeting.message on sends one of the stored greetings to the
        // new partner as a MESSAGE push.
        PaymentActivityTest.subscribe();
        List<String> greetings = List.of("Hello!", "Nice to meet you");
        greetings.forEach(GreetingRepository.instance::addGreeting);
        Prefs.putBoolean("auto.greeting.message", true);
        chat();
        until(() -> last().getType() == MessageType.ME_TEXT);
        idle(300);
        // takePushes() empties the backend's queue, so the second check sees only pushes made
        // after this point.
        Map<String, String> sent = backend.takePushes().stream().filter(p -> p.token.equals(partner.token)).findFirst().get().data;
        assertEquals("MESSAGE", sent.get("type"));
        assertTrue(greetings.contains(sent.get("content")));

        click(a.getWindow().getDecorView(), R.id.disconnectButton);
        // With the switch off, a new pairing sends the partner no push at all.
        Prefs.putBoolean("auto.greeting.message", false);
        chat();
        idle(300);
        assertTrue(backend.takePushes().stream().noneMatch(p -> p.token.equals(partner.token)));
    }
}
