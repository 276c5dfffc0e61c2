/*
 * Builds an AlertDialog around an inflated text field. The positive button trims the text and,
 * when anything remains, saves it through GreetingRepository before running callback.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.base.BaseDialogFragment
import app.data.GreetingRepository
import kr.pelvara.common.R

/**
 * Lets the user type a new auto greeting. Adding stores it in GreetingRepository, then runs
 * callback.
 */
class AddGreetingDialog : BaseDialogFragment() {

    var callback: (() -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with no parent because the AlertDialog, not a view group, will host it.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_greeting, null)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_greeting_title)
            .setView(view)
            .setPositiveButton(R.string.add_greeting_add) { _, _ ->
                val message = view.findViewById<EditText>(R.id.greetingInput).text.toString().trim()
                // Input of only spaces trims to empty, so nothing is stored and callback is not
                // run.
                if (message.isNotBlank()) {
                    GreetingRepository.instance.addGreeting(message)
                    callback?.invoke()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
