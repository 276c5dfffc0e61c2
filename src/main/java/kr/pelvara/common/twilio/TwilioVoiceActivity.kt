/*
 * Runs a voice call over Twilio Video. onCreate reads the token and room name from the intent,
 * switches audio to in-call mode on the earpiece, plays a looping ringtone and connects with the
 * local microphone track. The room listener attaches a participant listener to remote
 * participants, and a subscribed remote audio track hides the status text and releases the
 * ringtone player. The activity finishes when a participant leaves, when a finish event arrives on
 * the bus, or when a back press is confirmed. onDestroy releases the track, disconnects and
 * restores the saved audio routing, while the proximity sensor shows view t6 only while the
 * activity is resumed.
 */
package kr.pelvara.common.twilio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import base.BaseActivity
import app.video.ui.ParticipantListenerAdapter
import app.video.ui.RoomListenerAdapter
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import de.hdodenhof.circleimageview.CircleImageView
import app.chat.R
import java.io.IOException
import app.common.ChatUser
import bus.EventBus as RxBus
import event.ExitEvent as CallFinishEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * @desc 트윌리오 음성통화 엑티비티
 */
class TwilioVoiceActivity : BaseActivity(), SensorEventListener {

    /**
     * Read from the intent in onCreate; connectToRoom asserts it with !!, so the extra must be
     * supplied or the connect throws.
     */
    private var accessToken: String? = null
    /**
     * Asserted non-null in onCreate, so a missing room name extra throws there before anything is
     * set up.
     */
    private lateinit var roomName: String

    private var room: Room? = null
    private var localAudioTrack: LocalAudioTrack? = null

    /**
     * One player per activity; once stopRingtone releases it, it cannot play again, so the
     * ringtone sounds at most once per call.
     */
    private val player = MediaPlayer()

    // The audio routing from before the call, given back in onDestroy.
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_twilio_voice)

        // Keeps the screen on for the whole call.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        hideSystemUi()

        accessToken = intent.getStringExtra(EXTRA_ACCESS_TOKEN)
        roomName = intent.getStringExtra(EXTRA_ROOM_NAME)!!

        findViewById<TextView>(R.id.userNameText).text = ChatUser.nickname

        // Saves the current mode and speakerphone state before changing them, so onDestroy can put
        // them back; the call starts on the earpiece.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_CALL


        // Created enabled and before connectToRoom, which publishes it through the connect
        // options.
        localAudioTrack = LocalAudioTrack.create(this, true)

        // Keeps looping until hideStatus or onDestroy releases the player.
        startRingtone()

        showStatusText(R.string.connecting)

        connectToRoom()

        // Bound to the lifecycle, so the subscription ends with the activity; any finish event
        // closes the call on the main thread.
        RxBus.getInstance().toObservable(CallFinishEvent::class.java)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe { finish() }


        findViewById<CircleImageView>(R.id.t1).setOnClickListener {
            // Flips the mic, then picks the icon from the new state: a muted track that is tapped
            // becomes enabled and shows ic_mic_off.
            localAudioTrack!!.enable(!localAudioTrack!!.isEnabled)

            findViewById<CircleImageView>(R.id.t1).setImageResource(if (localAudioTrack!!.isEnabled) R.drawable.ic_mic_off else R.drawable.ic_mic_on)
        }

        findViewById<CircleImageView>(R.id.t4).setOnClickListener {
            // Flips the speaker and sets MODE_IN_CALL again after the change.
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
            audioManager.mode = AudioManager.MODE_IN_CALL

            findViewById<CircleImageView>(R.id.t4).setImageResource(if (audioManager.isSpeakerphoneOn) R.drawable.ic_on else R.drawable.ic_off)
        }

        findViewById<CircleImageView>(R.id.t5).setOnClickListener {
            // Goes through the confirm dialog in onBackPressed rather than finishing directly.
            onBackPressed()
        }

        // Setting a listener makes t6 clickable, so taps on it are consumed while the proximity
        // sensor keeps it visible.
        findViewById<View>(R.id.t6).setOnClickListener {  }
    }

    private fun connectToRoom() {
        val connectOptions = ConnectOptions.Builder(accessToken!!)
                .roomName(roomName)
                .audioTracks(listOf(localAudioTrack))
                .build()

        // Returns at once; connection, participant and reconnect events arrive later through
        // roomListener.
        room = Video.connect(this, connectOptions, roomListener)
    }

    private fun startRingtone() {
        // Closed right after prepareAsync, once setDataSource has been given the descriptor.
        val ringtoneAssetFileDescriptor = resources.openRawResourceFd(R.raw.twilio_ringtone)
        player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
        // prepareAsync does not block, so looping and playback start only in this callback once
        // preparing ends.
        player.setOnPreparedListener { mp ->
            mp.isLooping = true
            mp.start()
        }
        try {
            player.setDataSource(ringtoneAssetFileDescriptor.fileDescriptor,
                    ringtoneAssetFileDescriptor.startOffset,
                    ringtoneAssetFileDescriptor.length)
            player.prepareAsync()
            ringtoneAssetFileDescriptor.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun stopRingtone() {
        try {
            // After hideStatus has released the player, a later call from onDestroy makes
            // isPlaying throw; the catch absorbs that. A player not playing yet is released too,
            // so a prepare still running never starts it.
            if (player.isPlaying) {
                player.stop()
            }
            player.release()
        } catch (ignored: Exception) {
        }
    }

    /**
     * Releases the track, leaves the room and stops the ringtone before restoring the audio mode
     * and speakerphone state saved in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (localAudioTrack != null) {
            localAudioTrack!!.release()
        }
        if (room != null) {
            room!!.disconnect()
        }
        stopRingtone()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = previousAudioMode
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
    }

    private val roomListener = object : RoomListenerAdapter() {
        override fun onConnected(room: Room) {

            // Only the first participant already in the room gets the listener here; those who
            // join later get it in onParticipantConnected.
            if (room.remoteParticipants != null && room.remoteParticipants.isNotEmpty()) {
                room.remoteParticipants[0].setListener(audioTrackListener)
            }
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            remoteParticipant.setListener(audioTrackListener)
        }

        // Any participant leaving ends the call for this side too.
        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            Toast.makeText(this@TwilioVoiceActivity, getString(R.string.disconnected), Toast.LENGTH_SHORT).show()
            finish()
        }

        // Shows the status text again, but the ringtone stays stopped if hideStatus has already
        // released the player.
        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            showStatusText(R.string.reconnecting)
        }

        override fun onReconnected(room: Room) {
            hideStatus()

        }
    }

    private val audioTrackListener = object : ParticipantListenerAdapter() {
        // The first subscribed remote audio track counts as answered: status hidden and ringtone
        // released.
        override fun onAudioTrackSubscribed(remoteParticipant: RemoteParticipant, remoteAudioTrackPublication: RemoteAudioTrackPublication, remoteAudioTrack: RemoteAudioTrack) {
            hideStatus()
        }
    }

    private fun showStatusText(statusText: Int) {
        findViewById<TextView>(R.id.statusText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.statusText).setText(statusText)
    }

    private fun hideStatus() {
        findViewById<TextView>(R.id.statusText).visibility = View.INVISIBLE

        // Releases the player; later calls to stopRingtone fall into its catch.
        stopRingtone()
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_PROXIMITY) {

            // Treats a reading of exactly 0 as near and shows t6; any other distance, such as 5,
            // hides it.
            if (event.values[0] == 0f) {
                findViewById<View>(R.id.t6).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.t6).visibility = View.GONE
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Unregisters here and registers in onResume, so proximity events only arrive while the
     * activity is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.registerListener(
            this,
            sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
            SensorManager.SENSOR_DELAY_UI
        )
    }

    private fun hideSystemUi() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        val decorView: View = getWindow().getDecorView()
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Hide the nav bar
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    /**
     * Reapplied on each focus change because the immersive flags can be cleared once the system
     * bars are shown.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUi()
    }

    /**
     * The positive button calls the superclass back handling, which finishes the activity and runs
     * onDestroy's cleanup; the negative button only dismisses the dialog.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this).setTitle(R.string.dialog_title_1).setMessage(R.string.del_call_log).setPositiveButton(R.string.b10) { _, _ ->
            super@TwilioVoiceActivity.onBackPressed()
        }.setNegativeButton(R.string.b9, null).show()
    }

    companion object {

        /**
         * Callers must put the token and room name under these exact keys, since onCreate reads
         * them back by key.
         */
        private const val EXTRA_ACCESS_TOKEN = "twilio.access.token"
        private const val EXTRA_ROOM_NAME = "twilio.room.name"
    }
}
