package app.chat;

import kr.pelvara.common.R;

/**
 * Style ids, the same values as R.style.
 */
public final class StyleRes {
    public static final int ThemeOverlay_App_FullScreenDialog = R.style.ThemeOverlay_App_FullScreenDialog;
}
