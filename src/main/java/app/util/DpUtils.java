package app.util;

/**
 * Whole-pixel form of DensityUtil.dpToPx. The fraction is dropped, so at density 1.5, 1 dp gives 1 px.
 */
public final class DpUtils {
    private DpUtils() {
    }

    public static int dpToPx(int dp) {
        return (int) DensityUtil.INSTANCE.dpToPx(dp);
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }
}
