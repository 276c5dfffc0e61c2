/*
 * Dialog showing the agreement text with two tappable phrases, terms of service and privacy
 * policy, each opening a fixed policy web page. An agree button closes the dialog. The constructor
 * sets the layout, and onViewCreated wires the button, finds each phrase inside the full agreement
 * string and puts a ClickableSpan over it.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.chat.IdRes;
import app.chat.LayoutRes;
import app.chat.StringIds;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TermsFragment extends BaseLayoutDialogFragment {
    
    public TermsFragment() {
        this.setLayoutResId(LayoutRes.fragment_terms);
    }
    
    private static final void onAgreeButtonClick(final TermsFragment this$0, final View v) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // Agreeing only dismisses; nothing is stored.
        this$0.dismiss();
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        final View view2 = this.getView();
        ((Button)((view2 == null) ? null : view2.findViewById(IdRes.agree_button))).setOnClickListener(s -> onAgreeButtonClick(this, s));
        final String text = this.getString(StringIds.agree_private_policy);
        Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.agree_private_policy)");
        final String text2 = this.getString(StringIds.terms_of_service);
        Intrinsics.checkNotNullExpressionValue(text2, "getString(R.string.terms_of_service)");
        final String text3 = this.getString(StringIds.privacy_policy);
        Intrinsics.checkNotNullExpressionValue(text3, "getString(R.string.privacy_policy)");
        // Each span covers the first match of its phrase. Example: for phrase "Terms" in "Agree to
        // Terms", the span runs from 9 to 14. A missing phrase gives -1, and setSpan then throws
        // IndexOutOfBoundsException.
        final int tosStartIndex = text.indexOf(text2);
        final int privacyStartIndex = text.indexOf(text3);
        final SpannableString spannable = new SpannableString((CharSequence)text);
        spannable.setSpan((Object)new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                Intrinsics.checkNotNullParameter(widget, "widget");
                // An ACTION_VIEW intent lets an app that handles web links open the page.
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://docs.example/policy/eula-last.html"));
                startActivity(intent);
            }
        }, tosStartIndex, tosStartIndex + text2.length(), 18);
        // Same handling as above for the privacy policy phrase, opening its own page.
        spannable.setSpan((Object)new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                Intrinsics.checkNotNullParameter(widget, "widget");
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("https://docs.example/policy/privacy-last.html"));
                startActivity(intent);
            }
        }, privacyStartIndex, privacyStartIndex + text3.length(), 0);
        final View view3 = this.getView();
        ((TextView)((view3 == null) ? null : view3.findViewById(IdRes.terms_text))).setText((CharSequence)spannable);
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it onClick
        // never fires.
        final View view4 = this.getView();
        ((TextView)((view4 == null) ? null : view4.findViewById(IdRes.terms_text))).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
