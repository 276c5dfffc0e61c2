package app.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.base.BaseDialogFragment
import kr.pelvara.common.R

/**
 * Asks the user to confirm deleting the account. onConfirm gets true for the delete button and
 * false for cancel.
 */
class DeleteAccountDialogFragment : BaseDialogFragment() {

    var onConfirm: ((Boolean) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.delete_account_title)
            .setMessage(R.string.delete_account_message)
            .setPositiveButton(R.string.delete_account_confirm) { _, _ -> onConfirm?.invoke(true) }
            .setNegativeButton(R.string.cancel) { _, _ -> onConfirm?.invoke(false) }
            .create()
    }
}
