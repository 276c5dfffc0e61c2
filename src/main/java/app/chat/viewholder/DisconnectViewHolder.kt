/*
 * Shows a disconnect notice as a fully underlined line built from a format string and the
 * partner's nickname, and opens a mail dialog when it is tapped. The tap first fetches the user's
 * own info from the API. The dialog is created in the callback passed to subscribeWithRetry, using
 * the partner's id and that result, and is then added through the hosting activity's fragment
 * manager.
 */
package app.chat.viewholder

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import app.R
import app.core.AppContext
import app.common.ChatUser
import mail.SendMailDialog as SendMailDialogFragment
import app.util.ApiProvider
import app.util.StringUtils
import app.util.subscribeWithRetry
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import kr.pelvara.common.chatting.Message

class DisconnectViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) : MessageViewHolder(parentView, R.id.layoutDisconnect, notifyDataSetChanged) {
    private val disconnectTextView: TextView = parentView.findViewById(R.id.textViewDisconnect)



    override fun bindContent(message: Message) {
        disconnectTextView.apply {
            SpannableString(
                String.format(
                    AppContext.getString(R.string.recommend_mail),
                    StringUtils.emptyIfBlank(ChatUser.nickname)
                )
            ).apply {
                setSpan(UnderlineSpan(), 0, length, 0)
                // Here `this` is the spannable and `text` belongs to the outer TextView, so the
                // underlined copy becomes the label.
                text = this
            }
            // ChatUser is read when the row is tapped, not when it is bound, so the dialog targets
            // whoever is the partner at tap time.
            setOnClickListener {
                ApiProvider.getApiService().getMyInfo()
                .subscribeWithRetry(this@DisconnectViewHolder.layout.context, {
                    SendMailDialogFragment().apply {
                        setOtherUserId(ChatUser.userId)
                        setUser(it)
                    }.also {
                        (this@DisconnectViewHolder.layout.context as RxAppCompatActivity).supportFragmentManager
                            .beginTransaction()
                            .add(it, "SendMailDialog")
                            .commit()
                    }
                })
            }

        }


    }

    override fun acceptsType(messageType: Message.MessageType): Boolean {
        return Message.MessageType.DISCONNECT == messageType
    }
}
