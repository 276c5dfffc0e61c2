/*
 * Runs a one-on-one Twilio Video call whose access token, room name and starting audio and video
 * switches come in as intent extras. onCreate builds the screen, starts a looping ringtone, routes
 * audio to the speakerphone in call mode, creates the local microphone and front camera tracks
 * shown in the main view, and then connects. The room listener gives the participant listener to
 * the first remote participant present at connect and to each one who joins later. The first
 * subscribed remote video stops the ringtone and is drawn in the picture-in-picture view. A
 * participant leaving, or an ExitEvent on the bus, finishes the activity, and onDestroy releases
 * the tracks, disconnects and restores the earlier audio routing.
 */
package kr.pelvara.common.twilio

import android.content.Context
import android.content.DialogInterface
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.chat.DrawableRes
import app.chat.IdRes
import app.chat.R
import app.chat.LayoutRes
import app.chat.StringIds
import app.video.ui.ParticipantListenerAdapter
import app.video.ui.RoomListenerAdapter
import base.BaseActivity
import bus.EventBus
import com.twilio.video.Camera2Capturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoView
import de.hdodenhof.circleimageview.CircleImageView
import event.ExitEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import kr.pelvara.common.widget.OutlineTextView
import tvi.webrtc.Camera2Enumerator
import app.common.ChatUser

class TwilioVideoActivity : BaseActivity() {

    /**
     * Read from the intent and not checked here; connectToRoom asserts it with !!, so a missing
     * extra throws at connect time.
     */
    private var accessToken: String? = null
    /**
     * Null until connectToRoom runs, which is why onDestroy disconnects with a safe call.
     */
    private var room: Room? = null
    /**
     * The local tracks are created in onCreate and released with !! in onDestroy, so both must
     * exist by then.
     */
    private var localAudioTrack: LocalAudioTrack? = null
    private var localVideoTrack: LocalVideoTrack? = null
    private var cameraCapturer: Camera2Capturer? = null
    /**
     * When false, the next tap sets both weights to 0.5; when true, it sets them back to 1.0.
     */
    private var isLocalViewEnlarged = false
    /**
     * Start from the intent extras (default true), flip on each button tap, and pick the icons in
     * the update methods.
     */
    private var isVideoEnabled = false
    private var isAudioEnabled = false
    private lateinit var roomName: String
    /**
     * Must be set before findFrontCameraName or findBackCameraName is called, which is why it is
     * assigned right after setContentView.
     */
    private lateinit var camera2Enumerator: Camera2Enumerator
    /**
     * A single player for the whole activity: startRingtone prepares it once, and after stopPlayer
     * releases it, it cannot be used again.
     */
    private val mediaPlayer = MediaPlayer()
    // The audio routing from before the call, given back in onDestroy.
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    /**
     * Stop runs only while the player is playing, and release always, so a prepare still running
     * never starts it; any exception, such as isPlaying after release, is ignored so callers carry
     * on.
     */
    private fun stopPlayer() {
        try{
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
        }catch (e:Exception){}
    }

    /**
     * Only the positive button calls super.onBackPressed; cancel just closes the dialog. The exit
     * button also goes through here.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
                .setTitle(StringIds.exit_title)
                .setMessage(StringIds.exit_message)
                .setPositiveButton(StringIds.exit,{dialogInterface: DialogInterface, i: Int -> super.onBackPressed() })
                .setNegativeButton(StringIds.cancel, null)
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come first, because every findViewById below reads this layout.
        setContentView(LayoutRes.activity_twilio_video)
        camera2Enumerator = Camera2Enumerator(this)

        // Screenshots are blocked unless the market scheme is onestore
        if (! getString(StringIds.market_scheme).contains("onestore")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideSystemUi()
        findViewById<OutlineTextView>(IdRes.room_name).text = ChatUser.nickname
        // The ringtone runs from here until onConnectionEstablished or onDestroy calls stopPlayer.
        startRingtone()
       accessToken = intent.getStringExtra(TWILIO_ACCESS_TOKEN_KEY)
       // The !! makes a missing room name throw during onCreate.
       roomName = intent.getStringExtra(TWILIO_ROOM_NAME_KEY)!!
        isVideoEnabled = intent.getBooleanExtra(TWILIO_VIDEO_ENABLED_KEY, true)
        isAudioEnabled = intent.getBooleanExtra(TWILIO_AUDIO_ENABLED_KEY, true)

        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Saved before the two overrides below so that onDestroy can restore them.
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.isSpeakerphoneOn = true
        audioManager.mode = AudioManager.MODE_IN_CALL
        // Each track is created on or off according to the extra, and both are published in
        // connectToRoom either way.
        localAudioTrack = LocalAudioTrack.create(this, isAudioEnabled)
        cameraCapturer = Camera2Capturer(this, findFrontCameraName())
        localVideoTrack = LocalVideoTrack.create(this, isVideoEnabled, cameraCapturer!!)
        localVideoTrack!!.addSink(findViewById<VideoView>(IdRes.video))
        // The capturer starts on the front camera, so the preview starts mirrored, matching the
        // check made after a flip.
        findViewById<VideoView>(IdRes.video).setMirror(true)
        updateCameraButton()
        updateVideoButton()
        updateAudioButton()

        // Stays visible until a remote video is subscribed or a reconnect completes.
        showMessage(StringIds.connecting)
        connectToRoom()
        // Any ExitEvent posted on the bus finishes the activity on the main thread. The
        // subscription is composed with bindToLifecycle from the base class.
        EventBus.getInstance().toObservable(ExitEvent::class.java)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe({
                finish()
        })
        findViewById<ImageView>(IdRes.video_change_their_view).setOnClickListener({
            val localVideoParams = findViewById<VideoView>(IdRes.video).layoutParams as LinearLayout.LayoutParams
            val pipVideoParams = findViewById<LinearLayout>(IdRes.video_pip_layout).layoutParams as LinearLayout.LayoutParams

            // Example: on the first tap the flag is false, so both weights become 0.5 and the flag
            // turns true; the next tap sets both to 1.0.
            localVideoParams.weight = if(isLocalViewEnlarged) 1.0f else 0.5f
            pipVideoParams.weight = if(isLocalViewEnlarged) 1.0f else 0.5f

            findViewById<VideoView>(IdRes.video).layoutParams = localVideoParams
            findViewById<LinearLayout>(IdRes.video_pip_layout).layoutParams = pipVideoParams
            isLocalViewEnlarged = ! isLocalViewEnlarged
        })

        // Each touch event received toggles the bottom buttons. Returning false leaves the event
        // to the layout's own handling.
        findViewById<RelativeLayout>(IdRes.video_main).setOnTouchListener({ v: View, event: MotionEvent ->
            val buttonsVisible = findViewById<LinearLayout>(IdRes.bottom_buttons).visibility == View.VISIBLE
            findViewById<LinearLayout>(IdRes.bottom_buttons).visibility =   if(buttonsVisible) View.GONE else View.VISIBLE
            false
        })
        findViewById<CircleImageView>(IdRes.button_flip_camera).setOnClickListener({

           val oldCameraId = cameraCapturer!!.cameraId
            // If the capturer is on the back camera it moves to the front one; from any other id
            // it moves to the back one.
            val newCameraId = if(oldCameraId == findBackCameraName()) findFrontCameraName() else findBackCameraName()
            cameraCapturer!!.switchCamera(newCameraId)

            // Only the front camera view is mirrored.
            findViewById<VideoView>(IdRes.video).setMirror(cameraCapturer!!.cameraId == findFrontCameraName())

            updateCameraButton() })
        findViewById<CircleImageView>(IdRes.button_toggle_video).setOnClickListener({
            isVideoEnabled = ! isVideoEnabled
            // Enabling or disabling keeps the track published; only its content is switched on or
            // off.
            localVideoTrack!!.enable(isVideoEnabled)
            updateVideoButton()
        })
        findViewById<CircleImageView>(IdRes.button_toggle_mic).setOnClickListener({
            isAudioEnabled = ! isAudioEnabled
            localAudioTrack!!.enable(isAudioEnabled)
            updateAudioButton()
        })
        findViewById<CircleImageView>(IdRes.exit_chatroom).setOnClickListener({ this.onBackPressed() })
    }


    /**
     * first throws NoSuchElementException when no camera faces that way.
     */
    private fun findBackCameraName() = camera2Enumerator.deviceNames.first { camera2Enumerator.isBackFacing(it) }
    private fun findFrontCameraName() = camera2Enumerator.deviceNames.first { camera2Enumerator.isFrontFacing(it) }

    /**
     * Sticky immersive mode hides the navigation bar; onWindowFocusChanged applies it again when
     * focus returns.
     */
    private fun hideSystemUi() {
        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        decorView.systemUiVisibility = uiOptions
    }

    /**
     * The local tracks are released and the room disconnected before the earlier audio mode and
     * speakerphone state are put back.
     */
    override fun onDestroy() {
        super.onDestroy()
        localAudioTrack!!.release()
        localVideoTrack!!.release()
        room?.disconnect()
        stopPlayer()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = previousAudioMode
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
    }

    private fun updateAudioButton() {
        val audioButtonResource = if (isAudioEnabled)
            DrawableRes.ic_mic_on
        else
            DrawableRes.ic_mic_off

        findViewById<CircleImageView>(IdRes.button_toggle_mic).setImageResource(audioButtonResource)
    }


    private fun updateVideoButton() {
        val videoButtonResource = if (isVideoEnabled)
            DrawableRes.ic_video_on
        else
            DrawableRes.ic_video_off
        findViewById<CircleImageView>(IdRes.button_toggle_video).setImageResource(videoButtonResource)
    }

    private fun updateCameraButton() {
        // Compares the capturer's current id with the front camera name, so the icon follows each
        // switchCamera.
        val cameraButtonResource = if (cameraCapturer!!.cameraId == findFrontCameraName())
            DrawableRes.ic_camera_front
        else
            DrawableRes.ic_camera_back
        findViewById<CircleImageView>(IdRes.button_flip_camera).setImageResource(cameraButtonResource)
    }

    /**
     * Runs on the first subscribed remote video and again after each reconnect, so stopPlayer can
     * be called several times. Those repeat calls rely on it ignoring exceptions.
     */
    private fun onConnectionEstablished() {
        findViewById<OutlineTextView>(IdRes.text_message).visibility = View.GONE
        findViewById<OutlineTextView>(IdRes.room_name).visibility = View.GONE
        stopPlayer()
    }

    /**
     * Shows the nickname label together with the message, and onConnectionEstablished hides both.
     */
    private fun showMessage(messageId: Int) {
        findViewById<OutlineTextView>(IdRes.text_message).setText(messageId)
        findViewById<OutlineTextView>(IdRes.room_name).visibility = View.VISIBLE
        findViewById<OutlineTextView>(IdRes.text_message).visibility = View.VISIBLE
    }

    /**
     * Prepares asynchronously; the prepared listener sets looping and starts playback. On an
     * IOException no ringtone plays and the call goes on.
     */
    private fun startRingtone() {

        val audioFd = resources.openRawResourceFd(R.raw.twilio_ringtone)

        // Plays on the voice call stream rather than the ringer stream.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)

        mediaPlayer.setOnPreparedListener({
            mediaPlayer.isLooping = true
            mediaPlayer.start()
        })

        try {
            mediaPlayer.setDataSource(audioFd.fileDescriptor, audioFd.startOffset, audioFd.length)
            mediaPlayer.prepareAsync()
            audioFd.close()
        } catch (ignored: IOException) {
        }

    }

    /**
     * Both local tracks are published from the start, and room events go to roomListener.
     */
    private fun connectToRoom() {
        val connectOptions = ConnectOptions.Builder(accessToken!!)
                .roomName(roomName)
                .audioTracks(listOf(localAudioTrack))
                .videoTracks(listOf(localVideoTrack))
                .build()
        room = Video.connect(this, connectOptions, roomListener)
    }

    /**
     * An object property created with the activity, so it exists before onCreate calls
     * connectToRoom. trackListener is read only inside the callbacks, after both properties are
     * set.
     */
    private val roomListener = object : RoomListenerAdapter() {
        override fun onConnected(room: Room) {
            // With a null or empty list, no listener is attached now; participants who join later
            // get one through onParticipantConnected.
            if (room.remoteParticipants?.isNotEmpty() ?: false)
                room.remoteParticipants[ 0 ].setListener(trackListener)
        }

        override fun onParticipantConnected(room: Room, participant: RemoteParticipant) {
            participant.setListener(trackListener)
        }

        // Any participant leaving shows a toast and ends the call.
        override fun onParticipantDisconnected(room: Room, participant: RemoteParticipant) {
            Toast.makeText(this@TwilioVideoActivity, getString(StringIds.partner_left), Toast.LENGTH_SHORT).show()
            finish()
        }

        override fun onReconnected(room: Room) {
            onConnectionEstablished()
        }

        // Shows the reconnecting text; onReconnected hides it again through
        // onConnectionEstablished.
        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            showMessage(StringIds.reconnecting)
        }
    }

    private val trackListener = object : ParticipantListenerAdapter() {

        override fun onVideoTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                remoteVideoTrack: RemoteVideoTrack) {
            // Hides the status text and stops the ringtone once remote video arrives.
            onConnectionEstablished()
            findViewById<VideoView>(IdRes.video_pip).setMirror(true)
            remoteVideoTrack.addSink(findViewById<VideoView>(IdRes.video_pip)!!)
        }

    }

    /**
     * Intent extra keys that callers use to start this activity.
     */
    companion object {

        const val TWILIO_ACCESS_TOKEN_KEY = "twilio.access.token"
        const val TWILIO_ROOM_NAME_KEY = "twilio.room.name"
        const val TWILIO_VIDEO_ENABLED_KEY = "twilio.video.enabled"
        const val TWILIO_AUDIO_ENABLED_KEY = "twilio.audio.enabled"

    }

    /**
     * Focus changes can bring back the system bars, so the immersive flags are applied again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        hideSystemUi()
    }

}
