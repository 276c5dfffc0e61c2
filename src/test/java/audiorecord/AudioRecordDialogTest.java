/*
 * Drives the audio record sheet in a chat through Robolectric's media shadows. It covers the
 * microphone permission gate, recording and re-recording, and sending the clip. It also checks
 * that the recorder is released when stopping fails, and what rotation does to the record sheet
 * and the player sheet. Recorder behaviour is replaced only in the test that needs a failing stop,
 * and the media info provider gives each clip a duration so players can prepare.
 */
package audiorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import kr.pelvara.common.R;
import kr.pelvara.common.chatting.Message.MessageType;
import kr.pelvara.common.widget.MediaTestBase;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

public class AudioRecordDialogTest extends MediaTestBase {

    @Test
    public void aClipIsRecordedPlayedBackAndSentAsAudioOnceTheMicrophoneIsAllowed() throws IOException {
        // `MediaInfo(3000, 0)` gives each clip a 3000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        openChat();
        FragmentManager fragments = ((AppCompatActivity) a).getSupportFragmentManager();
        // The permission is denied first, so the first tap must show the permission dialog rather
        // than the sheet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        tap(R.id.recordAudioButton);
        assertNotNull(fragments.findFragmentByTag("permissionRequestDialog"));
        assertNull(fragments.findFragmentByTag("AudioRecordDialog"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        tap(R.id.recordAudioButton);
        View sheet = fragments.findFragmentByTag("AudioRecordDialog").requireView();
        View record = sheet.findViewById(R.id.record_button), done = sheet.findViewById(R.id.done_button);
        TextView status = sheet.findViewById(R.id.status_text);
        assertEquals(a.getString(R.string.record_hint), status.getText().toString());
        record.performClick();
        // Slightly more than one second passes, so the timer reads 00:01.
        idle(1100);
        assertEquals("00:01", status.getText().toString());
        assertFalse(done.isEnabled());
        record.performClick();
        assertTrue(done.isEnabled());
        // A third tap resets the timer to 00:00 for a new take, and the fourth tap ends that take
        // before done sends it.
        record.performClick();
        assertEquals("00:00", status.getText().toString());
        record.performClick();
        done.performClick();
        idle(100);

        // Sending adds the user's own audio row, the backend passes on an AUDIO_MESSAGE push with
        // a url, and the sheet closes.
        assertEquals(MessageType.ME_AUDIO, last().getType());
        assertNotNull(delivered(last(), "AUDIO_MESSAGE").get("url"));
        assertNull(fragments.findFragmentByTag("AudioRecordDialog"));
    }

    @Test
    @Config(shadows = AudioRecordDialogTest.RecorderWithNoAudio.class)
    public void stoppingBeforeAnyAudioStillReleasesTheRecorder() throws IOException {
        openChat();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        tap(R.id.recordAudioButton);
        View record = ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("AudioRecordDialog")
                .requireView().findViewById(R.id.record_button);
        // The counter is static, so it is reset before counting.
        RecorderWithNoAudio.released = 0;
        record.performClick();
        record.performClick();
        // The first tap starts recording and the second stops it. `stop()` throws, yet `release()`
        // still runs exactly once.
        assertEquals(1, RecorderWithNoAudio.released);
    }

    @Test
    public void anOpenRecordSheetClosesWhenTheRoomIsRotated() throws IOException {
        openRoom();
        tap(R.id.recordAudioButton);
        // Adding the landscape qualifier and applying the configuration change recreates the
        // activity, and the record sheet must not come back.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        idle(100);
        assertNull(((AppCompatActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("AudioRecordDialog"));
    }

    /** A recorder stopped before it captured anything: stop() throws, as on a device. */
    @Implements(MediaRecorder.class)
    public static class RecorderWithNoAudio extends ShadowMediaRecorder {
        /**
         * The number of `release()` calls on the recorder since the last reset.
         */
        static int released;

        @Implementation
        protected void stop() {
            throw new RuntimeException("stop failed");
        }

        @Implementation
        protected void release() {
            released++;
        }
    }

    @Test
    public void thePlayerSheetPlaysItsClipAgainWhenTheRoomIsRotated() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every player created is collected, so the newest one can be checked after the activity
        // is recreated.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openRoom();
        tap(R.id.recordAudioButton);
        View sheet = ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag("AudioRecordDialog").requireView();
        sheet.findViewById(R.id.record_button).performClick();
        sheet.findViewById(R.id.record_button).performClick();
        sheet.findViewById(R.id.done_button).performClick();
        ListView list = a.findViewById(R.id.messages);
        // Tapping the user's own audio row opens the player sheet for that clip.
        list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.textViewAudioMessageMe).performClick();
        idle(100);
        // The data source is built from the sent message's media URI, the clip the player should
        // load.
        DataSource clip = DataSource.toDataSource(a, last().getMedia().getUri());

        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        idle(100);
        // A different activity instance shows that rotation recreated the screen.
        assertNotSame(a, screen.get());
        assertNotNull(((AppCompatActivity) screen.get()).getSupportFragmentManager().findFragmentByTag("AudioPlayerDialog"));
        // The newest player, created after the rotation, was given the same clip.
        assertEquals(clip, shadowOf(players.get(players.size() - 1)).getDataSource());
    }
}
