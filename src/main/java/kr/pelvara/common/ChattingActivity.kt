/*
 * Runs the stranger chat screen as the view side of ChatPresenter. User actions such as start,
 * leave, report, send and attach go to the presenter, and the presenter calls back through
 * ChatCallbacks to add rows, show typing and switch ChatState through openOptions. Pushes reach
 * the presenter as local broadcasts, and only actions named after an FcmType or UNKNOWN pass the
 * filter. The current state gates typing notices and decides whether onDestroy leaves the chat.
 * Partner details live in the shared ChatUser object, which onConnect fills and the start button
 * clears.
 */
package kr.pelvara.common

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
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.chat.ChatCallbacks
import app.chat.ChatPresenter
import app.common.ChatUser
import app.ui.ListDialogFragment
import app.ui.TermsFragment
import app.util.ApiProvider
import app.util.CacheFiles
import app.util.Prefs
import app.util.getColorCompat
import app.util.subscribeWithRetry
import base.BaseActivity
import chat.send.MessageSender
import com.bumptech.glide.Glide
import com.canhub.cropper.CropImage
import com.jakewharton.rxbinding4.widget.textChanges
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.friend.FindOtherUserActivity
import kr.pelvara.common.matching.MatchingHistoryActivity
import kr.pelvara.common.message.MailBoxActivity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.room.RoomDto
import kr.pelvara.common.setting.FaqActivity
import kr.pelvara.common.setting.SettingActivity
import kr.pelvara.common.widget.AttachView
import model.ChatEntity
import send.MessageAdapter
import util.ImageUtils
import java.util.concurrent.TimeUnit

/**
 * The start screen: chat with a random stranger. Start picks the genders and joins the matching
 * queue (WAITING); the CONNECT push starts the chat (CHATTING); either side leaving ends it
 * (DISCONNECT). Pushes arrive as local broadcasts named after their FcmType.
 */
class ChattingActivity : BaseActivity(), ChatCallbacks {

    enum class ChatState { WAITING, CHATTING, DISCONNECT }

    private inner class ConnectionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The filter matches only named actions, so action is set here. The presenter decides
            // what each push does with its intent.
            presenter.onFcmReceived(intent.action!!, intent)
        }
    }

    /**
     * A single instance, so onDestroy unregisters the same object that onCreate registered.
     */
    private val connectionReceiver = ConnectionReceiver()

    // Each typing notice restarts the timer; the indicator clears 3 seconds after the last one.
    private val typingRelay = PublishSubject.create<Any>()

    private lateinit var presenter: ChatPresenter
    private lateinit var adapter: MessageAdapter
    private lateinit var typingView: View
    /**
     * Only openOptions changes this. The typing filter and onDestroy read it.
     */
    private var state = ChatState.DISCONNECT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chatting)
        adapter = MessageAdapter(this)
        presenter = ChatPresenter(this)
        findViewById<ListView>(R.id.messages).adapter = adapter

        // One action is registered per FcmType name, plus UNKNOWN. A broadcast with any other
        // action never reaches the presenter. The receiver is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
            IntentFilter().apply {
                FcmType.values().forEach { addAction(it.name) }
                addAction("UNKNOWN")
            })

        // Attached to the list as a footer on the first typing notice.
        typingView = LayoutInflater.from(this).inflate(R.layout.layout_message_other_typing, null)

        // When the input row's bottom moves up, for example from 1800 to 1100, the new bottom
        // becomes the attach panel's minimum screen height. Layouts whose old or new bottom is 0,
        // as on the first pass, are ignored.
        findViewById<RelativeLayout>(R.id.inputLayout).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom != 0 && oldBottom != 0 && bottom < oldBottom) {
                findViewById<AttachView>(R.id.attachView).setMinScreenHeight(bottom)
            }
        }
        findViewById<AttachView>(R.id.attachView).apply {
            setPresenter(this@ChattingActivity.presenter)
            setEditText(this@ChattingActivity.findViewById(R.id.editTextMessage))
        }

        // In the typing stream below, texts shorter than 2 characters or made only of whitespace
        // send nothing. throttleFirst passes a change and then drops the rest for 2 seconds, so
        // changes at 0, 0.5 and 2.1 seconds send two notices.
        val editText = findViewById<AppCompatEditText>(R.id.editTextMessage)
        // Typing notices go to the partner while chatting, at most one every 2 seconds.
        editText.textChanges()
            .filter { it.length >= 2 && !it.isBlank() && state == ChatState.CHATTING }
            .throttleFirst(2000L, TimeUnit.MILLISECONDS)
            .compose(bindToLifecycle())
            .subscribe { MessageSender.sendTyping(this, it.toString()) }
        // debounce emits only after 3 seconds without a showTyping call. It emits on a computation
        // thread, so the result is moved to the main thread before the views change.
        typingRelay
            .debounce(3000L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe { hideTyping() }
        // Send-by-enter: a newline typed on the soft keyboard, or a hardware Enter key.
        editText.textChanges()
            .filter { it.isNotEmpty() && it.last() == '\n' && Prefs.getBoolean("send.by.enter", false) }
            .compose(bindToLifecycle())
            .subscribe { presenter.sendText(editText.text.toString()) }
        // When send-by-enter is on, a hardware Enter is consumed by returning true and sends the
        // box text. Otherwise false lets the box handle the key normally.
        editText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && Prefs.getBoolean("send.by.enter", false)) {
                presenter.sendText(editText.text.toString())
                return@setOnKeyListener true
            }
            false
        }
        editText.setOnClickListener { findViewById<AttachView>(R.id.attachView).hideAttachPanel(false) }

        findViewById<ImageButton>(R.id.sendButton).setOnClickListener { presenter.sendText(editText.text.toString()) }
        findViewById<ImageButton>(R.id.plusButton).setOnClickListener { findViewById<AttachView>(R.id.attachView).toggleAttachPanel() }
        findViewById<Button>(R.id.connectButton).setOnClickListener {
            // A new chat starts on an empty list, without the last partner.
            ChatUser.clear()
            adapter = MessageAdapter(this)
            findViewById<ListView>(R.id.messages).adapter = adapter
            // Only a callback into openOptions changes the state, so the screen stays on
            // DISCONNECT until the presenter reports progress.
            presenter.verifyDevice()
        }
        findViewById<Button>(R.id.disconnectButton).setOnClickListener { presenter.disconnect {} }
        findViewById<Button>(R.id.reportButton).setOnClickListener { presenter.report() }

        // The screen starts with the start button shown and the other buttons hidden, before any
        // push arrives.
        openOptions(ChatState.DISCONNECT)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.chatting_screens, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_setting -> startActivity(Intent(this, SettingActivity::class.java))
            R.id.action_faq -> startActivity(Intent(this, FaqActivity::class.java))
            R.id.action_mailbox -> startActivity(Intent(this, MailBoxActivity::class.java))
            R.id.action_matching_history -> startActivity(Intent(this, MatchingHistoryActivity::class.java))
            R.id.action_find_user -> startActivity(Intent(this, FindOtherUserActivity::class.java))
            // If the room list from the API is empty, only a toast is shown. Otherwise a dialog
            // lists the rooms by nickname and opens the chosen one in RoomActivity.
            R.id.action_rooms -> ApiProvider.getApiService().rooms.subscribeWithRetry(this) { rooms ->
                if (rooms.isEmpty()) {
                    Toast.makeText(this, R.string.no_rooms, Toast.LENGTH_SHORT).show()
                    return@subscribeWithRetry
                }
                // Choosing a room opens it with its partner.
                ListDialogFragment(rooms, getString(R.string.menu_rooms), null, { room, _ ->
                    startActivity(Intent(this, RoomActivity::class.java).putExtra(RoomDto.KEY, room))
                }) { it.nickname }.show(supportFragmentManager, "RoomListDialog")
            }
            R.id.action_terms -> supportFragmentManager.beginTransaction().add(TermsFragment(), "TermsDialog").commit()
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item returns true, and unknown ids fall through to the superclass.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            // Media picker: images go as they are, videos and audio as attachments.
            0 -> {
                // The intent and its entity extra are both required, so a result without them
                // throws.
                val entity = data!!.getParcelableExtra<ChatEntity>(MediaPickActivity.KEY_ENTITY)!!
                if (entity.isImage) {
                    presenter.sendImageMessage(entity, false)
                } else {
                    presenter.sendAttachment(entity)
                }
            }
            // Cropped image, from a camera photo (2) or a one-time photo (4).
            203 -> {
                // A null crop result or file path throws here.
                val imageUri = CropImage.getActivityResult(data)?.getUriFilePath(this)!!
                val imageSize = ImageUtils.getImageSize(imageUri)
                // The image size pair fills the entity's last two arguments, first then second,
                // matching the width and height positions used for videos below.
                presenter.sendImageMessage(ChatEntity(
                    null, Uri.parse(imageUri),
                    null, null, null, null, null, null, ChatEntity.Type.IMAGE, null,
                    imageSize.first, imageSize.second
                ))
            }
            // Codes 2 and 4 read the same temp image file, and code 4 sends it as a timeout image.
            2 -> presenter.sendImage(Uri.fromFile(CacheFiles.getTempImageFile()))
            3 -> {
                // When no recorded video file is found, the result is ignored.
                val file = CacheFiles.getFirstVideoFile() ?: return
                val videoSize = ImageUtils.getVideoSize(file.path)
                presenter.sendAttachment(ChatEntity(null, Uri.fromFile(file),
                    null, null, null, null, null, null, ChatEntity.Type.VIDEO, file.length(), videoSize.first, videoSize.second))
            }
            4 -> presenter.sendTimeoutImage(Uri.fromFile(CacheFiles.getTempImageFile()))
        }
    }

    override fun onBackPressed() {
        // Back first closes an open attach panel, and leaves the screen only when no panel was
        // open.
        if (findViewById<AttachView>(R.id.attachView).closeIfOpen()) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Leaving the screen leaves the queue or the chat.
        if (state != ChatState.DISCONNECT) presenter.disconnectSilently {}
        // This runs in every state, matching the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver)
        super.onDestroy()
    }

    override fun onMessage(message: Message) {
        // The link must be set before add, while lastMessage still returns the row above.
        message.previous = adapter.lastMessage()
        adapter.add(message)
    }

    /**
     * The CONNECT push names the partner of the new chat (a stranger chat has no room id).
     */
    override fun onConnect(dto: ConnectFcmDto) {
        // This overwrites the shared partner record. isMember, the typing footer and later sends
        // read it afterwards.
        ChatUser.token = dto.getFromToken()
        ChatUser.clientType = dto.clientType
        ChatUser.userId = dto.userId
        ChatUser.nickname = dto.nickname
        ChatUser.avatarLink = dto.avatarLink
        ChatUser.gender = dto.gender
        ChatUser.roomId = dto.roomId
        ChatUser.sessionId = dto.sessionId
        title = dto.nickname

        typingView.findViewById<CircleImageView>(R.id.imageViewProfile).apply {
            // Any gender string other than FEMALE's name gets the blue colors.
            val female = Gender.FEMALE.name == dto.gender
            setBorderColor(getColorCompat(if (female) R.color.pink_stroke else R.color.blue_stroke))
            setCircleBackgroundColor(getColorCompat(if (female) R.color.pink_fill else R.color.blue_fill))
            Glide.with(this).load(dto.avatarLink).into(this)
        }
    }

    override fun onChatStarted() {
        scrollToBottom()
    }

    override fun hideTyping() {
        listOf(R.id.textViewMessageOtherTyping, R.id.textViewStrangerName, R.id.imageViewProfile,
            R.id.layoutMessageTypingMessage, R.id.progressBarTyping).forEach {
            // Every part of the footer is hidden, but the footer stays attached; showTyping makes
            // the parts visible again.
            typingView.findViewById<View>(it).visibility = View.GONE
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * The lambda reads the adapter field when it is called, so it refreshes whichever adapter is
     * current then, even after the start button has replaced it.
     */
    override fun getNotifyDataSetChanged(): () -> Unit = {
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears the input box when sending starts.
     */
    override fun clearInput() {
        findViewById<AppCompatEditText>(R.id.editTextMessage).setText("")
    }

    override fun hideLoading() {
        findViewById<View>(R.id.waitingLayout).visibility = View.GONE
    }

    override fun scrollToBottom() {
        findViewById<ListView>(R.id.messages).setSelection(adapter.count - 1)
    }

    override fun isMember(roomId: Long?): Boolean {
        // The ids must be equal, so two nulls also match, as for a stranger chat that has no room
        // id.
        return ChatUser.roomId == roomId
    }

    /**
     * Shows the partner typing: a null text shows the animated indicator, a text shows it in a
     * bubble with a progress bar.
     */
    override fun showTyping(str: String?) {
        val list = findViewById<ListView>(R.id.messages)
        // The footer is added on the first call only; later calls just change its parts.
        if (list.footerViewsCount == 0) list.addFooterView(typingView)

        // showTyping(null) shows the animated text and hides the bubble and progress bar.
        // showTyping("hi") does the reverse.
        typingView.findViewById<View>(R.id.textViewMessageOtherTyping).visibility = if (str == null) View.VISIBLE else View.GONE
        typingView.findViewById<TextView>(R.id.textViewMessageTypingMessage).text = str
        typingView.findViewById<View>(R.id.layoutMessageTypingMessage).visibility = if (str == null) View.GONE else View.VISIBLE
        typingView.findViewById<View>(R.id.progressBarTyping).visibility = if (str == null) View.GONE else View.VISIBLE
        typingView.findViewById<TextView>(R.id.textViewStrangerName).apply {
            text = ChatUser.nickname
            visibility = View.VISIBLE
        }
        typingView.findViewById<View>(R.id.imageViewProfile).visibility = View.VISIBLE
        adapter.notifyDataSetChanged()
        // Each call restarts the 3 second debounce that hides the footer.
        typingRelay.onNext(Any())
    }

    override fun refresh() {
        findViewById<AttachView>(R.id.attachView).hideAttachPanel()
    }

    /**
     * WAITING shows the waiting row and a leave button, CHATTING the leave and report buttons,
     * DISCONNECT the start button.
     */
    override fun openOptions(state: ChatState) {
        this.state = state
        findViewById<View>(R.id.waitingLayout).visibility = if (state == ChatState.WAITING) View.VISIBLE else View.GONE
        findViewById<View>(R.id.connectButton).visibility = if (state == ChatState.DISCONNECT) View.VISIBLE else View.GONE
        findViewById<View>(R.id.disconnectButton).visibility = if (state == ChatState.DISCONNECT) View.GONE else View.VISIBLE
        findViewById<View>(R.id.reportButton).visibility = if (state == ChatState.CHATTING) View.VISIBLE else View.GONE
    }

    /**
     * Marks own messages read, from the newest back to the first one already read.
     */
    override fun markMessagesRead() {
        // The loop walks from the newest row and stops at the first row already read. For example,
        // flags [read, unread, unread] all become read after two steps.
        for (i in adapter.messages.size - 1 downTo 0) {
            val message = adapter.messages[i]
            if (message.isRead) break
            message.markRead(true)
        }
        adapter.notifyDataSetChanged()
    }
}
