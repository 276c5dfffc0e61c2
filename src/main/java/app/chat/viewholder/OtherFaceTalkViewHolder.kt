/*
 * Shows a received face-talk message: the time it arrived, and a tappable text that opens a video
 * call screen. Tapping asks for microphone and camera permission. Only when both are granted is a
 * FaceTalkFragment created with the message's room name and added to the activity. acceptsType
 * answers true only for OTHER_FACE_TALK.
 */
package app.chat.viewholder

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.R
import app.video.ui.FaceTalkFragment
import app.util.showToastResource
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat
import com.tbruyelle.rxpermissions3.RxPermissions

/**
 * Binds OTHER_FACE_TALK messages to the face-talk layout.
 */
class OtherFaceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) : MessageViewHolder(parentView, R.id.layoutOtherFaceTalk, notifyDataSetChanged) {

    /**
     * Looked up inside layout, while the next view is searched for in the whole parentView.
     */
    private val textReceivedAtView: TextView = layout.findViewById(R.id.textViewOtherTextReceivedAt)
    private val faceTalkView : TextView = parentView.findViewById(R.id.textViewFaceTalkOther)

    override fun bindContent(message: Message) {
        // a is the AM/PM marker and hh the 12-hour clock in the default locale, so 14:05 shows as
        // PM 02:05 with the marker written in that locale.
        val simpleDate = SimpleDateFormat("a hh:mm")
        // A null createdAt throws here and fails the whole bind.
        textReceivedAtView.text = simpleDate.format(message.createdAt!!)

        // The listener is replaced at each bind, so a recycled holder always opens the room of the
        // message bound last.
        faceTalkView.setOnClickListener{
            // Both RECORD_AUDIO and CAMERA are requested. The fragment opens only when granted is
            // true; otherwise a toast asks for both.
            RxPermissions(layout.context as FragmentActivity).request(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA).subscribe { granted ->
                if (granted) {
                    // A new fragment is made on each granted tap; layout.context must be an
                    // RxAppCompatActivity or the cast below throws.
                    FaceTalkFragment().apply {
                        setHasRoomName(true)
                        // A null roomName throws here, inside the permission callback.
                        setRoomName(message.roomName!!)
                    }.also {
                        (layout.context as RxAppCompatActivity).supportFragmentManager
                            .beginTransaction()
                            .add(it, "twilioFacetalkDescriptionDialog")
                            .commit()
                    }
                } else {
                    // The same toast shows whether one permission or both were refused.
                    layout.context.showToastResource(R.string.grant_record_audio_and_camera_permission)
                }
            }
        }
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean {
        return Message.MessageType.OTHER_FACE_TALK == messageType
    }
}
