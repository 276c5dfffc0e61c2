package kr.pelvara.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.common.ChatUser;
import app.ui.GenderSelectFragment;
import app.util.Prefs;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.friend.FindOtherUserActivity;
import kr.pelvara.common.matching.MatchingHistoryActivity;
import kr.pelvara.common.message.MailBoxActivity;
import kr.pelvara.common.setting.FaqActivity;
import kr.pelvara.common.setting.SettingActivity;

/** The stranger chat of the start screen against the backend stand-in, with a partner on the backend. */
public class ChattingActivityTest extends AppTestBase {
    protected ActivityController<ChattingActivity> screen;
    protected ChattingActivity a;
    protected Partner partner;

    @Before
    public void openScreen() {
        screen = Robolectric.buildActivity(ChattingActivity.class).setup();
        a = screen.get();
        idle(200);
    }

    @After
    public void closeScreen() {
        screen.pause().stop().destroy();
        idle(100);
    }

    protected boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Start: the device check opens the gender dialog. */
    protected View genderDialog() {
        a.findViewById(R.id.connectButton).performClick();
        idle(300);
        GenderSelectFragment f = (GenderSelectFragment) a.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog");
        return f.requireView();
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(100);
    }

    /** A partner waits on the backend; this screen joins as a man open to anyone; the CONNECT push arrives. */
    protected void chat() throws IOException {
        partner = new Partner("stranger-" + UUID.randomUUID());
        do partner.call("POST", "chat/connect", "{\"gender\":\"FEMALE\",\"preferGender\":\"UNKNOWN\"}");
        while (!backend.takePushes().isEmpty());
        View d = genderDialog();
        click(d, R.id.user_gender_male_radio);
        click(d, R.id.partner_gender_any_radio);
        click(d, R.id.confirm_button);
        until(() -> shown(R.id.waitingLayout));
        deliverPushes(MY_TOKEN);
        idle(100);
    }

    protected List<Message> rows() {
        ListView list = a.findViewById(R.id.messages);
        List<Message> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Message) rows.add((Message) item);
        }
        return rows;
    }

    protected Message last() {
        List<Message> rows = rows();
        return rows.get(rows.size() - 1);
    }

    /** The data of the last push of this type recorded for the token. */
    protected static Map<String, String> pushTo(String token, String type) {
        Map<String, String> found = null;
        for (backend.BackendServer.Push push : backend.takePushes()) {
            if (push.token.equals(token) && type.equals(push.data.get("type"))) found = push.data;
        }
        return found;
    }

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
        org.robolectric.shadows.ShadowVibrator.reset();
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
        ListView list = a.findViewById(R.id.messages);
        assertEquals(1, list.getFooterViewsCount());
        View typing = a.findViewById(R.id.layoutMessageTypingMessage);
        assertEquals(View.VISIBLE, typing.getVisibility());
        assertEquals("how are", ((TextView) a.findViewById(R.id.textViewMessageTypingMessage)).getText().toString());
    }
}
