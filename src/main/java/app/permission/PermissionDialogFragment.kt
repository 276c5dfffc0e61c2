package app.permission

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.base.BaseDialogFragment
import kr.pelvara.common.R

/**
 * Tells the user which permissions the next step needs; agreeing runs onRequest, which asks the
 * system for them.
 */
class PermissionDialogFragment : BaseDialogFragment() {

    var onRequest: () -> Unit = {}

    var permissions: List<String> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val names = permissions.joinToString(", ") { it.substringAfterLast('.') }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.permission_dialog_title)
            .setMessage(getString(R.string.permission_dialog_message, names))
            .setPositiveButton(R.string.permission_dialog_allow) { _, _ -> onRequest() }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
