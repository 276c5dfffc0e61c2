/*
 * Binds a text message the local user sent. It shows the content and leaves the sent time, read
 * mark and error icon to base-class helpers. It then wires two actions: tapping the error icon
 * resets the message and resends it, and long-pressing the text opens a menu whose copy item puts
 * the content on the clipboard. Both listeners are attached again on every bind, so each one
 * captures the message currently shown rather than the one bound to this recycled view before.
 */
package app.chat.viewholder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.chat.IdRes
import app.chat.MenuRes
import app.chat.StringIds
import app.menu.MenuPopup
import chat.send.MessageSender
import java.util.Date
import kr.pelvara.common.chatting.Message

class MeTextViewHolder(parentView: View, dataSetChanged: () -> Unit): MessageViewHolder(parentView, IdRes.layoutMeText, dataSetChanged) {
    private val textView: TextView = parentView.findViewById(IdRes.textViewMessageMe)
    private val errorImageView: ImageView = parentView.findViewById(IdRes.imageViewError)
    private val sentAtView: TextView = parentView.findViewById(IdRes.textViewSentAt)
    private val readCheckView: ImageView = parentView.findViewById(IdRes.imageViewReadCheck)

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_TEXT == messageType

    fun bindMessage(message: Message) {
        textView.text = message.content

        setSentAtText(sentAtView)
        updateReadCheck(readCheckView)
        updateErrorIcon(errorImageView)

        // Resend path: the message goes back to a writing, not-rejected state with a fresh
        // creation time. The list is notified first so that state shows at once. The same object
        // is then sent again, with notifyCallback passed in two callback slots.
        errorImageView.setOnClickListener {
            message.apply {
                isWriting = true
                isReject = false

                createdAt = Date()
            }

            notifyCallback()

            MessageSender.sendText(layout.context,
                message,
                null, null, notifyCallback,
                notifyCallback)
        }

        textView.apply {
            setOnLongClickListener {
                (this@MeTextViewHolder.layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(5)
                MenuPopup(this@MeTextViewHolder.layout.context, MenuRes.message_text, onItemClick = { item ->
                    when(item.itemId) {
                        IdRes.menuItemCopy -> {
                            val copiedText = message.content
                            (this@MeTextViewHolder.layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("CopyText", copiedText))
                            // The toast inserts the copied text into the copy_complete string
                            // through String.format. A null content throws at the !!.
                            Toast.makeText(
                                this@MeTextViewHolder.layout.context,
                                String.format(this@MeTextViewHolder.layout.context.getString(StringIds.copy_complete), copiedText!!),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }).show(this@MeTextViewHolder.layout.context)

                // Returning false leaves the long press reported as not consumed.
                false
            }
        }
    }
}
