/*
 * Binds a voice-talk message sent by the local user. The sent time, read mark and error icon come
 * from base-class helpers, and no message text is set here. Tapping the error icon resends the
 * message the same way the text holder does, but through MessageSender.sendVoice. Tapping the text
 * view asks for the microphone permission at run time and, once it is granted, adds a
 * VoiceTalkFragment for the message's room.
 */
package app.chat.viewholder

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.chat.IdRes
import app.chat.StringIds
import app.util.showToast
import app.video.ui.VoiceTalkFragment
import chat.send.MessageSender
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.util.Date
import kr.pelvara.common.chatting.Message
import com.tbruyelle.rxpermissions3.RxPermissions

class MeVoiceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit): MessageViewHolder(parentView, IdRes.layoutMeVoiceTalk, notifyDataSetChanged) {
    private val readCheckView: ImageView = parentView.findViewById(IdRes.imageViewVoiceTalkReadCheck)
    private val sentAtView: TextView = parentView.findViewById(IdRes.textViewVoiceTalkSentAt)
    private val textView: TextView = parentView.findViewById(IdRes.textViewVoiceTalkMe)
    private val errorImageView: ImageView = parentView.findViewById(IdRes.imageViewVoiceTalkError)

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_VOICE_TALK == messageType

    fun bindMessage(message: Message) {
        setSentAtText(sentAtView)
        updateReadCheck(readCheckView)
        updateErrorIcon(errorImageView)

        // Sets the message back to writing, clears the reject flag and restamps createdAt. The
        // list is refreshed before sending so the change shows immediately, then the message is
        // resent with notifyCallback in both callback slots.
        errorImageView.setOnClickListener {
            message.apply {
                isWriting = true
                isReject = false

                createdAt = Date()
            }

            notifyCallback()

            MessageSender.sendVoice(layout.context,
                message,
                notifyCallback,
                notifyCallback)
        }

        textView.setOnClickListener {
            // RxPermissions needs a FragmentActivity, so this cast throws if the view's context is
            // anything else.
            RxPermissions(layout.context as FragmentActivity)
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe {
                    // it is true only when RECORD_AUDIO was granted. Otherwise a toast reports the
                    // denial and nothing opens.
                    if(!it) {
                        layout.context.showToast(
                            StringIds.record_audio_permission_denied)
                        return@subscribe
                    }
                    (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                        .add(
                            VoiceTalkFragment().apply {
                                this.setHasRoomName(true)
                                // The message must carry a roomName, because the !! throws on
                                // null.
                                this.setRoomName(message.roomName!!)
                            },
                            "twilioVoicetalkDescriptionDialog"
                        )
                        .commit()
                }
        }
    }
}
