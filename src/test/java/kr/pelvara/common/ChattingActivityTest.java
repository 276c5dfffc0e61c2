package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import app.common.ChatUser;
import app.util.Prefs;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.friend.FindOtherUserActivity;
import kr.pelvara.common.matching.MatchingHistoryActivity;
import kr.pelvara.common.message.MailBoxActivity;
import kr.pelvara.common.setting.FaqActivity;
import kr.pelvara.common.setting.SettingActivity;

/** The stranger chat of the start screen against the backend stand-in. */
public class ChattingActivityTest extends ChatScreenTestBase {

    @Test
    public void startPicksGendersAndWaitsForAStranger() {
        View d = genderDialog();
        until(() -> "0".equals(((TextView) d.findViewById(R.id.point_text)).getText().toString()));
        click(d, R.id.confirm_button);
        assertEquals(a.getString(R.string.gender_need_warn), ShadowToast.getTextOfLatestToast());
        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_female_radio);
        click(d, R.id.confirm_button);
        assertEquals(a.getString(R.string.point_is_not_enough_swipe_warn), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.waitingLayout));

        click(d, R.id.partner_gender_any_radio);
        click(d, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog"));
        assertTrue(shown(R.id.disconnectButton));
        assertFalse(shown(R.id.connectButton));
        assertEquals("MALE", Prefs.getString("last.gender2", null));
        assertEquals("UNKNOWN", Prefs.getString("last.perfer.gender", null));
    }

    @Test
    public void connectPushStartsTheChatAndVibratesUnlessTurnedOff() throws IOException {
        chat();
        assertTrue(shown(R.id.reportButton));
        assertFalse(shown(R.id.waitingLayout));
        assertEquals(partner.token, ChatUser.getToken());
        List<Message> rows = rows();
        assertEquals(2, rows.size());
        assertEquals(MessageType.SYSTEM, rows.get(0).getType());
        assertEquals("Be kind to each other.", rows.get(1).getContent());
        Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(10, shadowOf(vibrator).getMilliseconds());

        a.findViewById(R.id.disconnectButton).performClick();
        idle(300);
        ShadowVibrator.reset();
        Prefs.putBoolean("do.not.vibration", true);
        chat();
        assertTrue(shown(R.id.reportButton));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void chatSendsAndReceivesTextAndShowsTyping() throws IOException {
        chat();
        EditText input = a.findViewById(R.id.editTextMessage);
        input.setText("   ");
        a.findViewById(R.id.sendButton).performClick();
        assertEquals(2, rows().size());
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 2001; i++) longText.append('x');
        input.setText(longText);
        a.findViewById(R.id.sendButton).performClick();
        assertEquals(a.getString(R.string.messageTooLong), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());

        input.setText(" hello ");
        a.findViewById(R.id.sendButton).performClick();
        assertEquals("", input.getText().toString());
        Message sent = last();
        assertEquals(MessageType.ME_TEXT, sent.getType());
        assertEquals("hello", sent.getContent());
        until(sent::isSent);
        assertFalse(sent.isError());
        assertEquals("hello", pushTo(partner.token, "MESSAGE").get("content"));

        backend.failNext(500, "down");
        input.setText("lost");
        a.findViewById(R.id.sendButton).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(last().isError());
        assertFalse(last().isSent());

        partner.call("POST", "chat/message", "{\"to\":\"" + MY_TOKEN + "\",\"content\":\"hi there\",\"clientType\":\"android\"}");
        partner.call("POST", "chat/typing", "{\"token\":\"" + MY_TOKEN + "\",\"message\":\"how are\"}");
        deliverPushes(MY_TOKEN);
        idle(100);
        assertEquals(MessageType.OTHER_TEXT, last().getType());
        assertEquals("hi there", last().getContent());
        assertEquals(1, ((ListView) a.findViewById(R.id.messages)).getFooterViewsCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutMessageTypingMessage).getVisibility());
        assertEquals("how are", ((TextView) a.findViewById(R.id.textViewMessageTypingMessage)).getText().toString());
    }

    @Test
    public void noticesShowOnlyForTheUsersCountry() {
        receive(Map.of("type", "NOTICE", "countryCode", "KR", "message", "For Korea"));
        idle(500);
        assertTrue(rows().isEmpty());
        backend.notice("US", "Maintenance tonight");
        deliverPushes(MY_TOKEN);
        until(() -> !rows().isEmpty());
        assertEquals(MessageType.SYSTEM, last().getType());
        assertEquals("Maintenance tonight", last().getContent());
    }

    @Test
    public void leavingOrBeingLeftEndsTheChat() throws IOException {
        chat();
        a.findViewById(R.id.disconnectButton).performClick();
        idle(300);
        assertTrue(shown(R.id.connectButton));
        assertFalse(shown(R.id.reportButton));
        assertNull(ChatUser.getToken());
        assertNull(ChatUser.getUserId());
        until(() -> pushTo(partner.token, "DISCONNECT") != null);

        chat();
        long partnerId = ChatUser.getUserId();
        partner.call("POST", "chat/disconnect", "{}");
        deliverPushes(MY_TOKEN);
        idle(100);
        List<Message> rows = rows();
        assertEquals(MessageType.DISCONNECT, rows.get(rows.size() - 2).getType());
        assertTrue(last().getContent().endsWith("left the chat."));
        assertTrue(shown(R.id.connectButton));
        assertNull(ChatUser.getSessionId());
        // The partner stays named for the DISCONNECT row's mail link until the next start.
        assertEquals(partnerId, (long) ChatUser.getOpponentId());
    }

    @Test
    public void optionsMenuOpensTheScreensNothingElseOpens() {
        int[] items = {R.id.action_setting, R.id.action_faq, R.id.action_mailbox, R.id.action_matching_history,
                R.id.action_find_user};
        Class<?>[] screens = {SettingActivity.class, FaqActivity.class, MailBoxActivity.class,
                MatchingHistoryActivity.class, FindOtherUserActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(a).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(a).clickMenuItem(R.id.action_terms);
        idle(100);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("TermsDialog"));
    }
}
