/*
 * Converts density-independent pixels to pixels with the app's display metrics; for example, 8 dp
 * at density 2.0 gives 16 px.
 */
package app.util;

import android.util.TypedValue;

import app.core.AppContext;

public final class DensityUtil {
    public static final DensityUtil INSTANCE = new DensityUtil();

    private DensityUtil() {
    }

    public final float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppContext.getContext().getResources().getDisplayMetrics());
    }
}
