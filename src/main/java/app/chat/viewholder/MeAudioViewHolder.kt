/*
 * Binds an audio message sent by the user: the time, read mark and error icon go through the
 * shared helpers, and two taps are wired up. Tapping the error icon resends the message, and
 * tapping the message opens a player dialog on the media's uri in the hosting activity.
 */
package app.chat.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import chat.send.MessageSender
import model.ChatEntity
import audiorecord.AudioPlayerDialog
import kr.pelvara.common.chatting.Message
import java.util.Date
import androidx.fragment.app.FragmentActivity

class MeAudioViewHolder(parentView: View, dataSetChanged: () -> Unit) : MessageViewHolder(parentView, R.id.layoutMeAudio, dataSetChanged) {

    private val readCheckView: ImageView = parentView.findViewById(R.id.imageViewAudioReadCheck)
    private val audioMessageView: TextView = parentView.findViewById(R.id.textViewAudioMessageMe)
    private val sentAtView: TextView = parentView.findViewById(R.id.textViewAudioSentAt)
    private val errorView: ImageView = parentView.findViewById(R.id.imageViewAudioError)

    override fun bindContent(message: Message) {

        // Visibility comes straight from isReject before the shared helpers run.
        errorView.visibility = if (message.isReject) View.VISIBLE else View.GONE

        setSentAtText(sentAtView)
        updateReadCheck(readCheckView)
        updateErrorIcon(errorView)

        // A resend first marks the message as writing, not rejected and newly timestamped. It then
        // calls notifyCallback so the list redraws before MessageSender runs, and passes that same
        // callback twice to sendAudio.
        errorView.setOnClickListener {
            message.isWriting = true
            message.isReject = false
            message.createdAt = Date()

            notifyCallback()

            MessageSender.sendAudio(layout.context, message, notifyCallback, notifyCallback)
        }

        // media is force-unwrapped only at tap time, so an audio message without media binds fine
        // but throws when tapped.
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
        return Message.MessageType.ME_AUDIO == messageType
    }
}
