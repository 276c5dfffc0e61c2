package res;

import kr.pelvara.common.R;

/**
 * Animation id, the same value as R.anim.
 */
public final class AnimRes {
    public static final int resId = R.anim.countdown_pulse;
}
