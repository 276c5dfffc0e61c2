package audiorecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;

import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.widget.MediaTestBase;

/** The voice clip job: permission check, record, stop, play, done, then the ME_AUDIO upload. */
public class AudioRecordDialogTest extends MediaTestBase {

    @Test
    public void aRecordedClipIsPlayedBackAndSentAsAudio() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openChat();
        FragmentManager fragments = ((AppCompatActivity) a).getSupportFragmentManager();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordAudioButton);
        assertNotNull(fragments.findFragmentByTag("permissionRequestDialog"));
        assertNull(fragments.findFragmentByTag("AudioRecordDialog"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.recordAudioButton);
        View sheet = ((AudioRecordDialog) fragments.findFragmentByTag("AudioRecordDialog")).requireView();
        TextView status = sheet.findViewById(R.id.status_text);
        View done = sheet.findViewById(R.id.done_button);
        assertEquals(a.getString(R.string.record_hint), status.getText().toString());
        sheet.findViewById(R.id.record_button).performClick();
        assertFalse(done.isEnabled());
        idle(1100);
        assertEquals("00:01", status.getText().toString());
        sheet.findViewById(R.id.record_button).performClick();
        assertTrue(done.isEnabled());
        sheet.findViewById(R.id.record_button).performClick();
        assertEquals("00:00", status.getText().toString());
        sheet.findViewById(R.id.record_button).performClick();
        done.performClick();
        idle(100);

        Message sent = last();
        assertEquals(MessageType.ME_AUDIO, sent.getType());
        assertNotNull(delivered(sent, "AUDIO_MESSAGE").get("url"));
        assertNull(fragments.findFragmentByTag("AudioRecordDialog"));
    }
}
