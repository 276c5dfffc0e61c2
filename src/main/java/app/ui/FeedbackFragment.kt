/*
 * Dialog that sends user feedback with device details appended. onViewCreated wires the text field
 * and buttons: typing toggles Send, Send builds the message and posts it through the API service,
 * and Close dismisses. The dialog closes only after the send call succeeds.
 */
package app.ui

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import app.R
import app.common.ChatUser
import app.util.ApiProvider
import app.util.addAfterTextChangedListener
import app.util.getVersionName
import app.util.subscribeWithRetryDefaults

class FeedbackFragment : BaseLayoutDialogFragment() {

    init {
        setLayoutResId(R.layout.dialog_feedback)
    }

    /**
     * The appended block starts with a line break, so the dashed separator sits under the user's
     * text, followed by version, device, user key, SDK level and manufacturer.
     */
    private fun sendClick(view: View) {
        // Trimmed first, so text that is only spaces stops here even though Send was enabled for
        // it.
        val feedback = requireView().findViewById<EditText>(R.id.editTextFeedback).text.toString().trim()
        // do nothing if the field is blank
        if (feedback.isBlank()) return
        // technical stuff
        val technical = """
                            
                            -------------------------
                            
                            App Version : ${context!!.getVersionName()}
                            Device : ${Build.DEVICE}
                            User Key : ${ChatUser.getUserKey()}
                            OS : ${Build.VERSION.SDK_INT}
                            MANUFACTURER : ${Build.MANUFACTURER}
                            """.trimIndent()
        // append technical details to the feedback
        val normalizedFeedback = feedback + technical
        // send feedback
        ApiProvider.getApiService().sendFeedback(normalizedFeedback)
            .subscribeWithRetryDefaults(context!!, {
                // Runs only on a successful send; context!! above assumes the fragment is still
                // attached.
                Toast.makeText(context, R.string.feedback_sent, Toast.LENGTH_SHORT).show()
                dismiss()
            })
    }

    private fun closeClick(view: View) {
        dismiss()
    }

    private fun updateSendEnabled(feedback: String) {
        // Enabled for any non-empty text, e.g. a single space; sendClick does the blank check.
        requireView().findViewById<Button>(R.id.buttonSend).isEnabled = feedback.isNotEmpty()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // text change
        view.findViewById<EditText>(R.id.editTextFeedback).addAfterTextChangedListener {
            // Re-checked after every edit, so Send follows the field's current contents.
            updateSendEnabled(
                it.toString()
            )
        }
        // send click
        view.findViewById<Button>(R.id.buttonSend).setOnClickListener { sendClick(it) }
        // close click
        view.findViewById<Button>(R.id.buttonClose).setOnClickListener { closeClick(it) }
    }
}
