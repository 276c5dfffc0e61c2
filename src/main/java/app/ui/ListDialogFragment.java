/*
 * Dialog that shows a list of elements as single-choice rows and reports the tapped one. Labels
 * come from elementToStringFunction in onViewCreated. The optional title and subtitle are made
 * visible in onCreateView only when given. A tap calls onItemSelected with the element and its
 * position, then dismisses. All inputs arrive through the constructor and are kept in final
 * fields.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.base.BaseDialogFragment;

import app.chat.IdRes;
import app.chat.LayoutRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ListDialogFragment<E> extends BaseDialogFragment {
    /**
     * When null, the title text keeps the visibility set in its layout.
     */
    private final String title;
    private final String subtitle;
    /**
     * May be null; a tap then only dismisses.
     */
    private final Function2<E, Integer, Unit> onItemSelected;
    /**
     * Required; its result becomes each row's label.
     */
    private final Function1<E, String> elementToStringFunction;
    /**
     * Rows appear in this order, and click positions index back into this list.
     */
    private final List<E> dataList;
    
    public ListDialogFragment(final List<? extends E> dataList, final String title, final String subtitle, final Function2<? super E, ? super Integer, Unit> onItemSelected, final Function1<? super E, String> elementToStringFunction) {
        Intrinsics.checkNotNullParameter(dataList, "dataList");
        Intrinsics.checkNotNullParameter(elementToStringFunction, "elementToStringFunction");
        this.dataList = (List<E>)dataList;
        this.title = title;
        this.subtitle = subtitle;
        this.onItemSelected = (Function2<E, Integer, Unit>)onItemSelected;
        this.elementToStringFunction = (Function1<E, String>)elementToStringFunction;
    }

    /**
     * Used by the fragment manager when it recreates the dialog. The list and callbacks are not
     * kept, so the recreated dialog shows an empty list.
     */
    public ListDialogFragment() {
        this(Collections.emptyList(), null, null, null, DefaultToStringFunction.INSTANCE);
    }

    /**
     * Kotlin default-arguments bridge. Bits 2, 4 and 8 of mask null out title, subtitle and
     * onItemSelected, and bit 0x10 swaps in DefaultToStringFunction. Example: mask 0x18 keeps both
     * texts but uses no callback and String.valueOf labels.
     */
    public ListDialogFragment(final List dataList, final String title, final String subtitle, final Function2 onItemSelected, final Function1 elementToStringFunction, final int mask, final DefaultConstructorMarker marker) {
        this(dataList, (mask & 2) != 0 ? null : title, (mask & 4) != 0 ? null : subtitle, (mask & 8) != 0 ? null : onItemSelected,
                (mask & 0x10) != 0 ? DefaultToStringFunction.INSTANCE : elementToStringFunction);
    }
    
    /**
     * Adapter rows map one-to-one to dataList, so position picks the element that was labeled. The
     * dialog closes whether or not a callback is set.
     */
    private static final void onItemClicked(final ListDialogFragment this$0, final AdapterView parent, final View clickedView, final int position, final long id) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        final Object element = this$0.getDataList().get(position);
        final Function2 onItemSelected = this$0.getOnItemSelected();
        if (onItemSelected != null) {
            onItemSelected.invoke(element, position);
        }
        this$0.dismiss();
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = this.getActivity();
        // Needs an attached activity; a null getActivity() throws here.
        Intrinsics.checkNotNull((Object)activity);
        final FragmentActivity fragmentActivity = activity;
        final int itemLayoutResId = LayoutRes.dialog_simple_list_item_single_choice;
        final List<E> elements = this.dataList;
        // The label list is presized to dataList's size.
        final Collection<Object> labels = new ArrayList<Object>(CollectionsKt.collectionSizeOrDefault(elements, 10));
        for (final Object item : elements) {
            final E element = (E)item;
            final Function1<E, String> elementToStringFunction = this.getElementToStringFunction();
            // A null function fails here on the first element; an empty list never reaches this
            // check.
            Intrinsics.checkNotNull((Object)elementToStringFunction);
            labels.add(elementToStringFunction.invoke(element));
        }
        // ArrayAdapter puts each label into a row built from the single-choice item layout.
        final ArrayAdapter arrayAdapter = new ArrayAdapter(fragmentActivity, itemLayoutResId, (List)labels);

        final View view2 = this.getView();
        ((ListView)((view2 == null) ? null : view2.findViewById(IdRes.list_view))).setAdapter((ListAdapter) arrayAdapter);
        // Adapter and click listener go on the same list view, so positions stay aligned with
        // dataList.
        final View view3 = this.getView();
        ((ListView)((view3 == null) ? null : view3.findViewById(IdRes.list_view))).setOnItemClickListener((parent, clickedView, position, id) -> onItemClicked(this, parent, clickedView, position, id));
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        Intrinsics.checkNotNullExpressionValue((Object)dialog, "super.onCreateDialog(savedInstanceState)");
        // Feature 1 removes the window title bar; the layout carries its own title text.
        dialog.requestWindowFeature(1);
        return dialog;
    }
    
    public final List<E> getDataList() {
        return this.dataList;
    }
    
    public final Function1<E, String> getElementToStringFunction() {
        return this.elementToStringFunction;
    }
    
    public final Function2<E, Integer, Unit> getOnItemSelected() {
        return this.onItemSelected;
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated with no parent, so the root's XML layout params are not applied.
        final View inflate = inflater.inflate(LayoutRes.fragment_simple_list_dialog, (ViewGroup)null);
        final String title = this.title;
        // The title text is shown only when a title is given; the subtitle below follows the same
        // rule.
        if (title != null) {
            final View view = inflate;
            ((TextView)((view == null) ? null : view.findViewById(IdRes.title_text))).setVisibility(0);
            final View view2 = inflate;
            ((TextView)((view2 == null) ? null : view2.findViewById(IdRes.title_text))).setText((CharSequence)title);
        }
        final String subtitle = this.subtitle;
        if (subtitle != null) {
            final View view3 = inflate;
            ((TextView)((view3 == null) ? null : view3.findViewById(IdRes.subtitle_text))).setVisibility(0);
            final View view4 = inflate;
            ((TextView)((view4 == null) ? null : view4.findViewById(IdRes.subtitle_text))).setText((CharSequence)subtitle);
        }
        return inflate;
    }
}
