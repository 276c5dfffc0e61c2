package app.chat.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.common.ChatUser;
import app.ui.ReportDialogFragment;
import app.video.ui.FaceTalkFragment;
import app.video.ui.VoiceTalkFragment;
import audiorecord.GenderSelectDialog;
import backend.BackendServer;
import de.hdodenhof.circleimageview.CircleImageView;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import mail.SendMailDialog;
import model.ChatEntity;

public class MessageRowsTest extends RowTestBase {
    /** Every type with its sub-layout and its time view (0: none). */
    private static final Object[][] ROWS = {
            {MessageType.ME_TEXT, R.id.layoutMeText, R.id.textViewSentAt},
            {MessageType.ME_IMAGE, R.id.layoutRootMeImage, R.id.textViewImageSentAt},
            {MessageType.ME_IMAGE_TIME_OUT, R.id.layoutRootMeTimeOutImage, R.id.textViewImageTimeoutSentAt},
            {MessageType.ME_VIDEO, R.id.layoutRootMeVideo, R.id.textViewVideoSentAt},
            {MessageType.ME_AUDIO, R.id.layoutMeAudio, R.id.textViewAudioSentAt},
            {MessageType.ME_FACE_TALK, R.id.layoutMeFaceTalk, R.id.textViewFaceTalkSentAt},
            {MessageType.ME_VOICE_TALK, R.id.layoutMeVoiceTalk, R.id.textViewVoiceTalkSentAt},
            {MessageType.OTHER_TEXT, R.id.layoutOtherText, R.id.textViewOtherTextReceivedAt},
            {MessageType.OTHER_IMAGE, R.id.layoutOtherImage, R.id.textViewOtherImageReceivedAt},
            {MessageType.OTHER_IMAGE_TIME_OUT, R.id.layoutOtherImageTimeout, R.id.textViewOtherImageTimeoutReceivedAt},
            {MessageType.OTHER_VIDEO, R.id.layoutOtherVideo, R.id.textViewOtherVideoReceivedAt},
            {MessageType.OTHER_AUDIO, R.id.layoutOtherAudio, R.id.textViewOtherAudioReceivedAt},
            {MessageType.OTHER_FACE_TALK, R.id.layoutOtherFaceTalk, R.id.textViewOtherTextReceivedAt},
            {MessageType.OTHER_VOICE_TALK, R.id.layoutOtherVoiceTalk, R.id.textViewOtherTextReceivedAt},
            {MessageType.SYSTEM, R.id.layoutRootMessageSystem, 0},
            {MessageType.DISCONNECT, R.id.layoutDisconnect, 0},
            {MessageType.UNKNOWN, R.id.layoutRootMessageUnknown, R.id.textViewUnknownReceivedAt},
    };

    @Test
    public void everyTypeRendersItsOwnRowWithTimeAndThePartnerHeaderOnceARun() {
        for (Object[] spec : ROWS) {
            MessageType type = (MessageType) spec[0];
            Message message = message(type, "text " + type, media("file:///x/" + type + ".gif", 100, 50), "room");
            message.setTimeout(5000L);
            View row = add(message);
            View layout = row.findViewById((int) spec[1]);
            ViewGroup parts = (ViewGroup) layout.getParent();
            for (int i = 0; i < parts.getChildCount(); i++) {
                assertEquals(type.name(), parts.getChildAt(i) == layout, parts.getChildAt(i).getVisibility() == View.VISIBLE);
            }
            if ((int) spec[2] != 0) {
                assertEquals(type.name(), new SimpleDateFormat("a hh:mm").format(message.getSentAt()),
                        ((TextView) layout.findViewById((int) spec[2])).getText().toString());
            }
            // The partner's name and avatar show on the first of a run of partner messages only.
            TextView name = row.findViewById(R.id.textViewStrangerName);
            CircleImageView avatar = row.findViewById(R.id.imageViewProfile);
            boolean first = type == MessageType.OTHER_TEXT;
            assertEquals(type.name(), first ? View.VISIBLE : View.GONE, name.getVisibility());
            assertEquals(type.name(), first ? View.VISIBLE : type.getOtherMessage() ? View.INVISIBLE : View.GONE,
                    avatar.getVisibility());
            if (first) {
                assertNotNull(ChatUser.getNickname());
                assertEquals(ChatUser.getNickname(), name.getText().toString());
                assertEquals(activity.getColor(R.color.profileBorderFemale), avatar.getBorderColor());
            }
        }
        assertEquals("text ME_TEXT", text(R.id.textViewMessageMe));
        assertEquals("text OTHER_TEXT", text(R.id.textViewMessageOther));
        assertEquals("text SYSTEM", text(R.id.textViewMessageSystem));
        assertEquals(ChatUser.getNickname() + " has left. Send them a mail", text(R.id.textViewDisconnect));
        assertEquals("Disappears 5 seconds after opening", text(R.id.textViewMeTimeoutImageDescription));
        assertEquals("Disappears 5 seconds after opening", text(R.id.textViewTimeoutImageDescription));
        assertEquals(View.VISIBLE, rowOf(MessageType.ME_IMAGE).findViewById(R.id.textViewGifMark).getVisibility());
        assertEquals(View.VISIBLE, rowOf(MessageType.OTHER_IMAGE).findViewById(R.id.textViewOtherImageGifMark).getVisibility());
    }

    @Test
    public void marksShowReadOverDeliveredOverSentAndTheErrorHidesThem() {
        Message read = message(MessageType.ME_TEXT, "a", null, null);
        read.markRead(true);
        read.setDelivered(true);
        Message delivered = message(MessageType.ME_TEXT, "b", null, null);
        delivered.setDelivered(true);
        delivered.setSent(new java.util.Date());
        Message sent = message(MessageType.ME_TEXT, "c", null, null);
        sent.setSent(new java.util.Date());
        Message failed = message(MessageType.ME_TEXT, "d", null, null);
        failed.setError(true);

        assertEquals(R.drawable.readCheckRead, mark(add(read)));
        assertEquals(R.drawable.readCheckDelivered, mark(add(delivered)));
        assertEquals(R.drawable.readCheckSent, mark(add(sent)));
        View row = add(failed);
        assertEquals(View.GONE, row.findViewById(R.id.imageViewReadCheck).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewError).getVisibility());
        assertEquals(View.GONE, add(sent).findViewById(R.id.imageViewError).getVisibility());
    }

    @Test
    public void retryFromTheErrorMarkResendsEveryKindAndTheRowUpdates() throws IOException {
        File image = new File(activity.getCacheDir(), "retry.png");
        Files.write(image.toPath(), png(100, 80));
        File clip = new File(activity.getCacheDir(), "retry.mp4");
        Files.write(clip.toPath(), new byte[]{1, 2, 3});
        Object[][] kinds = {
                {MessageType.ME_TEXT, R.id.layoutMeText, R.id.imageViewError, R.id.imageViewReadCheck, "MESSAGE"},
                {MessageType.ME_IMAGE, R.id.layoutRootMeImage, R.id.imageViewImageError, R.id.imageViewImageReadCheck, "IMAGE_MESSAGE"},
                {MessageType.ME_IMAGE_TIME_OUT, R.id.layoutRootMeTimeOutImage, R.id.imageViewImageTimeoutError, R.id.imageViewImageTimeoutReadCheck, "IMAGE_TIMEOUT_MESSAGE"},
                {MessageType.ME_VIDEO, R.id.layoutRootMeVideo, R.id.imageViewVideoError, R.id.imageViewVideoReadCheck, "VIDEO_MESSAGE"},
                {MessageType.ME_AUDIO, R.id.layoutMeAudio, R.id.imageViewAudioError, R.id.imageViewAudioReadCheck, "AUDIO_MESSAGE"},
                {MessageType.ME_FACE_TALK, R.id.layoutMeFaceTalk, R.id.imageViewFaceTalkError, R.id.imageViewFaceTalkReadCheck, "FACETALK_MESSAGE"},
                {MessageType.ME_VOICE_TALK, R.id.layoutMeVoiceTalk, R.id.imageViewVoiceTalkError, R.id.imageViewVoiceTalkReadCheck, "VOICETALK_MESSAGE"},
        };
        for (Object[] kind : kinds) {
            MessageType type = (MessageType) kind[0];
            File file = type == MessageType.ME_IMAGE || type == MessageType.ME_IMAGE_TIME_OUT ? image : clip;
            ChatEntity media = new ChatEntity(null, Uri.fromFile(file), null, null, null, null, null, null,
                    null, null, 100, 80, false);
            Message message = message(type, "retry", media, "room-" + type);
            message.setTimeout(5000L);
            message.setError(true);
            View row = add(message);
            View layout = row.findViewById((int) kind[1]);
            assertEquals(View.GONE, layout.findViewById((int) kind[3]).getVisibility());

            layout.findViewById((int) kind[2]).performClick();
            assertTrue(message.isSending());
            until(message::isSent);
            row = list().getAdapter().getView(list().getAdapter().getCount() - 1, row, list());
            layout = row.findViewById((int) kind[1]);
            assertEquals(type.name(), View.GONE, layout.findViewById((int) kind[2]).getVisibility());
            assertEquals(type.name(), R.drawable.readCheckSent, mark((ImageView) layout.findViewById((int) kind[3])));
            List<String> pushes = new ArrayList<>();
            for (BackendServer.Push push : backend.takePushes()) {
                if (push.token.equals(partner.token)) pushes.add(push.data.get("type"));
            }
            assertEquals(List.of(kind[4]), pushes);
        }
    }

    @Test
    public void retryWithoutAPartnerKeepsTheErrorMark() {
        ChatUser.clear();
        Message message = message(MessageType.ME_TEXT, "lost", null, null);
        message.setError(true);
        View row = add(message);
        row.findViewById(R.id.imageViewError).performClick();
        idle(100);
        assertTrue(message.isError());
        assertFalse(message.isSending());
        assertEquals(activity.getString(R.string.no_partner_message), dialogMessage());
        row = list().getAdapter().getView(list().getAdapter().getCount() - 1, row, list());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewError).getVisibility());
    }

    @Test
    public void longPressOnATextRowCopiesItThroughTheMenu() throws IOException {
        partner.call("POST", "chat/message", "{\"to\":\"" + MY_TOKEN + "\",\"content\":\"from her\"}");
        deliverPushes(MY_TOKEN);
        View theirs = row(list().getAdapter().getCount() - 1);
        View mine = add(message(MessageType.ME_TEXT, "from me", null, null));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        Object[][] rows = {{mine, R.id.textViewMessageMe, "from me"}, {theirs, R.id.textViewMessageOther, "from her"}};
        for (Object[] each : rows) {
            ((View) each[0]).findViewById((int) each[1]).performLongClick();
            idle(100);
            RecyclerView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RecyclerView.class);
            items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            items.layout(0, 0, 1080, 1920);
            assertEquals(1, items.getChildCount());
            assertEquals("Copy", ((TextView) items.getChildAt(0).findViewById(R.id.title)).getText().toString());
            items.getChildAt(0).performClick();
            idle(100);
            assertEquals(each[2], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("Copied: " + each[2], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void tappingAnAudioRowPlaysItsAudioInThePlayerSheet() throws IOException {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        View theirs = partnerSends("chat/audio", "audio", new byte[]{1, 2, 3});
        Uri theirUri = last().getMedia().getUri();
        Uri myUri = Uri.fromFile(new File(activity.getCacheDir(), "mine.m4a"));
        View mine = add(message(MessageType.ME_AUDIO, null, new ChatEntity(null, myUri, null, null, null, null,
                null, null, ChatEntity.Type.AUDIO, null, null, null, false), null));
        Object[][] rows = {{theirs, R.id.textViewAudioMessageOther, theirUri}, {mine, R.id.textViewAudioMessageMe, myUri}};
        for (Object[] each : rows) {
            DataSource source = DataSource.toDataSource(activity, (Uri) each[2]);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000, 0));
            ((View) each[0]).findViewById((int) each[1]).performClick();
            idle(200);
            Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("GenderSelectDialog");
            assertTrue(sheet instanceof GenderSelectDialog);
            ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
            assertEquals(source, player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            activity.getSupportFragmentManager().beginTransaction().remove(sheet).commitNow();
        }
        assertEquals(2, players.size());
    }

    @Test
    public void tappingATalkRowAsksThePermissionsAndOpensTheCallSheetForItsRoom() throws IOException {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        partner.call("POST", "chat/face-talk", "{\"token\":\"" + MY_TOKEN + "\",\"content\":\"room-face\"}");
        deliverPushes(MY_TOKEN);
        View theirFace = row(list().getAdapter().getCount() - 1);
        partner.call("POST", "chat/voice-talk", "{\"token\":\"" + MY_TOKEN + "\",\"content\":\"room-voice\"}");
        deliverPushes(MY_TOKEN);
        View theirVoice = row(list().getAdapter().getCount() - 1);
        View myFace = add(message(MessageType.ME_FACE_TALK, null, null, "room-my-face"));
        View myVoice = add(message(MessageType.ME_VOICE_TALK, null, null, "room-my-voice"));
        Object[][] rows = {
                {theirFace, R.id.textViewFaceTalkOther, "twilioFacetalkDescriptionDialog", FaceTalkFragment.class, "room-face"},
                {theirVoice, R.id.textViewVoiceTalkOther, "twilioVoicetalkDescriptionDialog", VoiceTalkFragment.class, "room-voice"},
                {myFace, R.id.textViewFaceTalkMe, "twilioFacetalkDescriptionDialog", FaceTalkFragment.class, "room-my-face"},
                {myVoice, R.id.textViewVoiceTalkMe, "twilioVoicetalkDescriptionDialog", VoiceTalkFragment.class, "room-my-voice"},
        };
        for (Object[] each : rows) {
            ((View) each[0]).findViewById((int) each[1]).performClick();
            idle(200);
            Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag((String) each[2]);
            assertEquals(each[3], sheet.getClass());
            sheet.requireView().findViewById(R.id.btn_start).performClick();
            idle(300);
            assertEquals(each[4], shadowOf(activity).getNextStartedActivity().getStringExtra("twilio.room.name"));
            if (sheet.isAdded()) activity.getSupportFragmentManager().beginTransaction().remove(sheet).commitNow();
        }

        // Without the microphone, only a toast asks for it.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        myVoice.findViewById(R.id.textViewVoiceTalkMe).performClick();
        idle(100);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle(100);
        assertEquals(activity.getString(R.string.record_audio_permission_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("twilioVoicetalkDescriptionDialog"));
    }

    @Test
    public void reportIconsTheDisconnectLinkAndTheUnknownRowOpenTheirTargets() throws IOException {
        Object[][] rows = {
                {MessageType.OTHER_IMAGE, R.id.imageViewReportOtherImage},
                {MessageType.OTHER_IMAGE_TIME_OUT, R.id.imageViewReportOtherImageTimeout},
                {MessageType.OTHER_VIDEO, R.id.imageViewReportOtherVideo},
        };
        for (Object[] each : rows) {
            Message message = message((MessageType) each[0], null, media("file:///x.png", 100, 80), null);
            message.setTimeout(3000L);
            add(message).findViewById((int) each[1]).performClick();
            idle(100);
            ReportDialogFragment sheet = (ReportDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reportDialog");
            assertEquals(Long.valueOf(partnerId), sheet.getTargetId());
            activity.getSupportFragmentManager().beginTransaction().remove(sheet).commitNow();
        }

        partner.call("POST", "chat/disconnect", null);
        deliverPushes(MY_TOKEN);
        View disconnect = row(list().getAdapter().getCount() - 2);
        disconnect.findViewById(R.id.textViewDisconnect).performClick();
        idle(500);
        SendMailDialog mail = (SendMailDialog) activity.getSupportFragmentManager().findFragmentByTag("SendMailDialog");
        ((EditText) mail.requireView().findViewById(R.id.editTextMail)).setText("see you");
        mail.requireView().findViewById(R.id.buttonSend).performClick();
        idle(500);
        assertTrue(partner.call("GET", "mail", null).contains("\"content\":\"see you\""));

        add(message(MessageType.UNKNOWN, null, null, null)).findViewById(R.id.layoutRootMessageUnknown).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void partnerImagesAndVideoThumbnailsAreBlurred() throws IOException {
        View image = partnerSends("chat/image", "image", png(100, 80), "width", "100", "height", "80");
        View video = partnerSends("chat/video", "video", new byte[]{1, 2, 3}, "thumbImage", png(100, 80),
                "width", "100", "height", "80");
        for (ImageView view : new ImageView[]{image.findViewById(R.id.imageViewMessageOther),
                video.findViewById(R.id.imageViewVideoMessageOther)}) {
            until(() -> view.getDrawable() instanceof BitmapDrawable);
            // BlurTransformation(25, 5) samples the picture, fitted to the 180dp wide view, down by five.
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(view.getLayoutParams().width / 5, bitmap.getWidth());
            assertEquals(view.getLayoutParams().height / 5, bitmap.getHeight());
        }
    }

    private String text(int id) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            TextView view = row(i).findViewById(id);
            if (view.getText().length() > 0) {
                return view.getText().toString();
            }
        }
        return null;
    }

    private View rowOf(MessageType type) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((Message) list().getAdapter().getItem(i)).getType() == type) return row(i);
        }
        return null;
    }

    private static int mark(View row) {
        return mark((ImageView) row.findViewById(R.id.imageViewReadCheck));
    }

    private static int mark(ImageView view) {
        assertEquals(View.VISIBLE, view.getVisibility());
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
