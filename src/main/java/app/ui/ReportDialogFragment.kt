/*
 * Bottom-sheet dialog for reporting a target by id with a chosen reason. A radio group picks the
 * reason; choosing the DIRECT button shows a detail field, and a change on any reason button
 * enables Report. Report clicks are throttled and call submitReport, which reads the reason from
 * the checked button's tag, requires detail text for DIRECT, then sends the report and dismisses
 * on success. The target id must be set before Report is pressed, or nothing is sent.
 */
package app.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatRadioButton
import app.R
import app.util.ApiProvider
import app.util.StringUtils
import app.util.showToastResource
import app.util.subscribeWithRetryDefaults
import com.jakewharton.rxbinding4.view.clicks
import java.util.concurrent.TimeUnit

class ReportDialogFragment : LayoutBottomSheetFragment() {
    /**
     * Null means submitReport silently skips sending.
     */
    var targetId: Long? = null

    // Kotlin callers set the target through this call; its JVM name keeps clear of the setter.
    @JvmName("assignTargetId")
    fun setTargetId(targetId: Long?) {
        // Assigns the property directly, so both ways of setting give the same state.
        this.targetId = targetId
    }

    init {
        setLayoutResId(R.layout.dialog_report)
    }

    private fun onDismissClick(view: View) {
        dismiss()
    }

    private fun submitReport() {
        val bottomSheetDialog = dialog!!
        // The id of the checked reason button in the group.
        val checkedReasonId = requireView().findViewById<RadioGroup>(R.id.radioGroupReason).checkedRadioButtonId

        // Each reason button carries its reason code as a String tag; that code is sent as-is.
        val reason = bottomSheetDialog.findViewById<View>(checkedReasonId).tag as String

        val detailDescription = requireView().findViewById<EditText>(R.id.editTextDetail).text.toString()

        // Only the DIRECT reason needs the free-text detail.
        val isDirect = "DIRECT" == reason

        // validate direct inputs
        if (isDirect && StringUtils.isAnyEmpty(detailDescription)) {
            // Shown instead of sending; the dialog stays open so the user can add detail.
            requireContext().showToastResource(R.string.report_direct_reason_empty, Toast.LENGTH_LONG)
            return
        }

        // Inside apply, this is the non-null target id passed to report.
        targetId?.apply {
            ApiProvider.getApiService().report(
                this,
                reason,
                detailDescription
            ).subscribeWithRetryDefaults(requireContext(), {
                // Reached only when the call succeeds; the dialog then closes.
                requireContext().showToastResource(R.string.report_sent, Toast.LENGTH_LONG)
                dismiss()
            })
        }
    }

    private fun onReasonGroupChecked(group: RadioGroup, checkedId: Int) {
        val directCheckboxId = requireView().findViewById<AppCompatRadioButton>(R.id.radioButtonDirect).id
        val detailDescription = requireView().findViewById<EditText>(R.id.editTextDetail)

        // The detail field is visible only while DIRECT is the checked reason, e.g. switching from
        // DIRECT to Spam hides it again.
        if (checkedId == directCheckboxId) {
            detailDescription.visibility = View.VISIBLE
        } else {
            detailDescription.visibility = View.GONE
        }
    }

    /**
     * Fires on both checking and unchecking, and isChecked is not read, so any reason change
     * enables Report.
     */
    private fun onSpamChecked(buttonView: CompoundButton, isChecked: Boolean) {
        requireView().findViewById<Button>(R.id.buttonReport)!!.isEnabled = true
    }

    private fun onHarassmentChecked(buttonView: CompoundButton, isChecked: Boolean) {
        requireView().findViewById<Button>(R.id.buttonReport)!!.isEnabled = true
    }

    private fun onDirectChecked(buttonView: CompoundButton, isChecked: Boolean) {
        requireView().findViewById<Button>(R.id.buttonReport)!!.isEnabled = true
    }

    private fun onFakeChecked(buttonView: CompoundButton, isChecked: Boolean) {
        requireView().findViewById<Button>(R.id.buttonReport)!!.isEnabled = true
    }

    private fun onOtherChecked(buttonView: CompoundButton, isChecked: Boolean) {
        requireView().findViewById<Button>(R.id.buttonReport)!!.isEnabled = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val reason = view.findViewById<RadioGroup>(R.id.radioGroupReason)
        // Drives the detail field's visibility; the per-button listeners below handle the Report
        // button.
        reason.setOnCheckedChangeListener { group, checkedId ->
            onReasonGroupChecked(
                group,
                checkedId
            )
        }

        view.findViewById<AppCompatRadioButton>(R.id.radioButtonSpam)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                onSpamChecked(
                    buttonView,
                    isChecked
                )
            }
        view.findViewById<AppCompatRadioButton>(R.id.radioButtonHarassment)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                onHarassmentChecked(
                    buttonView,
                    isChecked
                )
            }
        view.findViewById<AppCompatRadioButton>(R.id.radioButtonDirect)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                onDirectChecked(
                    buttonView,
                    isChecked
                )
            }
        view.findViewById<AppCompatRadioButton>(R.id.radioButtonFake)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                onFakeChecked(
                    buttonView,
                    isChecked
                )
            }

        view.findViewById<AppCompatRadioButton>(R.id.radioButtonOther)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                onOtherChecked(
                    buttonView,
                    isChecked
                )
            }

        view.findViewById<Button>(R.id.buttonClose).setOnClickListener { onDismissClick(it) }
        // throttleFirst passes the first click and drops any others within the next 1500 ms, so a
        // quick double tap submits once.
        view.findViewById<Button>(R.id.buttonReport).apply {
            // ignore repeated clicks within 1.5 seconds
            clicks().throttleFirst(1500L, TimeUnit.MILLISECONDS).subscribe {
                submitReport()
            }
        }
    }
}
