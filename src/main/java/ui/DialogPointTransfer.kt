package ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.ui.BaseLayoutDialogFragment
import app.util.ApiProvider
import app.util.subscribeWithRetryDefaults
import kr.pelvara.common.R
import kr.pelvara.common.chatting.http.PointTransferForm

/**
 * Lets the user send some of their points to the room partner (userId, shown by nickname). The
 * server checks the balance; the dialog closes once it has taken the transfer.
 */
class DialogPointTransfer : BaseLayoutDialogFragment() {

    var userId: Long = 0

    var nickname: String = ""

    init {
        setLayoutResId(R.layout.dialog_point_transfer)
    }

    private fun sendClick(view: View) {
        val point = requireView().findViewById<EditText>(R.id.editTextPoint).text.toString().toIntOrNull() ?: return
        ApiProvider.getApiService().transferPoint(PointTransferForm(userId, point))
            .subscribeWithRetryDefaults(requireContext(), {
                Toast.makeText(context, R.string.point_transfer_sent, Toast.LENGTH_SHORT).show()
                dismiss()
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textViewTransferTarget).text = getString(R.string.point_transfer_target, nickname)
        view.findViewById<Button>(R.id.buttonSend).setOnClickListener { sendClick(it) }
        view.findViewById<Button>(R.id.buttonClose).setOnClickListener { dismiss() }
    }
}
