/*
 * Robolectric tests for the video and voice call screens built on the Twilio Video classes, whose
 * Room here also offers loseConnection and restoreConnection to simulate a dropped link. Before
 * each test the device gets a back and a front camera, a proximity sensor and media players that
 * report a 3000 ms duration. open starts a screen with token, room and track extras and registers
 * its controller in TalkSheetsTest.opened, which closeAll tears down after each test. partner
 * joins the same room from a second connection and records every participant leaving in
 * partnerHeard, so tests can check the screen's departure was seen exactly once.
 */
package kr.pelvara.common.twilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.twilio.video.Camera2Capturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.video.ui.RoomListenerAdapter;
import app.video.ui.TalkSheetsTest;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;

public class TwilioCallScreensTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gets one "left" entry each time the partner's room sees a participant disconnect.
     */
    private final List<String> partnerHeard = new ArrayList<>();
    /**
     * Kept so sensor events can name this sensor when sent to listeners.
     */
    private Sensor proximity;

    @Before
    public void device() {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        // Camera "0" faces back and "1" faces front; the partner captures from "1".
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT));
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
        // Every media source reports a 3000 ms duration with no preparation delay, so the ringtone
        // can play at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void closeScreens() {
        // Runs after every test, failed ones included, so open screens do not leak into the next
        // test.
        TalkSheetsTest.closeAll();
    }

    private static CameraCharacteristics camera(int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        return c;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen, String room, boolean video, boolean audio) {
        // The access token is derived from the room name, so each room gets a distinct token.
        Intent intent = new Intent(app, screen).putExtra("twilio.access.token", "access-" + room)
                .putExtra("twilio.room.name", room)
                .putExtra("twilio.video.enabled", video).putExtra("twilio.audio.enabled", audio);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        TalkSheetsTest.opened.add(c);
        // Gives the connection and ringtone time to start before the test asserts on them.
        idle(200);
        return c;
    }

    /** The other side of the call: another connection to the same room, publishing its tracks. */
    private Room partner(String room, boolean video) {
        Context c = app;
        // The partner always publishes audio; video is added only when asked, from the front
        // camera.
        ConnectOptions.Builder options = new ConnectOptions.Builder("partner").roomName(room)
                .audioTracks(Collections.singletonList(LocalAudioTrack.create(c, true)));
        if (video) options.videoTracks(Collections.singletonList(LocalVideoTrack.create(c, true, new Camera2Capturer(c, "1"))));
        // Only participant disconnects are recorded; the other callbacks are empty.
        Room r = Video.connect(c, options.build(), new RoomListenerAdapter() {
            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant participant) {
                partnerHeard.add("left");
            }

            public void onConnected(Room room) { }

            public void onParticipantConnected(Room room, RemoteParticipant participant) { }

            public void onReconnecting(Room room, TwilioException e) { }

            public void onReconnected(Room room) { }
        });
        idle(200);
        return r;
    }

    private static int icon(Activity a, int id) {
        // Returns the resource id the drawable was created from, so tests compare icons to
        // R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The first press is cancelled and the screen must stay; the second is confirmed and the
     * screen must finish.
     */
    private static void confirmExit(Activity a, int clickId) {
        a.findViewById(clickId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(a.isFinishing());
        a.findViewById(clickId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(a.isFinishing());
    }

    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Sends only an ACTION_DOWN at 10,10 inside the view, with no matching up event; each one
        // toggles the bottom buttons as asserted.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void videoCallScreen() {
        ActivityController<TwilioVideoActivity> c = open(TwilioVideoActivity.class, "face-v1", true, false);
        TwilioVideoActivity a = c.get();
        // The ringtone player is private, so it is read by reflection to check it rings while
        // waiting.
        MediaPlayer ringtone = ReflectionHelpers.getField(a, "mediaPlayer");
        assertTrue(ringtone.isPlaying());
        TextView status = a.findViewById(R.id.text_message);
        assertEquals(a.getString(R.string.connecting), status.getText().toString());
        // A scale of -1 mirrors the front camera preview; after flipping to the back camera it
        // becomes 1.
        assertEquals(-1f, a.findViewById(R.id.video).getScaleX(), 0f);
        assertEquals(R.drawable.ic_camera_front, icon(a, R.id.button_flip_camera));
        assertEquals(R.drawable.ic_video_on, icon(a, R.id.button_toggle_video));
        // The mic starts off because the audio extra was false.
        assertEquals(R.drawable.ic_mic_off, icon(a, R.id.button_toggle_mic));

        partner("face-v1", true);
        // Once the partner joins, the ringtone is released (END) and the status text hides.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        assertEquals(View.GONE, status.getVisibility());

        a.findViewById(R.id.button_flip_camera).performClick();
        assertEquals(1f, a.findViewById(R.id.video).getScaleX(), 0f);
        assertEquals(R.drawable.ic_camera_back, icon(a, R.id.button_flip_camera));
        a.findViewById(R.id.button_toggle_video).performClick();
        assertEquals(R.drawable.ic_video_off, icon(a, R.id.button_toggle_video));
        a.findViewById(R.id.button_toggle_mic).performClick();
        assertEquals(R.drawable.ic_mic_on, icon(a, R.id.button_toggle_mic));
        LocalAudioTrack mic = ReflectionHelpers.getField(a, "localAudioTrack");
        assertTrue(mic.isEnabled());

        // Two taps on the swap view return the layout to the original, both panes at weight 1.
        a.findViewById(R.id.video_change_their_view).performClick();
        a.findViewById(R.id.video_change_their_view).performClick();
        assertEquals(1f, ((LinearLayout.LayoutParams) a.findViewById(R.id.video).getLayoutParams()).weight, 0f);
        assertEquals(1f, ((LinearLayout.LayoutParams) a.findViewById(R.id.video_pip_layout).getLayoutParams()).weight, 0f);

        touch(a.findViewById(R.id.video_main));
        assertEquals(View.GONE, a.findViewById(R.id.bottom_buttons).getVisibility());
        touch(a.findViewById(R.id.video_main));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_buttons).getVisibility());

        // Dropping the room shows the reconnecting text; restoring hides it again.
        Room.loseConnection("face-v1");
        idle(50);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(a.getString(R.string.reconnecting), status.getText().toString());
        Room.restoreConnection("face-v1");
        idle(50);
        assertEquals(View.GONE, status.getVisibility());

        confirmExit(a, R.id.exit_chatroom);
        c.pause().stop().destroy();
        idle(50);
        // Destroying the screen disables the local mic track, and the partner hears exactly one
        // departure.
        assertFalse(mic.isEnabled());
        assertEquals(Collections.singletonList("left"), partnerHeard);
    }

    @Test
    public void voiceCallScreen() {
        ActivityController<TwilioVoiceActivity> c = open(TwilioVoiceActivity.class, "voice-v1", false, true);
        TwilioVoiceActivity a = c.get();
        // The voice screen's ringtone field has a different name from the video screen's.
        MediaPlayer ringtone = ReflectionHelpers.getField(a, "player");
        assertTrue(ringtone.isPlaying());
        TextView status = a.findViewById(R.id.statusText);
        assertEquals(a.getString(R.string.connecting), status.getText().toString());

        partner("voice-v1", false);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());
        // The voice status becomes INVISIBLE rather than GONE once connected.
        assertEquals(View.INVISIBLE, status.getVisibility());

        LocalAudioTrack mic = ReflectionHelpers.getField(a, "localAudioTrack");
        a.findViewById(R.id.t1).performClick();
        assertFalse(mic.isEnabled());
        assertEquals(R.drawable.ic_mic_on, icon(a, R.id.t1));
        AudioManager audio = a.getSystemService(AudioManager.class);
        a.findViewById(R.id.t4).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_on, icon(a, R.id.t4));

        // The screen registers as a proximity listener; a reading of 0 followed by one of 5
        // toggles the visibility checked below, and teardown must unregister it.
        SensorManager sensors = a.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        assertEquals(View.VISIBLE, a.findViewById(R.id.t6).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{5f}).build());
        assertEquals(View.GONE, a.findViewById(R.id.t6).getVisibility());

        confirmExit(a, R.id.t5);
        c.pause().stop().destroy();
        idle(50);
        // No listener may remain registered for the destroyed activity.
        assertFalse(shadowOf(sensors).hasListener(a));
        assertEquals(Collections.singletonList("left"), partnerHeard);
    }

    @Test
    public void partnerLeavingClosesBothCallScreens() {
        TwilioVideoActivity video = open(TwilioVideoActivity.class, "face-v2", true, true).get();
        // The partner connects and leaves at once; each screen then shows its own toast and
        // finishes.
        partner("face-v2", true).disconnect();
        idle(50);
        assertEquals(video.getString(R.string.partner_left), ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());

        TwilioVoiceActivity voice = open(TwilioVoiceActivity.class, "voice-v2", false, true).get();
        partner("voice-v2", false).disconnect();
        idle(50);
        assertEquals(voice.getString(R.string.disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(voice.isFinishing());
    }

    @Test
    public void chatPartnerDisconnectingEndsTheCalls() throws Exception {
        // A unique partner key keeps this chat apart from other tests' users.
        Partner partner = new Partner("exit-" + System.nanoTime());
        ChattingActivity chat = TalkSheetsTest.chatting(partner);
        TwilioVideoActivity video = open(TwilioVideoActivity.class, "face-v3", true, true).get();
        TwilioVoiceActivity voice = open(TwilioVoiceActivity.class, "voice-v3", false, true).get();
        partner.call("POST", "chat/disconnect", null);
        // Hands pending pushes to the app; the chat disconnect must end both call screens while
        // the chat screen stays open.
        deliverPushes(MY_TOKEN);
        until(() -> video.isFinishing() && voice.isFinishing());
        assertFalse(chat.isFinishing());
    }

    @Test
    public void closingAVoiceCallGivesTheAudioRoutingBack() {
        ActivityController<TwilioVoiceActivity> c = open(TwilioVoiceActivity.class, "voice-v4", false, true);
        AudioManager audio = c.get().getSystemService(AudioManager.class);
        // The voice screen switches audio mode to in-call while open.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // After a click on t4, teardown must still restore normal mode with the speakerphone off.
        c.get().findViewById(R.id.t4).performClick();
        c.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void closingAVideoCallGivesTheAudioRoutingBack() {
        ActivityController<TwilioVideoActivity> c = open(TwilioVideoActivity.class, "face-v4", true, true);
        AudioManager audio = c.get().getSystemService(AudioManager.class);
        // The video screen starts with the speakerphone on; destroying it must return both
        // settings to normal.
        assertTrue(audio.isSpeakerphoneOn());
        c.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }
}
