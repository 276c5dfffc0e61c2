/*
 * Connects a chat screen to the server. User actions such as text, cropped images, videos, audio
 * recordings, call invitations and reports become Message objects, and each one is added to the
 * view through ChatCallbacks before MessageSender transmits it. Push messages come back in through
 * onFcmReceived and update the same view. A session starts with verifyDevice, which may run a
 * device attestation and then opens the gender dialog, and that dialog's choice calls connect. A
 * later CONNECT push switches the view to chatting and may send an auto-greeting. Shared state
 * lives in ChatUser (token, room and session ids), in Prefs flags, and in timeoutImage, which
 * links sendImage or sendTimeoutImage to the crop result that arrives later.
 */
package app.chat

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import audiorecord.AudioRecordDialog
import base.BaseActivity
import bus.EventBus
import com.canhub.cropper.CropImage
import com.canhub.cropper.CropImageView
import app.common.ChatUser
import app.core.AppContext
import event.ExitEvent
import event.RoomAllowedEvent
import event.RoomChangedEvent as RoomListRefreshEvent
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.Gender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.chatting.http.ConnectForm
import kr.pelvara.common.chatting.http.DisconnectForm
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.NoticeFcmDto
import kr.pelvara.common.fcm.dto.TypingFcmDto
import kr.pelvara.common.ranchatuser.RanchatUserDto
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.safety.AttestKeyDto
import kr.pelvara.common.safety.AttestVerifyRequest
import model.ChatEntity
import chat.send.MessageSender
import app.base.BaseDialogFragment
import app.data.GreetingRepository
import app.ui.GenderSelectFragment
import app.ui.ReportDialogFragment
import app.util.ApiProvider
import app.util.CacheFiles
import app.util.Prefs
import app.util.isPlayServicesAvailable
import util.subscribeQuietly
import util.subscribeResult
import util.subscribeWithRetry
import java.security.SecureRandom
import java.util.Date

/**
 * Keeps no message list of its own: every visible change goes through chatView and every network
 * call through ApiProvider or MessageSender, with activity passed to the subscribe helpers.
 */
class ChatPresenter {
    /**
     * activity and chatView always refer to the same object, so the host must be both a
     * BaseActivity and a ChatCallbacks.
     */
    private val activity: BaseActivity
    private val chatView: ChatCallbacks
    /**
     * Records which picker started the crop. The crop result comes back later, and
     * sendImageMessage reads this as the default for isTimeout.
     */
    private var timeoutImage = false

    /**
     * Both constructors make the same assignment and differ only in the screen type they accept,
     * ChattingActivity or RoomActivity.
     */
    constructor(activity: kr.pelvara.common.ChattingActivity) {
        this.activity = activity
        this.chatView = activity
    }

    constructor(activity: kr.pelvara.common.room.RoomActivity) {
        this.activity = activity
        this.chatView = activity
    }

    /**
     * Adds the video message to the view at once, then hands it to MessageSender. In this class it
     * is called only from the confirm button in sendAttachment, which has already checked size and
     * connection.
     */
    private fun sendVideoMessage(
        entity: ChatEntity,
        dialog: DialogInterface,
        which: Int,
    ) {
        val message = Message(
            text = null,
            type = MessageType.ME_VIDEO,
            media = entity,
            time = Date(),
        )
        chatView.onMessage(message)
        MessageSender.sendVideo(activity, message, chatView.getNotifyDataSetChanged(), chatView.getNotifyDataSetChanged())
    }

    /**
     * The crop result goes to the activity, not here, so timeoutImage must be set before this runs
     * for sendImageMessage's default to match the picker that was used.
     */
    private fun cropImage(uri: Uri) {
        CropImage.activity(uri)
            .setGuidelines(CropImageView.Guidelines.ON)
            .setActivityTitle(AppContext.getString(StringIds.cropTitle))
            .setInitialCropWindowPaddingRatio(0f)
            .start(activity)
    }

    /**
     * Sends the two genders as enum names. The first callback moves the view to WAITING options
     * and the second sets DISCONNECT.
     */
    @Suppress("CheckResult")
    private fun connect(gender: Gender, preferGender: Gender) {
        val f = ConnectForm(gender.name, preferGender.name)
        ApiProvider
            .apiService
            .connect(f)
            .subscribeWithRetry(activity, {
                chatView.openOptions(ChattingActivity.ChatState.WAITING)
            }) {
                chatView.openOptions(ChattingActivity.ChatState.DISCONNECT)
            }
    }

    /**
     * A connect request happens only after the user picks in this dialog; the pick dismisses it
     * first, then calls connect.
     */
    private fun showGenderDialog() {
        val fragment = GenderSelectFragment().apply {
            setOnGenderSelected { gender: Gender, preferGender: Gender, dialog: BaseDialogFragment ->
                dialog.dismiss()
                connect(gender, preferGender)
            }
        }
        activity.supportFragmentManager.beginTransaction().add(fragment, "GenderSelectDialog").commit()
    }

    /**
     * A null, empty or whitespace-only token all count as not connected and show the not-connected
     * alert.
     */
    private fun checkConnected(): Boolean {
        return if (ChatUser.token.isNullOrBlank()) {
            AlertDialog.Builder(activity)
                .setTitle(AppContext.getString(StringIds.notConnectedTitle))
                .setMessage(AppContext.getString(StringIds.notConnectedMessage))
                .setPositiveButton(AppContext.getString(StringIds.confirm), null)
                .show()
            false
        } else {
            true
        }
    }

    /**
     * Fetches an attestation key and starts verifyAttest as a side effect only when the user has
     * neither completeAuth nor needAuth. Otherwise it returns an empty Observable, so the flatMap
     * in verifyDevice emits nothing further.
     */
    private fun checkAuth(user: RanchatUserDto): io.reactivex.rxjava3.core.ObservableSource<*> {
        return if (!user.completeAuth && !user.needAuth) {
            ApiProvider.apiService.getAttestKey().doOnNext {
                verifyAttest(it)
            }
        } else {
            io.reactivex.rxjava3.core.Observable.empty<Any>()
        }
    }

    private fun verifyAttest(dto: AttestKeyDto) {
        // A fresh 16-byte random nonce is made per attempt; sendAttestVerify reports the same
        // bytes alongside the result.
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
        com.google.android.gms.safetynet.SafetyNet.getClient(activity)
            .attest(nonce, dto.key)
            .addOnSuccessListener { result ->
                sendAttestVerify(nonce, result)
            }
            .addOnFailureListener { e ->
                onAttestFailed(e)
            }
    }

    /**
     * The nonce is Base64-encoded with NO_WRAP, so it travels as a single-line string next to the
     * JWS; the response is handled quietly.
     */
    private fun sendAttestVerify(nonce: ByteArray, result: com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse) {
        val jws = result.jwsResult
        val nonceStr = android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP)
        val req = AttestVerifyRequest(nonceStr, jws)
        ApiProvider.apiService.verifyAttestation(req)
            .subscribeQuietly(activity)
    }

    /**
     * Resets the flag that verifyDevice set before attestation ran, so the next verifyDevice call
     * tries attestation again.
     */
    private fun onAttestFailed(e: Exception) {
        Prefs.putBoolean("attest.verified", false)
    }

    /**
     * When isTimeout is true, the image is sent as ME_IMAGE_TIME_OUT with a 10000 ms (10 s)
     * timeout.
     */
    fun sendImageMessage(entity: ChatEntity, isTimeout: Boolean = timeoutImage) {
        // Runs directly, or only after the confirm dialog's send button, so for entities needing
        // confirmation the size and connection checks happen after the user confirms.
        fun sendAction() {
            if (entity.requiresConfirmation) {
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; with fileSize null, a content
                // 6,000,000 characters long is rejected with a toast.
                val size = entity.fileSize ?: entity.content.length.toLong()
                if (size > 1024 * 1024 * 5) {
                    Toast.makeText(activity, StringIds.imageTooLarge, Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // checkConnected shows its own alert when it fails, so this returns silently.
            if (!checkConnected()) return

            val message = Message(
                text = null,
                type = if (isTimeout) MessageType.ME_IMAGE_TIME_OUT else MessageType.ME_IMAGE,
                media = entity,
                time = Date(),
            )
            // The timeout is set on the message after construction, before it reaches the view and
            // the sender.
            if (isTimeout) {
                message.timeout = 10000L
            }
            chatView.onMessage(message)
            MessageSender.sendImage(activity, message, isTimeout, chatView.getNotifyDataSetChanged(), chatView.getNotifyDataSetChanged())
        }

        // Cancel closes the dialog and sends nothing.
        if (entity.requiresConfirmation) {
            AlertDialog.Builder(activity)
                .setTitle(StringIds.imageConfirmTitle)
                .setMessage(StringIds.imageConfirmMessage)
                .setNegativeButton(StringIds.cancel, null)
                .setPositiveButton(StringIds.send) { dialog: DialogInterface, which: Int ->
                    ::sendAction.let { sendRunnable -> sendRunnable() }
                }
                .show()
        } else {
            sendAction()
        }
    }

    fun sendText(message: String) {
        // Blank input is ignored. With no token nothing happens and no alert is shown, unlike
        // checkConnected.
        if (!message.isBlank()) {
            if (!ChatUser.token.isNullOrBlank()) {
                // Length is measured after trimming: 2,000 characters pass, 2,001 show a toast and
                // leave the input as it is.
                if (message.trim().length > 2000) {
                    Toast.makeText(activity, StringIds.messageTooLong, Toast.LENGTH_SHORT).show()
                    return
                }
                val chatMessage = Message(
                    text = message.trim(),
                    type = MessageType.ME_TEXT,
                    time = Date(),
                )
                // The trimmed text is what gets shown and sent, for example "  hi " becomes "hi".
                // The input is cleared only on this path.
                chatView.onMessage(chatMessage)
                chatView.clearInput()
                MessageSender.sendText(
                    activity,
                    chatMessage,
                    null, null, chatView.getNotifyDataSetChanged(),
                    chatView.getNotifyDataSetChanged(),
                )
                chatView.scrollToBottom()
            }
        }
    }
    fun sendAttachment(entity: ChatEntity) {
        // The limit is 30 * 1024 * 1024 = 31,457,280 bytes, using fileSize or, when it is null,
        // the content length. The size is checked before the connection, and the confirm dialog
        // appears only when both pass.
        val size = entity.fileSize ?: entity.content.length.toLong()
        if (size > 1024 * 1024 * 30) {
            Toast.makeText(activity, StringIds.videoTooLarge, Toast.LENGTH_SHORT).show()
            return
        }
        if (checkConnected()) {
            AlertDialog.Builder(activity)
                .setTitle(StringIds.videoConfirmTitle)
                .setMessage(StringIds.videoConfirmMessage)
                .setNegativeButton(StringIds.cancel, null)
                .setPositiveButton(StringIds.send) { dialog: DialogInterface, which: Int ->
                    sendVideoMessage(entity, dialog, which)
                }
                .show()
        }
    }

    /**
     * Posts a voice-call message carrying the room name the caller gives. As with every sender
     * here, the message is added to the view before MessageSender sends it.
     */
    fun sendVoiceTalk(twilioRoomName: String) {
        val message = Message(
            type = MessageType.ME_VOICE_TALK,
            time = Date(),
            twilioRoomName = twilioRoomName,
        )
        chatView.onMessage(message)
        MessageSender.sendVoice(activity, message, chatView.getNotifyDataSetChanged(), chatView.getNotifyDataSetChanged())
    }

    fun recordAudio() {
        // The connection check runs when the recording finishes, inside the dialog's callback, not
        // when the dialog opens. The file's absolute path becomes the media Uri.
        val dialog = AudioRecordDialog { file ->
            if (!checkConnected()) return@AudioRecordDialog
            val message = Message(
                type = MessageType.ME_AUDIO,
                media = ChatEntity(uri = Uri.parse(file.absolutePath)),
                time = Date(),
            )
            chatView.onMessage(message)
            MessageSender.sendAudio(activity, message, chatView.getNotifyDataSetChanged(), chatView.getNotifyDataSetChanged())
        }
        activity.supportFragmentManager.beginTransaction().add(dialog, "AudioRecordDialog").commit()
    }

    fun sendImage(imageUri: Uri) {
        // sendTimeoutImage does the same with the flag set to true.
        timeoutImage = false
        cropImage(imageUri)
    }

    fun sendTimeoutImage(imageUri: Uri) {
        timeoutImage = true
        cropImage(imageUri)
    }

    /**
     * Returns before any request when the pref is off or no greetings are stored, and sends
     * through sendText, so that method's token and length rules apply.
     */
    @Suppress("CheckResult")
    /**
     * With auto greetings on, a premium user greets the new partner with one of the greetings,
     * picked at random. Premium is checked against a fresh getMyInfo, as the Settings row does.
     */
    private fun sendAutoGreeting() {
        val greetings = GreetingRepository.instance.greetings
        if (!Prefs.getBoolean("auto.greeting.message", false) || greetings.isEmpty()) return
        ApiProvider.apiService.myInfo.subscribeResult(activity, { dto ->
            if (dto.premium) sendText(greetings.random().message)
        })
    }

    fun disconnect(onComplete: () -> Unit) {
        chatView.hideTyping()
        // The form takes the token and roomId before ChatUser.clear() runs, so the request still
        // names the room being left. The view switches to DISCONNECT at once, without waiting for
        // onComplete.
        val f = DisconnectForm(ChatUser.token, ChatUser.roomId)
        ApiProvider.apiService.disconnect(f).subscribeQuietly(activity, onComplete)
        chatView.openOptions(ChattingActivity.ChatState.DISCONNECT)
        ChatUser.clear()
    }

    /**
     * Same as disconnect, except the view's options are left unchanged.
     */
    fun disconnectSilently(onComplete: () -> Unit) {
        chatView.hideTyping()
        val f = DisconnectForm(ChatUser.token, ChatUser.roomId)
        ApiProvider.apiService.disconnect(f).subscribeQuietly(activity, onComplete)
        ChatUser.clear()
    }

    /**
     * Branches on the action string compared with FcmType names. fcmDto is cast to the concrete
     * DTO for CONNECT, TYPING and NOTICE, so the extra must match the action.
     */
    fun onFcmReceived(action: String, intent: Intent) {
        Log.i("message received", "type: $action")

        val fcmDto = intent.getSerializableExtra("fcmDto") as AbstractFcmDto
        val type = action

        // The connect message and notice are added before the view switches to CHATTING and is
        // told about the connection, and the greeting is attempted last.
        if (type == FcmType.CONNECT.name) {
            chatView.hideLoading()
            chatView.onMessage(fcmDto.chatMessage)
            (fcmDto as ConnectFcmDto).let {
                chatView.onMessage(it.noticeMessage)
            }
            chatView.openOptions(ChattingActivity.ChatState.CHATTING)

            chatView.onChatStarted()
            chatView.onConnect(fcmDto as ConnectFcmDto)
            sendAutoGreeting()

            // Vibrates for 10 ms unless the ringer is silent or do.not.vibration is set. API 26
            // and up uses VibrationEffect; older versions use vibrate(long).
            val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val vibrat =
                !Prefs.getBoolean("do.not.vibration", false)
            if (am.ringerMode != AudioManager.RINGER_MODE_SILENT && vibrat) {
                val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(10, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    v.vibrate(10)
                }
            }

        } else if (type == FcmType.DISCONNECT.name) {
            // This return also skips markMessagesRead and leaveRoom below.
            if (ChatUser.token.isNullOrBlank()) return
            ChatUser.sessionId = null
            ChatUser.roomId = null
            chatView.hideTyping()
            val leaveMessage =
                Message(type = MessageType.DISCONNECT)
            // Placed just before the received message so it sorts first
            leaveMessage.createdAt = Date(fcmDto.chatMessage.createdAt!!.time - 1)
            chatView.onMessage(leaveMessage)
            chatView.onMessage(fcmDto.chatMessage)
            chatView.openOptions(ChattingActivity.ChatState.DISCONNECT)
            chatView.refresh()
            // The partner has left, so a call with them ends too.
            EventBus.getInstance().post(ExitEvent())

        } else if (type == FcmType.MESSAGE.name
            || type == FcmType.IMAGE_MESSAGE.name
            || type == FcmType.IMAGE_TIMEOUT_MESSAGE.name
            || type == FcmType.VIDEO_MESSAGE.name
            || type == FcmType.AUDIO_MESSAGE.name
            || type == FcmType.FACETALK_MESSAGE.name
            || type == FcmType.VOICETALK_MESSAGE.name
        ) {
            // Messages for a room this screen is not a member of are dropped, and the typing
            // indicator stays.
            if (chatView.isMember(fcmDto.roomId)) {
                chatView.hideTyping()
                chatView.onMessage(fcmDto.chatMessage)
            }

        } else if (type == FcmType.TYPING.name) {
            if (chatView.isMember(fcmDto.roomId)) {
                chatView.showTyping((fcmDto as TypingFcmDto).message)
            }

        } else if (type == FcmType.NOTICE.name) {
            // Notices tied to a room the screen belongs to return here, which also skips the
            // common steps below. Other notices are shown only when their countryCode equals the
            // one getCountry returns.
            if (fcmDto.roomId != null && chatView.isMember(fcmDto.roomId)) return

            ApiProvider.apiService.getCountry().subscribeResult(activity, { country ->
                if ((fcmDto as NoticeFcmDto).countryCode != country.countryCode) return@subscribeResult
                chatView.onMessage(fcmDto.chatMessage)
            })

        } else if (type == FcmType.ROOM_ALLOW.name) {
            // The room list is refreshed after the allowed event for the same room is posted.
            EventBus.getInstance().post(RoomAllowedEvent(fcmDto.roomId))
            EventBus.getInstance().post(RoomListRefreshEvent())

        } else if (type == "UNKNOWN") {
            // An action named UNKNOWN adds a placeholder message stamped with the current time.
            chatView.hideTyping()
            val unknownMessage = Message(
                type = MessageType.UNKNOWN,
                time = Date(),
            )
            chatView.onMessage(unknownMessage)
        }

        // Runs for every action that did not return early, including actions that matched no
        // branch.
        if (chatView.isMember(fcmDto.roomId)) {
            chatView.markMessagesRead()
        }
        // find returns null for actions not named in FcmType, so those never call leaveRoom.
        FcmType.values().find { type == it.name }?.let {
            if (it.isTalkType()) {
                MessageSender.leaveRoom(activity)
            }
        }
    }

    @Suppress("CheckResult")
    fun verifyDevice() {
        // Loading is hidden first, so it ends even when no fcm.token exists. In that case the
        // method stops and no gender dialog appears.
        chatView.hideLoading()
        if (!Prefs.contains("fcm.token")) return

        val verified = Prefs.getBoolean("attest.verified", false)
        // Attestation is attempted only with Play services available and the flag still false. The
        // flag is written true before the request subscribes, and onAttestFailed sets it back.
        // Caches are cleared and the gender dialog shown whether or not attestation ran.
        if (activity.isPlayServicesAvailable() && !verified) {
            val authCheck = ApiProvider
                .apiService
                .getMyInfo()
                .flatMap { checkAuth(it) }
            Prefs.putBoolean("attest.verified", true)
            authCheck.subscribeResult(activity)
        }
        CacheFiles.clearAll()
        showGenderDialog()
    }

    fun report() {
        // When ChatUser.userId is null, no report dialog is shown.
        ChatUser.userId?.toLong()?.let {
            val f = ReportDialogFragment().apply {
                setTargetId(it)
            }
            activity.supportFragmentManager.beginTransaction().add(f, "reportDialog").commit()
        }
    }

    /**
     * Same flow as sendVoiceTalk, using ME_FACE_TALK and MessageSender.sendFaceTalk.
     */
    fun sendFaceTalk(twilioRoomName: String) {
        val message = Message(
            type = MessageType.ME_FACE_TALK,
            time = Date(),
            twilioRoomName = twilioRoomName,
        )
        chatView.onMessage(message)
        MessageSender.sendFaceTalk(activity, message, chatView.getNotifyDataSetChanged(), chatView.getNotifyDataSetChanged())
    }
}
