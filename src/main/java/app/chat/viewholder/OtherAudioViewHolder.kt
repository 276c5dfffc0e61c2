/*
 * Binds an audio message from the partner: it shows the received time and opens a player dialog on
 * the media's uri when the message is tapped. It has no read mark or resend, unlike the
 * own-message holder.
 */
package app.chat.viewholder

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.R
import model.ChatEntity
import audiorecord.AudioPlayerDialog
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat

class OtherAudioViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
    MessageViewHolder(parentView, R.id.layoutOtherAudio, notifyDataSetChanged) {

    private val audioMessageView: TextView = parentView.findViewById(R.id.textViewAudioMessageOther)
    private val receivedAtView: TextView = parentView.findViewById(R.id.textViewOtherAudioReceivedAt)

    override fun bindContent(message: Message) {

        // The pattern "a hh:mm" gives the AM/PM marker followed by a 12-hour clock, so 14:05
        // prints as "PM 02:05" in an English default locale. createdAt must be set, or the unwrap
        // throws.
        val simpleDate = SimpleDateFormat("a hh:mm")
        receivedAtView.text = simpleDate.format(message.createdAt!!)

        audioMessageView.setOnClickListener { view ->
            val audioEntity: ChatEntity = message.media!!
            val audioPath = audioEntity.uri

            AudioPlayerDialog(audioPath).also {
                (layout.context as FragmentActivity)
                    .supportFragmentManager
                    .beginTransaction()
                    .add(it, "AudioPlayerDialog")
                    .commit()
            }
        }
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean {
        return Message.MessageType.OTHER_AUDIO == messageType
    }
}
