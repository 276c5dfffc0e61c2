package app.chat.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.common.ChatUser;
import backend.BackendServer;
import de.hdodenhof.circleimageview.CircleImageView;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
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
}
