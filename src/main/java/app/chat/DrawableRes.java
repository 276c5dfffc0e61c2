/*
 * Copies drawable ids from the common module's R.drawable into static constants, so code in
 * app.chat can name these icons through one class. Each field is set once, when the class is
 * initialised, and holds the same int as the R field it reads.
 */
package app.chat;

import kr.pelvara.common.R;

/**
 * Drawable ids, the same values as R.drawable.
 */
public final class DrawableRes {
    /**
     * Every name matches its R.drawable name exactly, so renaming a drawable file must be repeated
     * here or this class stops compiling.
     */
    public static final int collapse = R.drawable.collapse;
    public static final int expand = R.drawable.expand;
    public static final int ic_camera_back = R.drawable.ic_camera_back;
    public static final int ic_camera_front = R.drawable.ic_camera_front;
    public static final int ic_man_36dp = R.drawable.ic_man_36dp;
    public static final int ic_man_gray_24dp = R.drawable.ic_man_gray_24dp;
    public static final int ic_mic_off = R.drawable.ic_mic_off;
    public static final int ic_mic_on = R.drawable.ic_mic_on;
    public static final int ic_play = R.drawable.ic_play;
    public static final int ic_record = R.drawable.ic_record;
    public static final int ic_stop = R.drawable.ic_stop;
    public static final int ic_transgender_black_24dp = R.drawable.ic_transgender_black_24dp;
    public static final int ic_video_off = R.drawable.ic_video_off;
    public static final int ic_video_on = R.drawable.ic_video_on;
    public static final int ic_woman_36dp = R.drawable.ic_woman_36dp;
    public static final int ic_woman_gray_24dp = R.drawable.ic_woman_gray_24dp;
}
