package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.common.ChatUser;
import kr.pelvara.common.ChatScreenTestBase;
import kr.pelvara.common.R;

/** Reporting the stranger from the chat screen. */
public class ReportDialogFragmentTest extends ChatScreenTestBase {

    @Test
    public void directReasonNeedsADetailAndTheReportReachesTheBackend() throws IOException {
        chat();
        long partnerId = ChatUser.getUserId();
        a.findViewById(R.id.reportButton).performClick();
        idle(200);
        View v = ((ReportDialogFragment) a.getSupportFragmentManager().findFragmentByTag("reportDialog")).requireView();
        Button report = v.findViewById(R.id.buttonReport);
        assertFalse(report.isEnabled());
        click(v, R.id.radioButtonDirect);
        assertTrue(report.isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.editTextDetail).getVisibility());
        click(v, R.id.buttonReport);
        assertEquals(a.getString(R.string.report_direct_reason_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) v.findViewById(R.id.editTextDetail)).setText("asked for money");
        idle(1600);
        click(v, R.id.buttonReport);
        until(() -> a.getSupportFragmentManager().findFragmentByTag("reportDialog") == null);
        assertEquals(a.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        String received = backend.received.get(backend.received.size() - 1);
        assertTrue(received, received.endsWith("-> " + partnerId + ": DIRECT asked for money"));
    }
}
