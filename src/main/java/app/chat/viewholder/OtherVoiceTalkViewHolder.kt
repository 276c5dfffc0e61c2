/*
 * Binds a voice-talk message from another user. It shows only the received time and makes the text
 * view a button into the call. A tap requests RECORD_AUDIO through RxPermissions. When the
 * permission is granted, it adds a VoiceTalkFragment for the message's room to the hosting
 * activity; when it is denied, a toast appears instead.
 */
package app.chat.viewholder

import android.Manifest
import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.chat.IdRes
import app.chat.StringIds
import app.util.showToast
import app.video.ui.VoiceTalkFragment
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat
import kr.pelvara.common.chatting.Message
import com.tbruyelle.rxpermissions3.RxPermissions

class OtherVoiceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit): MessageViewHolder(parentView, IdRes.layoutOtherVoiceTalk, notifyDataSetChanged) {
    private val textView: TextView = parentView.findViewById(IdRes.textViewVoiceTalkOther)
    private val receivedAtView: TextView = layout.findViewById(IdRes.textViewOtherTextReceivedAt)

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_VOICE_TALK == messageType

    /**
     * Suppresses the lint warning for a SimpleDateFormat with no explicit locale. The pattern
     * prints times such as PM 03:07.
     */
    @SuppressLint("SimpleDateFormat")
    fun bindMessage(message: Message) {
        receivedAtView.text = SimpleDateFormat("a hh:mm").format(message.createdAt!!)

        textView.setOnClickListener {
            // The context must be a FragmentActivity for RxPermissions and an RxAppCompatActivity
            // for the fragment transaction, and each cast throws otherwise.
            RxPermissions(layout.context as FragmentActivity)
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe {
                if(!it) {
                    layout.context.showToast(
                        StringIds.record_audio_permission_denied)
                    return@subscribe
                }
                (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                    .add(
                        VoiceTalkFragment().apply {
                            this.setHasRoomName(true)
                            // The !! requires the message to carry a roomName.
                            this.setRoomName(message.roomName!!)
                        },
                        "twilioVoicetalkDescriptionDialog"
                    )
                    .commit()
            }
        }
    }
}
