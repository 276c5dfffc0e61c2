/*
 * The caller sets up the dialog with setUser and setOtherUserId before showing it. The layout id
 * is set in init, and onViewCreated wires the send and close buttons. Send reads the text field,
 * rejects blank text with a toast, posts a MessageForm addressed to otherUserId, and on success
 * shows a toast and dismisses.
 */
package mail

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.ui.BaseLayoutDialogFragment
import app.util.ApiProvider
import app.util.subscribeWithRetryDefaults
import kr.pelvara.common.R
import kr.pelvara.common.friend.MessageForm
import kr.pelvara.common.ranchatuser.RanchatUserDto

/**
 * Lets the current user (user) write a mail to another user (otherUserId) and sends it as a
 * MessageForm. The dialog closes once the server has taken the mail.
 */
class SendMailDialog : BaseLayoutDialogFragment() {

    private var user: RanchatUserDto? = null

    private var otherUserId: Long? = null

    fun setUser(user: RanchatUserDto) {
        this.user = user
    }

    fun setOtherUserId(otherUserId: Long?) {
        this.otherUserId = otherUserId
    }

    init {
        setLayoutResId(R.layout.dialog_send_mail)
    }

    private fun sendClick(view: View) {
        val content = requireView().findViewById<EditText>(R.id.editTextMail).text.toString()
        // isBlank rejects empty text and text made only of spaces or line breaks.
        if (content.isBlank()) {
            Toast.makeText(context, R.string.empty_message, Toast.LENGTH_SHORT).show()
            return
        }
        // otherUserId!! throws if no non-null id was set, so setOtherUserId must be called with an
        // id before the user can tap send.
        ApiProvider.getApiService().sendMessage(MessageForm(otherUserId!!, content))
            .subscribeWithRetryDefaults(requireContext(), {
                // Runs only on success; otherwise the dialog and its typed text stay open.
                Toast.makeText(context, R.string.mail_sent, Toast.LENGTH_SHORT).show()
                dismiss()
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.buttonSend).setOnClickListener { sendClick(it) }
        view.findViewById<Button>(R.id.buttonClose).setOnClickListener { dismiss() }
    }
}
