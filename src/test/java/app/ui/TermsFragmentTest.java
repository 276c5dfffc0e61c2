package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

import kr.pelvara.common.AppTestBase;
import kr.pelvara.common.ChattingActivity;
import kr.pelvara.common.R;

public class TermsFragmentTest extends AppTestBase {

    @Test
    public void agreementLinksOpenTheirPagesAndAgreeCloses() {
        ChattingActivity a = Robolectric.buildActivity(ChattingActivity.class).setup().get();
        idle(300);
        shadowOf(a).clickMenuItem(R.id.action_terms);
        idle(100);
        TermsFragment terms = (TermsFragment) a.getSupportFragmentManager().findFragmentByTag("TermsDialog");
        TextView text = terms.requireView().findViewById(R.id.terms_text);
        assertEquals(a.getString(R.string.agree_private_policy), text.getText().toString());

        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        Map<String, String> pages = new HashMap<>();
        for (ClickableSpan link : links) {
            link.onClick(text);
            pages.put(spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString(),
                    shadowOf(a).getNextStartedActivity().getDataString());
        }
        assertEquals(Map.of(a.getString(R.string.terms_of_service), "https://docs.example/policy/eula-last.html",
                a.getString(R.string.privacy_policy), "https://docs.example/policy/privacy-last.html"), pages);

        terms.requireView().findViewById(R.id.agree_button).performClick();
        idle(100);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("TermsDialog"));
    }
}
