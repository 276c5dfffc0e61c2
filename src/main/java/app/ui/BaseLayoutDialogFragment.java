/*
 * Base dialog fragment whose look comes from one layout resource that subclasses set with
 * setLayoutResId before the dialog or view is created. That same id feeds both the dialog content
 * and the fragment view.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.base.BaseDialogFragment;

import kotlin.jvm.internal.Intrinsics;

public class BaseLayoutDialogFragment extends BaseDialogFragment {
    private Integer layoutResId;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue((Object)dialog, "super.onCreateDialog(savedInstanceState)");
        // Feature 1 is the no-title window feature; Android requires it to be requested before
        // setContentView adds content.
        dialog.requestWindowFeature(1);
        final Integer layoutResId = this.layoutResId;
        // An unset layout id fails here with NullPointerException.
        Intrinsics.checkNotNull((Object)layoutResId);
        dialog.setContentView((int)layoutResId);
        final Window window = dialog.getWindow();
        if (window != null) {
            // -1 and -2 are the match-parent and wrap-content sizes, so the dialog fills the width
            // and wraps its height.
            window.setLayout(-1, -2);
        }
        return dialog;
    }

    public final void setLayoutResId(final Integer layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        final Integer layoutResId = this.layoutResId;
        Intrinsics.checkNotNull((Object)layoutResId);
        // attachToRoot is false, so the fragment manager attaches the view itself.
        return inflater.inflate((int)layoutResId, container, false);
    }
}
