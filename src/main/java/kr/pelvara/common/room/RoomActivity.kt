/*
 * Shows one chat room with another user and lets the local user send text, images, video and other
 * attachments to them. onCreate reads a RoomDto from the intent, copies the partner's details into
 * the shared ChatUser object and creates a ChatPresenter that reports back through the
 * ChatCallbacks methods here. Incoming FCM broadcasts reach the presenter through a
 * LocalBroadcastManager receiver. The message list pages backwards through ChatHistory 100
 * messages at a time. The input controls stay disabled until the room is allowed, either by the
 * allow button or by a matching RoomAllowedEvent. onDestroy clears ChatUser, and
 * onSaveInstanceState keeps its values so they can be restored after recreation.
 */
package kr.pelvara.common.room

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import base.BaseActivity
import bus.EventBus
import app.chat.ChatCallbacks
import app.chat.ChatPresenter
import chat.R
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.jakewharton.rxbinding4.widget.textChanges
import de.hdodenhof.circleimageview.CircleImageView
import event.RoomChangedEvent
import event.RoomAllowedEvent
import history.ChatHistory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.Gender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import model.ChatEntity as MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.widget.AttachView
import kr.pelvara.common.widget.ReversedPageableListView
import paging.Page
import send.MessageAdapter
import chat.send.MessageSender
import app.common.ChatUser
import ui.DialogPointTransfer
import app.util.ApiProvider
import app.util.CacheFiles
import app.util.DpUtils
import util.ImageUtils
import app.util.Prefs
import app.util.getColorCompat
import app.util.hideKeyboard
import util.subscribeWithProgressDefaults
import util.subscribeWithRetryDefaults
import java.util.concurrent.TimeUnit

/**
 * The presenter is built with this activity as its callback target, so the ChatCallbacks overrides
 * below are how the presenter updates the screen.
 */
class RoomActivity : BaseActivity(), ChatCallbacks {

    private inner class ConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The non-null assertion relies on the receiver being registered only with the action
            // filter built in onCreate.
            val action = intent.action!!
            presenter.onFcmReceived(action, intent)
        }
    }

    // Emits whenever a typing indicator is shown; the indicator is cleared after a quiet period
    private val typingRelay = PublishSubject.create<Any>()

    /**
     * These views live inside typingView, which is inflated in onCreate, so showTyping and
     * hideTyping must not run before onCreate has assigned them.
     */
    private lateinit var typingView: View
    private lateinit var indicatorView: SpinKitView
    private lateinit var typingMessageView: TextView
    private lateinit var typingMessageLayout: View
    private lateinit var typingProgressBar: View
    private lateinit var strangerNameView: TextView
    private lateinit var profileImageView: CircleImageView

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts only reach the presenter
     * while the activity exists.
     */
    private val connectionReceiver = ConnectionReceiver()
    private lateinit var presenter: ChatPresenter
    private lateinit var adapter: MessageAdapter
    /**
     * Read from the "key.room.dto" extra; its allow flag is changed in place when the room becomes
     * allowed, and updateInputState reads it from there.
     */
    private lateinit var roomDto: RoomDto

    /**
     * Returns a deferred loader rather than a page. With a null message it loads the newest 100
     * entries for the room; otherwise it loads the 100 entries before that message's id. A page is
     * flagged last only when it holds fewer than 100, so 37 results give last = true and a third
     * argument of false, while exactly 100 count as not last even if nothing older remains.
     */
    private fun createLoader(
        message: RoomMessage?
    ): () -> Page<RoomMessage> = {
        val messages = message?.let { ChatHistory.loadBefore(roomDto.roomId, it.id, 100) }
            ?: ChatHistory.loadLatest(roomDto.roomId, 100)

        val last = messages.size < 100
        Page(messages, last, !last)
    }

    private fun setupAttachView() {
        // Only shrinking bottoms are recorded as the attach view's minimum screen height. Zero
        // values from a layout that has not finished, and unchanged bottoms, are ignored. For
        // example, going from 1800 to 1100 calls setMinScreenHeight(1100), but growing back from
        // 1100 to 1800 does nothing.
        findViewById<RelativeLayout>(R.id.inputLayout).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom == 0 || oldBottom == 0) return@addOnLayoutChangeListener
            if (bottom == oldBottom) return@addOnLayoutChangeListener

            if (bottom < oldBottom) {
                findViewById<AttachView>(R.id.attachView).setMinScreenHeight(bottom)
            }
        }

        // setPresenter needs the presenter, so setupAttachView has to be called after the
        // presenter is assigned in onCreate.
        findViewById<AttachView>(R.id.attachView).apply {
            setPresenter(this@RoomActivity.presenter)
            setEditText(this@RoomActivity.findViewById(R.id.editTextMessage))
        }
    }

    private fun setupMessageList() {
        // Arguments are the first page loader, a loader for the page older than a given message,
        // and a callback that prepends each older page to the adapter.
        findViewById<ReversedPageableListView<RoomMessage>>(R.id.messages).load(createLoader(null),
            { createLoader(it) },
            { result ->
                val restoredPosition = findViewById<ReversedPageableListView<RoomMessage>>(R.id.messages).firstVisiblePosition + result.size
                val topOffset = findViewById<ReversedPageableListView<RoomMessage>>(R.id.messages).getChildAt(0)?.top ?: 0

                // Older messages are put in display order before being linked to their predecessors
                val messages = result.map { RoomMessageDto.fromEntity(it) }
                    .map { Message.fromDto(it) }
                    .reversed()
                // Each message in the batch points to the one shown just above it. The oldest one
                // gets no predecessor from this batch.
                messages.forEachIndexed { index, it ->
                    if (index != 0) {
                        it.previous = messages[index - 1]
                    }
                }

                // The item that used to be oldest in the adapter now sits directly below the
                // newest message of the batch, so its predecessor is updated before the insert.
                if (adapter.count != 0 && messages.isNotEmpty()) {
                    adapter.getItem(0).previous = messages[messages.size - 1]
                }

                adapter.insertAll(0, messages)
                findViewById<ReversedPageableListView<RoomMessage>>(R.id.messages).setSelectionFromTop(restoredPosition, topOffset - DpUtils.dp(5))
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            // Media picker result: images go as image messages, video, audio and anything else
            // go as attachments.
            0 -> {
                val entity = data!!.getParcelableExtra<MediaEntity>(MediaPickActivity.KEY_ENTITY)!!
                if (entity.isImage) {
                    presenter.sendImageMessage(entity, false)
                } else if (entity.isVideoOrAudio) {
                    presenter.sendAttachment(entity)
                } else {
                    presenter.sendAttachment(entity)
                }
            }
            // This is the crop result. The double non-null assertion throws if the cropper returns
            // no result or no file path. The entity is typed IMAGE and carries the two values
            // measured by ImageUtils.getImageSize.
            203 -> {
                val result = CropImage.getActivityResult(data)
                val imageUri = result?.getUriFilePath(this)!!
                val imageSize = ImageUtils.getImageSize(imageUri)
                presenter.sendImageMessage(MediaEntity(
                    null, Uri.parse(imageUri),
                    null, null, null, null, null, null, MediaEntity.Type.IMAGE, null,
                    imageSize.first, imageSize.second
                ))
            }
            // Sends the shared temporary image file from CacheFiles as a normal image.
            2 -> {
                val uri = Uri.fromFile(CacheFiles.getTempImageFile())
                presenter.sendImage(uri)
            }
            3 -> {
                // Returns without sending anything when no video file is found. Otherwise the file
                // length and the two measured video size values go into the entity.
                val file = CacheFiles.getFirstVideoFile() ?: return
                val videoSize = ImageUtils.getVideoSize(file.path)
                val entity = MediaEntity(null, Uri.fromFile(file),
                    null, null, null, null, null, null, MediaEntity.Type.VIDEO, file.length(), videoSize.first, videoSize.second)
                presenter.sendAttachment(entity)
            }
            4 -> {
                // This reads the same temporary image file as request code 2, but sends it as a
                // timeout image.
                val uri = Uri.fromFile(CacheFiles.getTempImageFile())
                presenter.sendTimeoutImage(uri)
            }
        }
    }

    override fun onBackPressed() {
        // The first back press only closes an open attach panel; the activity finishes only when
        // nothing was open.
        if (findViewById<AttachView>(R.id.attachView).closeIfOpen()) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chatting)
        adapter = MessageAdapter(this)

        // The extra is required; without it the non-null assertion throws and the activity cannot
        // start.
        roomDto = intent.getParcelableExtra("key.room.dto")!!
        // The partner's details are copied into the shared ChatUser object before the presenter is
        // created. isMember compares against ChatUser.roomId, and onDestroy resets all of these
        // fields to null.
        ChatUser.token = roomDto.otherFcmToken
        ChatUser.clientType = roomDto.otherClientType
        ChatUser.userId = roomDto.userId
        ChatUser.nickname = roomDto.nickname
        ChatUser.avatarLink = roomDto.avatarLink
        ChatUser.gender = roomDto.gender.name
        ChatUser.roomId = roomDto.roomId

        title = roomDto.nickname
        presenter = ChatPresenter(this)

        supportActionBar?.let {
            it.elevation = 0f
            it.setDisplayHomeAsUpEnabled(true)
        }

        // Each FCM type is registered by its enum name, plus a literal "UNKNOWN" action, and every
        // match is forwarded to the presenter by ConnectionReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
            IntentFilter().apply {
                addAction(FcmType.MESSAGE.name)
                addAction(FcmType.IMAGE_MESSAGE.name)
                addAction(FcmType.AUDIO_MESSAGE.name)
                addAction(FcmType.VIDEO_MESSAGE.name)
                addAction(FcmType.FACETALK_MESSAGE.name)
                addAction(FcmType.VOICETALK_MESSAGE.name)
                addAction(FcmType.IMAGE_TIMEOUT_MESSAGE.name)
                addAction(FcmType.NOTICE.name)
                addAction(FcmType.TYPING.name)
                addAction(FcmType.READ_MESSAGE.name)
                addAction(FcmType.ROOM_ALLOW.name)
                addAction("UNKNOWN")
            })

        // Inflated without a parent. It is attached as a list footer only on the first showTyping.
        typingView = LayoutInflater.from(this)
            .inflate(R.layout.layout_message_other_typing, null).also {
                indicatorView = it.findViewById(R.id.textViewMessageOtherTyping)
                typingMessageView = it.findViewById(R.id.textViewMessageTypingMessage)
                typingMessageLayout = it.findViewById(R.id.layoutMessageTypingMessage)
                typingProgressBar = it.findViewById(R.id.progressBarTyping)
                strangerNameView = it.findViewById(R.id.textViewStrangerName)
                strangerNameView.text = roomDto.nickname

                profileImageView = it.findViewById(R.id.imageViewProfile)
                // The border and fill colours are pink for a FEMALE partner and blue for any other
                // gender.
                profileImageView.setBorderColor(getColorCompat(
                    if (Gender.FEMALE.name == roomDto.gender.name) R.color.pink_stroke else R.color.blue_stroke)
                )
                profileImageView.setCircleBackgroundColor(getColorCompat(
                    if (Gender.FEMALE.name == roomDto.gender.name) R.color.pink_fill else R.color.blue_fill)
                )
                Glide.with(profileImageView).load(ChatUser.avatarLink).into(profileImageView)
            }

        setupAttachView()

        // Ads load only when the info response has viewAd set. The second ad view is made visible
        // only after its own load succeeds.
        subscribeWithProgressDefaults(
            ApiProvider.api.info(),
            this,
            { info ->
                if (info.viewAd) {
                    findViewById<AdView>(R.id.roomAdView1).loadAd(AdRequest.Builder().build())
                    findViewById<AdView>(R.id.roomAdView2).apply {
                        adListener = object : AdListener() {
                            override fun onAdLoaded() {
                                super.onAdLoaded()
                                runOnUiThread { this@RoomActivity.findViewById<AdView>(R.id.roomAdView2).visibility = View.VISIBLE }
                            }
                        }
                        loadAd(AdRequest.Builder().build())
                    }
                }
            })

        // Only allow events whose id matches this room unlock the input. bindToLifecycle ends the
        // subscription together with the activity.
        EventBus.get().observe<RoomAllowedEvent>(RoomAllowedEvent::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .map { it.id }
            .filter { it == roomDto.roomId }
            .subscribe {
                roomDto.allow = true
                updateInputState()
            }

        // Typing notices need at least two characters that are not all blank, and throttleFirst
        // passes at most one per 2 seconds. For example, edits at 0 s, 0.5 s and 2.1 s send
        // notices at 0 s and 2.1 s.
        findViewById<AppCompatEditText>(R.id.editTextMessage).textChanges()
            .filter { it.length >= 2 }
            .filter { !it.isBlank() }
            .throttleFirst(2000L, TimeUnit.MILLISECONDS)
            .subscribe { MessageSender.sendTyping(this, it.toString()) }

        // Each showTyping call restarts the 3 second timer, so the indicator clears 3 seconds after
        // the last one.
        typingRelay
            .debounce(3000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { hideTyping() }

        // Send-by-enter for soft keyboards: when the preference is on and the text ends with a
        // newline, the whole field, newline included, is sent.
        findViewById<AppCompatEditText>(R.id.editTextMessage).textChanges()
            .filter { it.isNotEmpty() && it.last() == '\n' }
            .filter { Prefs.getBoolean("send.by.enter", false) }
            .subscribe { presenter.sendText(findViewById<AppCompatEditText>(R.id.editTextMessage).text.toString()) }

        // The list's adapter is the same MessageAdapter that onMessage, markMessagesRead and the
        // paging callback all modify.
        findViewById<ReversedPageableListView<RoomMessage>>(R.id.messages).apply {
            setAdapter(this@RoomActivity.adapter)
        }

        // After recreation, the saved values overwrite what was just copied from roomDto into
        // ChatUser.
        savedInstanceState?.let {
            ChatUser.roomId = savedInstanceState.getLong("RoomId")
            ChatUser.userId = savedInstanceState.getLong("UserId")
            ChatUser.gender = savedInstanceState.getString("Gender")
            ChatUser.token = savedInstanceState.getString("Token")
            ChatUser.clientType = savedInstanceState.getString("ClientType")
            ChatUser.nickname = savedInstanceState.getString("NickName")
            ChatUser.avatarLink = savedInstanceState.getString("AvatarLink")
        }

        // Applies the initial allow state before the message list starts loading.
        updateInputState()
        setupMessageList()

        findViewById<Button>(R.id.allowButton).setOnClickListener {
            // The room is unlocked locally only after the server's allow call succeeds.
            // RoomChangedEvent is then posted so other listeners can react.
            subscribeWithRetryDefaults(ApiProvider.api.allow(roomDto.roomId), this, {
                roomDto.allow = true
                EventBus.get().post(RoomChangedEvent())
                updateInputState()
            })
        }

        findViewById<Button>(R.id.leaveButton).setOnClickListener {
            // The activity finishes only after the server's leave call succeeds.
            subscribeWithRetryDefaults(ApiProvider.api.leave(roomDto.roomId), this, {
                EventBus.get().post(RoomChangedEvent())
                finish()
            })
        }

        // Returning true consumes every touch on the admin text, so touches on it never reach the
        // view's own handling.
        findViewById<TextView>(R.id.adminTextView).setOnTouchListener { _, _ -> true }
        findViewById<ImageButton>(R.id.plusButton).setOnClickListener { findViewById<AttachView>(R.id.attachView).toggleAttachPanel() }
        findViewById<AppCompatEditText>(R.id.editTextMessage).setOnClickListener { findViewById<AttachView>(R.id.attachView).hideAttachPanel(false) }
        // Handles a hardware Enter key. Only ACTION_DOWN with the preference on sends the text and
        // consumes the event; every other key is passed on.
        findViewById<AppCompatEditText>(R.id.editTextMessage).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && Prefs.getBoolean("send.by.enter", false)) {
                presenter.sendText(findViewById<AppCompatEditText>(R.id.editTextMessage).text.toString())
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        findViewById<ImageButton>(R.id.sendButton).setOnClickListener { presenter.sendText(findViewById<AppCompatEditText>(R.id.editTextMessage).text.toString()) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_chatting, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
        // If the room's stored history entry was sent by the other user, it is marked read and
        // saved, so the room counts as read after leaving it.
        ChatHistory.getByRoomId(roomDto.roomId)
            ?.takeIf { it.message.otherMessage }
            ?.apply {
                markRead(true)
                ChatHistory.save(this)
            }

        ChatUser.token = null
        ChatUser.roomId = null
        ChatUser.clientType = null
        ChatUser.userId = null
        ChatUser.nickname = null
        ChatUser.gender = null
        ChatUser.avatarLink = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.action_report -> {
                // With no messages loaded, the report item is consumed but no report is sent.
                if (adapter.messages.isEmpty()) return true
                presenter.report()
                return true
            }
            R.id.action_point_transfer -> {
                val transferDialog = DialogPointTransfer()
                transferDialog.userId = roomDto.userId
                transferDialog.nickname = roomDto.nickname
                // The point transfer dialog receives the partner's id and nickname from roomDto
                // before it is added under the "PointTransferDialog" tag.
                supportFragmentManager.beginTransaction().add(transferDialog, "PointTransferDialog").commit()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard()
    }

    override fun onResume() {
        super.onResume()
        // The partner is checked again on every resume, not only on first launch.
        MessageSender.checkPartner(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // ChatUser values are preferred, with the roomDto values used only where a field is null.
        outState.putLong("RoomId", ChatUser.roomId ?: roomDto.roomId)
        outState.putLong("UserId", ChatUser.userId ?: roomDto.userId)
        outState.putString("Gender", ChatUser.gender ?: roomDto.gender.name)
        outState.putString("Token", ChatUser.token ?: roomDto.otherFcmToken)
        outState.putString("ClientType", ChatUser.clientType ?: roomDto.otherClientType)
        outState.putString("NickName", ChatUser.nickname ?: roomDto.nickname)
        outState.putString("AvatarLink", ChatUser.avatarLink ?: roomDto.avatarLink)
    }

    override fun refresh() {
        // This presenter callback only closes the attach panel.
        findViewById<AttachView>(R.id.attachView).hideAttachPanel()
    }

    override fun openOptions(status: ChattingActivity.ChatState) {
    }

    override fun onChatStarted() {
    }

    override fun markMessagesRead() {
        // Marks messages as read from the newest back to the first one already read
        for (i in adapter.messages.size - 1 downTo 0) {
            // Entries that are null are skipped. For example, with read flags [true, false,
            // false], indices 2 and 1 are marked and the loop stops at index 0.
            val message = adapter.messages[i]
            if (message != null) {
                if (message.isRead) break
                message.markRead(true)
            }
        }

        adapter.notifyDataSetChanged()
    }

    override fun onMessage(message: Message) {
        // The new message is linked to the current last message before it is appended, which keeps
        // the predecessor chain intact at the bottom of the list.
        message.previous = adapter.lastMessage()
        adapter.add(message)
    }

    override fun onConnect(connectFcmDto: ConnectFcmDto) {
    }

    override fun hideTyping() {
        // Only the parts inside the footer are hidden; the footer view itself stays attached to
        // the list after its first use.
        indicatorView.visibility = View.GONE

        strangerNameView.visibility = View.GONE
        profileImageView.visibility = View.GONE
        typingMessageView.visibility = View.GONE

        typingMessageLayout.visibility = View.GONE
        typingProgressBar.visibility = View.GONE

        adapter.notifyDataSetChanged()
    }

    override fun getNotifyDataSetChanged(): () -> Unit = {
        adapter.notifyDataSetChanged()
    }

    override fun clearInput() {
        findViewById<AppCompatEditText>(R.id.editTextMessage).setText("")
    }

    override fun hideLoading() {
    }

    override fun scrollToBottom() {
    }

    override fun isMember(roomId: Long?): Boolean {
        // This is false for any room once onDestroy has cleared ChatUser.roomId.
        return ChatUser.roomId == roomId
    }

    override fun showTyping(msg: String?) {
        // The footer is added only when the list has no footer, so repeated calls reuse the same
        // typingView.
        if (findViewById<ReversedPageableListView<RoomMessage>>(R.id.messages).footerViewsCount == 0) {
            findViewById<ListView>(R.id.messages).addFooterView(typingView)
        }

        // A null message shows only the animated indicator. A non-null message shows its text with
        // the progress bar instead.
        if (msg == null) {
            indicatorView.visibility = View.VISIBLE
            typingMessageView.visibility = View.GONE
            typingMessageLayout.visibility = View.GONE
            typingProgressBar.visibility = View.GONE
        } else {
            indicatorView.visibility = View.GONE
            typingMessageView.visibility = View.VISIBLE
            typingMessageView.text = msg
            typingMessageLayout.visibility = View.VISIBLE
            typingProgressBar.visibility = View.VISIBLE
        }

        strangerNameView.visibility = View.VISIBLE
        // The name shown here comes from ChatUser, which may have been restored from saved state,
        // rather than from roomDto.
        strangerNameView.text = ChatUser.nickname
        profileImageView.visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // Each emission restarts the debounce set up in onCreate, which calls hideTyping 3 seconds
        // after the last one.
        typingRelay.onNext(Any())
    }

    private fun updateInputState() {
        // The text field, send button and plus button are enabled only while the room is allowed.
        findViewById<EditText>(R.id.editTextMessage).isEnabled = roomDto.allow
        findViewById<ImageButton>(R.id.sendButton).isEnabled = roomDto.allow
        findViewById<ImageButton>(R.id.plusButton).isEnabled = roomDto.allow

        // When not allowed, a master sees the admin text and anyone else sees the allow and leave
        // options. Once the room is allowed, both are hidden.
        findViewById<View>(R.id.adminTextView).visibility = if (roomDto.allow || !roomDto.master) View.GONE else View.VISIBLE
        findViewById<View>(R.id.allowOptionLayout).visibility = if (roomDto.allow || roomDto.master) View.GONE else View.VISIBLE
    }
}
