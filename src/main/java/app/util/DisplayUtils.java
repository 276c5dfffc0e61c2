/*
 * Reads screen and system bar sizes in pixels from an activity's resources, and shows or hides the
 * soft keyboard for an EditText. setupTextWatcher turns a field into a single-line input by
 * stripping line breaks after every edit. The class holds no state; every method works from its
 * argument alone.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Screen measurements in pixels and soft keyboard helpers.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Pixels of the activity's current display metrics, so the value follows the present
     * orientation.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getSystemDimension(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getSystemDimension(activity, "navigation_bar_height");
    }

    /**
     * The height the theme gives the action bar; 0 when the theme sets none.
     */
    public static int getActionBarHeight(AppCompatActivity activity) {
        TypedValue typedValue = new TypedValue();
        // false here means the theme defines no actionBarSize; true with resolveRefs also follows
        // a reference to its final value.
        if (!activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return 0;
        }
        // Converts the packed dimension to whole pixels: 56dp at density 2.0 gives 112.
        return TypedValue.complexToDimensionPixelSize(typedValue.data, activity.getResources().getDisplayMetrics());
    }

    // 0 when the platform has no dimension of that name.
    private static int getSystemDimension(Activity activity, String name) {
        Resources resources = activity.getResources();
        // getIdentifier answers 0 when the platform has no resource of that name, which the check
        // below turns into a height of 0.
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static void showKeyboard(EditText editText) {
        // Focus first, because the input method only shows for the focused view; SHOW_IMPLICIT
        // lets the system decline.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so the field must be attached to a window for the
        // keyboard to close.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Keeps the field to one line: line breaks typed or pasted into it are removed.
     */
    public static void setupTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Walks from the end so a deletion never shifts characters not yet checked: a\nb\n
                // loses index 3, then index 1, leaving ab.
                for (int i = editable.length() - 1; i >= 0; i--) {
                    if (editable.charAt(i) == '\n') {
                        editable.delete(i, i + 1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
    }
}
