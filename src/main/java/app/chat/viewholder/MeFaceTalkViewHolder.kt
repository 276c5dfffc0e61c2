/*
 * Binds a video-call invitation sent by the user. Shared helpers set the time, read mark and error
 * icon, and tapping the error icon resends the invitation. Tapping the message requests microphone
 * and camera permission, then either adds a call fragment for the message's room or shows a toast
 * asking for both grants.
 */
package app.chat.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.R
import chat.send.MessageSender
import app.util.showToastResource
import app.video.ui.FaceTalkFragment
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.chatting.Message
import java.util.Date
import com.tbruyelle.rxpermissions3.RxPermissions

class MeFaceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) : MessageViewHolder(parentView, R.id.layoutMeFaceTalk, notifyDataSetChanged) {

    private val readCheckView: ImageView = parentView.findViewById(R.id.imageViewFaceTalkReadCheck)
    private val sentAtView: TextView = parentView.findViewById(R.id.textViewFaceTalkSentAt)
    private val faceTalkMeView: TextView = parentView.findViewById(R.id.textViewFaceTalkMe)
    private val errorView: ImageView = parentView.findViewById(R.id.imageViewFaceTalkError)

    override fun bindContent(message: Message) {
        setSentAtText(sentAtView)
        updateReadCheck(readCheckView)
        updateErrorIcon(errorView)
        // This follows the same resend order as the audio holder: reset writing, reject and
        // createdAt, redraw through notifyCallback, then call sendFaceTalk.
        errorView.setOnClickListener{ view ->
            message.isWriting = true
            message.isReject = false
            message.createdAt = Date()

            notifyCallback()

            MessageSender.sendFaceTalk(layout.context, message, notifyCallback, notifyCallback)
        }

        faceTalkMeView.setOnClickListener {
            // RxPermissions emits one combined flag for the pair, so denying either permission
            // lands in the else branch.
            RxPermissions(layout.context as FragmentActivity).request(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA).subscribe { granted ->
                if (granted) {
                    FaceTalkFragment().apply {
                        setHasRoomName(true)
                        // roomName is force-unwrapped, so a message without a room name throws
                        // only after permission has been granted.
                        setRoomName(message.roomName!!)
                    }.also {
                        (layout.context as RxAppCompatActivity).supportFragmentManager
                            .beginTransaction()
                            .add(it, "twilioFacetalkDescriptionDialog")
                            .commit()
                    }
                } else {
                    layout.context.showToastResource(R.string.grant_record_audio_and_camera_permission)
                }
            }
        }
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean {
        return Message.MessageType.ME_FACE_TALK == messageType
    }
}
