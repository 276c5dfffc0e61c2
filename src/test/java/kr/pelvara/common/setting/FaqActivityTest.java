package kr.pelvara.common.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import app.common.ChatUser;
import app.util.AppUtilsKt;
import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.R;

public class FaqActivityTest extends AppTestBase {

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    @Test
    public void faqAnswersToggleAndFeedbackIsSentWithAppAndDeviceLines() {
        FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
        idle(400);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("How do I find a partner?", ((TextView) row.findViewById(R.id.questionText)).getText().toString());
        View answer = row.findViewById(R.id.answerText);
        assertEquals(View.GONE, answer.getVisibility());
        row.findViewById(R.id.itemLayout).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        row.findViewById(R.id.itemLayout).performClick();
        assertEquals(View.GONE, answer.getVisibility());

        a.findViewById(R.id.feedbackButton).performClick();
        idle(100);
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("FeedbackDialog")).requireView();
        Button send = dialog.findViewById(R.id.buttonSend);
        assertFalse(send.isEnabled());
        ((EditText) dialog.findViewById(R.id.editTextFeedback)).setText("  ");
        send.performClick();
        idle(200);
        int before = backend.received.size();
        ((EditText) dialog.findViewById(R.id.editTextFeedback)).setText(" Great app ");
        assertTrue(send.isEnabled());
        send.performClick();
        idle(400);

        assertEquals(before + 1, backend.received.size());
        String sent = backend.received.get(before);
        assertTrue(sent, sent.endsWith(": Great app\n-------------------------\n\nApp Version : "
                + AppUtilsKt.getVersionName(a) + "\nDevice : " + Build.DEVICE + "\nUser Key : "
                + ChatUser.getUserUniqueKey() + "\nOS : " + Build.VERSION.SDK_INT + "\nMANUFACTURER : " + Build.MANUFACTURER));
        assertEquals(a.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("FeedbackDialog"));
    }
}
