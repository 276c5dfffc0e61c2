/*
 * Binds a text message from the partner, showing its content and received time; bindContent simply
 * delegates to bindMessage. A long press gives a short vibration and opens a popup menu. Its copy
 * item puts the text on the clipboard and confirms with a toast.
 */
package app.chat.viewholder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.chat.IdRes
import app.chat.MenuRes
import app.chat.StringIds
import app.menu.MenuPopup
import java.text.SimpleDateFormat
import java.util.Locale
import kr.pelvara.common.chatting.Message

class OtherTextViewHolder(parentView: View, notifyDataSetChanged: () -> Unit): MessageViewHolder(parentView, IdRes.layoutOtherText, notifyDataSetChanged) {
    private val textView: TextView = parentView.findViewById(IdRes.textViewMessageOther)
    private val receivedAtView: TextView = parentView.findViewById(IdRes.textViewOtherTextReceivedAt)

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_TEXT == messageType

    fun bindMessage(message: Message) {
        textView.apply {
            text = message.content

            setOnLongClickListener {
                (this@OtherTextViewHolder.layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(5)
                MenuPopup(this@OtherTextViewHolder.layout.context, MenuRes.message_text, onItemClick = { item ->
                    when(item.itemId) {
                        IdRes.menuItemCopy -> {
                            val copiedText = message.content
                            (this@OtherTextViewHolder.layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("CopyText", copiedText))
                            // copiedText is force-unwrapped only here, after the clip has already
                            // been set, so null content fails while building the toast.
                            Toast.makeText(
                                this@OtherTextViewHolder.layout.context,
                                String.format(this@OtherTextViewHolder.layout.context.getString(StringIds.copy_complete), copiedText!!),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }).show(this@OtherTextViewHolder.layout.context)

                // Returning false reports the long press to the View as not consumed.
                false
            }
        }

        // This formatter passes the default locale explicitly but uses the same "a hh:mm" pattern
        // as the other holders.
        receivedAtView.text = SimpleDateFormat("a hh:mm", Locale.getDefault()).format(message.createdAt!!)
    }
}
