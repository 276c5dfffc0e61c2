/*
 * Drives the chat screen's message rows through RowTestBase: each test builds messages of one or
 * more types, adds them as the screen adds one, renders the resulting row and checks what it shows
 * or what a tap on it opens. Tables that pair a message type with view ids let one loop cover
 * every kind of row, and the type name is passed as the assertion message so a failure names the
 * kind. Work that finishes later, such as resends, sheets, call screens and image loads, is waited
 * for with idle or until before the checks run.
 */
package app.chat.viewholder;

import static kr.pelvara.common.chatting.Message.MessageType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.common.ChatUser;
import app.ui.ReportDialogFragment;
import app.video.ui.FaceTalkFragment;
import app.video.ui.VoiceTalkFragment;
import audiorecord.AudioPlayerDialog;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;

public class MessageRowsTest extends RowTestBase {

    @Test
    public void everyTypeRendersItsRowWithItsTimeAndThePartnerHeaderOnceARun() {
        // Each entry pairs a message type with the id of the one layout its row is expected to
        // show; the order matters for the avatar check at the end of the loop.
        Object[][] rows = {{ME_TEXT, R.id.layoutMeText}, {ME_IMAGE, R.id.layoutRootMeImage},
                {ME_IMAGE_TIME_OUT, R.id.layoutRootMeTimeOutImage}, {ME_VIDEO, R.id.layoutRootMeVideo},
                {ME_AUDIO, R.id.layoutMeAudio}, {ME_FACE_TALK, R.id.layoutMeFaceTalk}, {ME_VOICE_TALK, R.id.layoutMeVoiceTalk},
                {OTHER_TEXT, R.id.layoutOtherText}, {OTHER_IMAGE, R.id.layoutOtherImage},
                {OTHER_IMAGE_TIME_OUT, R.id.layoutOtherImageTimeout}, {OTHER_VIDEO, R.id.layoutOtherVideo},
                {OTHER_AUDIO, R.id.layoutOtherAudio}, {OTHER_FACE_TALK, R.id.layoutOtherFaceTalk},
                {OTHER_VOICE_TALK, R.id.layoutOtherVoiceTalk}, {SYSTEM, R.id.layoutRootMessageSystem},
                {DISCONNECT, R.id.layoutDisconnect}, {UNKNOWN, R.id.layoutRootMessageUnknown}};
        for (Object[] each : rows) {
            var type = (Message.MessageType) each[0];
            String name = type.name();
            // Every message gets the same text, a gif media entity and a room name whatever its
            // type, so the assertions below also prove that a row hides the fields its kind does
            // not use.
            Message message = message(type, "text " + type, media("file:///x/a.gif", 100, 50), "room");
            // The five-second timeout feeds the disappearing-image notice checked below, which
            // only the TIME_OUT types are expected to show.
            message.setTimeout(5000L);
            View row = add(message), layout = row.findViewById((int) each[1]);
            // The siblings of the expected layout are the other kinds' layouts in the same row
            // view; the loop requires the expected one to be visible and every sibling not
            // visible, so exactly one kind shows per row.
            ViewGroup parts = (ViewGroup) layout.getParent();
            for (int i = 0; i < parts.getChildCount(); i++) {
                assertEquals(name, parts.getChildAt(i) == layout, parts.getChildAt(i).getVisibility() == View.VISIBLE);
            }
            // The time uses the default locale's AM/PM marker with twelve-hour hours and minutes;
            // system and disconnect rows are expected to leave it out.
            String time = new SimpleDateFormat("a hh:mm").format(message.getCreatedAt());
            assertEquals(name, type != SYSTEM && type != DISCONNECT, shows(layout, time));
            // endsWith("TEXT") covers both ME_TEXT and OTHER_TEXT; besides those only the system
            // row is expected to show the message text.
            assertEquals(name, name.endsWith("TEXT") || type == SYSTEM, shows(layout, "text " + type));
            // contains("IMAGE") matches the plain and TIME_OUT image types of both sides; video
            // rows carry the same gif media but must not show the "GIF" label.
            assertEquals(name, name.contains("IMAGE"), shows(layout, "GIF"));
            assertEquals(name, name.endsWith("TIME_OUT"), shows(layout, "Disappears 5 seconds after opening"));
            assertEquals(name, type == DISCONNECT, shows(layout, ChatUser.getNickname() + " has left. Send them a mail"));
            // The partner's name and avatar show on the first of a run of partner messages only.
            assertEquals(name, type == OTHER_TEXT, shows(row, ChatUser.getNickname()));
            // Rows are added in table order, so OTHER_TEXT follows ME_VOICE_TALK and opens a
            // partner run: its avatar is VISIBLE and the nickname shows. OTHER_IMAGE then follows
            // OTHER_TEXT and gets INVISIBLE, keeping the indent; own, system, disconnect and
            // unknown rows expect GONE.
            assertEquals(name, type == OTHER_TEXT ? View.VISIBLE : type.getOtherMessage() ? View.INVISIBLE : View.GONE,
                    row.findViewById(R.id.imageViewProfile).getVisibility());
        }
    }

    @Test
    public void theMarkShowsReadOverDeliveredOverSent() {
        // With i = 0 the message is read and delivered, with i = 1 delivered only, with i = 2
        // neither; all three are sent, so the expected marks show read winning over delivered and
        // delivered over sent.
        int[] marks = {R.drawable.readCheckRead, R.drawable.readCheckDelivered, R.drawable.readCheckSent};
        for (int i = 0; i < 3; i++) {
            Message message = message(ME_TEXT, "a", null, null);
            message.markRead(i == 0);
            message.setDelivered(i < 2);
            message.setSent(new Date());
            assertEquals(marks[i], mark(add(message).findViewById(R.id.imageViewReadCheck)));
        }
    }

    @Test
    public void retryFromTheErrorMarkResendsEveryKindAndTheRowUpdates() throws Exception {
        // A real 100×80 picture in the cache, so the media kinds resend with a file behind them.
        String image = png("r.png", 100, 80);
        // Each entry holds the type, the id of its error mark, the id of its read mark and the
        // push type the partner is expected to receive for that kind.
        Object[][] kinds = {{ME_TEXT, R.id.imageViewError, R.id.imageViewReadCheck, "MESSAGE"},
                {ME_IMAGE, R.id.imageViewImageError, R.id.imageViewImageReadCheck, "IMAGE_MESSAGE"},
                {ME_IMAGE_TIME_OUT, R.id.imageViewImageTimeoutError, R.id.imageViewImageTimeoutReadCheck, "IMAGE_TIMEOUT_MESSAGE"},
                {ME_VIDEO, R.id.imageViewVideoError, R.id.imageViewVideoReadCheck, "VIDEO_MESSAGE"},
                {ME_AUDIO, R.id.imageViewAudioError, R.id.imageViewAudioReadCheck, "AUDIO_MESSAGE"},
                {ME_FACE_TALK, R.id.imageViewFaceTalkError, R.id.imageViewFaceTalkReadCheck, "FACETALK_MESSAGE"},
                {ME_VOICE_TALK, R.id.imageViewVoiceTalkError, R.id.imageViewVoiceTalkReadCheck, "VOICETALK_MESSAGE"}};
        for (Object[] kind : kinds) {
            Message message = message((Message.MessageType) kind[0], "retry", media(image, 100, 80), "room");
            message.setTimeout(5000L);
            // A rejected message is expected to show the error mark and hide the read mark, as the
            // next two asserts check.
            message.setReject(true);
            View row = add(message);
            assertEquals(View.VISIBLE, row.findViewById((int) kind[1]).getVisibility());
            assertEquals(View.GONE, row.findViewById((int) kind[2]).getVisibility());
            row.findViewById((int) kind[1]).performClick();
            // The tap marks the message as writing at once, but the send finishes later, so the
            // test waits for isSent before looking again.
            assertTrue(message.isWriting());
            until(message::isSent);
            // The last row is rendered again into the old view, as a list reuses a row, to see the
            // state after the send.
            row = rows().getView(rows().getCount() - 1, row, null);
            assertEquals(View.GONE, row.findViewById((int) kind[1]).getVisibility());
            assertEquals(R.drawable.readCheckSent, mark(row.findViewById((int) kind[2])));
            // Exactly one push is expected per resend; joining the token and the type string
            // checks the addressee and the kind in one assert.
            var pushes = backend.takePushes();
            assertEquals(1, pushes.size());
            assertEquals(partner.token + kind[3], pushes.get(0).token + pushes.get(0).data.get("type"));
        }
        // With no partner, the retry only says so and the error mark stays.
        ChatUser.clear();
        Message message = message(ME_TEXT, "lost", null, null);
        message.setReject(true);
        add(message).findViewById(R.id.imageViewError).performClick();
        // The no-partner text is looked for in the latest dialog, and a fresh render of the last
        // row must still show the error mark.
        idle(100);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.no_partner_message)));
        assertEquals(View.VISIBLE, row(rows().getCount() - 1).findViewById(R.id.imageViewError).getVisibility());
    }

    @Test
    public void longPressOnATextRowCopiesTheTextThroughTheMenu() {
        // Both sides' text views are long-pressed; the copy menu each opens is taken as the latest
        // dialog.
        for (Object[] each : new Object[][]{{OTHER_TEXT, R.id.textViewMessageOther}, {ME_TEXT, R.id.textViewMessageMe}}) {
            add(message((Message.MessageType) each[0], "text " + each[0], null, null)).findViewById((int) each[1]).performLongClick();
            idle(100);
            View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // The menu window is measured and laid out at 1000×1000 before its "Copy" label is
            // searched, and the click goes to the label's parent rather than to the label itself.
            decor.measure(0, 0);
            decor.layout(0, 0, 1000, 1000);
            ((View) shown(decor, "Copy").getParent()).performClick();
            var clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
            // The clipboard must hold the exact message text, and the toast must prefix it with
            // "Copied: ".
            assertEquals("text " + each[0], clip.getItemAt(0).getText().toString());
            assertEquals("Copied: text " + each[0], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappingAnAudioRowPlaysItsAudioInThePlayerSheet() {
        List<MediaPlayer> players = new ArrayList<>();
        // Every created MediaPlayer is recorded, so the last one in the list is the player the
        // sheet started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Object[][] rows = {{OTHER_AUDIO, R.id.textViewAudioMessageOther}, {ME_AUDIO, R.id.textViewAudioMessageMe}};
        for (Object[] each : rows) {
            var audio = media("file:///x/" + each[0], 0, 0);
            var source = DataSource.toDataSource(activity, audio.getUri());
            // The shadow player needs media info registered for a source before it can play it;
            // here 3000 ms of audio with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
            add(message((Message.MessageType) each[0], null, audio, null)).findViewById((int) each[1]).performClick();
            idle(100);
            assertTrue(sheet("AudioPlayerDialog") instanceof AudioPlayerDialog);
            ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
            assertEquals(source, player.getDataSource());
            // STARTED shows the sheet begins playback straight away on the tap.
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }

    @Test
    public void tappingATalkRowAsksThePermissionsAndOpensTheCallSheetForItsRoom() {
        // Both permissions are granted beforehand, so the tap can go on to the call sheet.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        Object[][] rows = {{OTHER_FACE_TALK, R.id.textViewFaceTalkOther}, {OTHER_VOICE_TALK, R.id.textViewVoiceTalkOther},
                {ME_FACE_TALK, R.id.textViewFaceTalkMe}, {ME_VOICE_TALK, R.id.textViewVoiceTalkMe}};
        for (Object[] each : rows) {
            // Each message's room name is built from its type, so the extra on the started call
            // can be traced to the row that was tapped.
            add(message((Message.MessageType) each[0], null, null, "room-" + each[0])).findViewById((int) each[1]).performClick();
            idle(100);
            boolean face = each[0].toString().endsWith("FACE_TALK");
            Fragment sheet = sheet(face ? "twilioFacetalkDescriptionDialog" : "twilioVoicetalkDescriptionDialog");
            assertEquals(face ? FaceTalkFragment.class : VoiceTalkFragment.class, sheet.getClass());
            sheet.requireView().findViewById(R.id.btn_start).performClick();
            Intent[] call = new Intent[1];
            // The call screen starts later, so the test polls for the next started activity,
            // keeping the intent in a one-element array because a lambda cannot assign a local.
            until(() -> (call[0] = shadowOf(activity).getNextStartedActivity()) != null);
            assertEquals("room-" + each[0], call[0].getStringExtra("twilio.room.name"));
        }
    }

    @Test
    public void reportIconsTheDisconnectLinkAndTheUnknownRowOpenTheirTargets() throws Exception {
        Object[][] rows = {{OTHER_IMAGE, R.id.imageViewReportOtherImage},
                {OTHER_IMAGE_TIME_OUT, R.id.imageViewReportOtherImageTimeout}, {OTHER_VIDEO, R.id.imageViewReportOtherVideo}};
        for (Object[] each : rows) {
            Message message = message((Message.MessageType) each[0], null, media("file:///x.png", 100, 80), null);
            message.setTimeout(3000L);
            add(message).findViewById((int) each[1]).performClick();
            idle(100);
            // Each report sheet must target the partner id that openChat read from the CONNECT
            // push.
            assertEquals(Long.valueOf(partnerId), ((ReportDialogFragment) sheet("reportDialog")).getTargetId());
        }

        // The partner leaves through the backend and its pushes are delivered to this device; the
        // disconnect row is then expected second from the end, with one more row after it.
        partner.call("POST", "chat/disconnect", null);
        deliverPushes(MY_TOKEN);
        row(rows().getCount() - 2).findViewById(R.id.textViewDisconnect).performClick();
        idle(500);
        View mail = sheet("SendMailDialog").requireView();
        ((EditText) mail.findViewById(R.id.editTextMail)).setText("see you");
        mail.findViewById(R.id.buttonSend).performClick();
        idle(500);
        // The sent mail must reach the backend with its content, as the partner's mail list shows.
        assertTrue(partner.call("GET", "mail", null).contains("\"content\":\"see you\""));

        add(message(UNKNOWN, null, null, null)).findViewById(R.id.layoutRootMessageUnknown).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The unknown row is expected to open the store page for the app's own package.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        shadowOf(activity.getApplication()).checkActivities(true); // no store app: the tap must not crash
        // With activity checking on, a start with no matching activity throws; this second tap
        // must still complete.
        row(rows().getCount() - 1).findViewById(R.id.layoutRootMessageUnknown).performClick();
    }

    @Test
    public void partnerImagesAndVideoThumbnailsAreBlurred() throws Exception {
        Object[][] rows = {{OTHER_IMAGE, R.id.imageViewMessageOther}, {OTHER_VIDEO, R.id.imageViewVideoMessageOther}};
        for (Object[] each : rows) {
            ImageView view = add(message((Message.MessageType) each[0], null, media(png(each[0] + ".png", 100, 80), 100, 80), null))
                    .findViewById((int) each[1]);
            // Image loading finishes later, so the test waits until a bitmap is set on the view.
            until(() -> view.getDrawable() instanceof BitmapDrawable);
            // BlurTransformation(25, 5) samples the picture, fitted to the view, down by five.
            var bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            // Integer division: a view 250 wide is expected to hold a 50-pixel-wide bitmap.
            assertEquals(view.getLayoutParams().width / 5, bitmap.getWidth());
            assertEquals(view.getLayoutParams().height / 5, bitmap.getHeight());
        }
    }

    /** The sheet added last under the tag. */
    private Fragment sheet(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Also requires the mark to be visible; returns the drawable resource the mark was created
     * from, for comparison with R.drawable ids.
     */
    private static int mark(ImageView view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
