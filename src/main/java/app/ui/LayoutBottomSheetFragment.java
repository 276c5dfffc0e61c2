/*
 * Bottom sheet dialog fragment that inflates one layout resource under a full-screen dialog theme
 * overlay. The layout must be set through setLayoutResId before the view is created.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chat.StyleRes;

import kotlin.jvm.internal.Intrinsics;

public class LayoutBottomSheetFragment extends BottomSheetDialogFragment {
    private Integer layoutResId;
    
    public final void setLayoutResId(final Integer layoutResId) {
        this.layoutResId = layoutResId;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // The inflater is cloned with this themed context, so the overlay's attributes apply to
        // every inflated view.
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this.getActivity(), StyleRes.ThemeOverlay_App_FullScreenDialog);
        final Integer layoutResId = this.layoutResId;
        // An unset layout id fails here with NullPointerException.
        Intrinsics.checkNotNull((Object)layoutResId);
        return inflater.cloneInContext((Context)contextThemeWrapper).inflate((int)layoutResId, container, false);
    }
}
