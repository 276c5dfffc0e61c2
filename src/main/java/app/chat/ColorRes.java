package app.chat;

import kr.pelvara.common.R;

/**
 * Colour ids, the same values as R.color. The default avatar colours are the male ones.
 */
public final class ColorRes {
    public static final int defaultAvatarBackground = R.color.male_background;
    public static final int defaultAvatarBorder = R.color.male_border;
    public static final int femaleAvatarBackground = R.color.female_background;
    public static final int femaleAvatarBorder = R.color.female_border;
    public static final int femaleBackground = R.color.female_background;
    public static final int femaleBorder = R.color.female_border;
    public static final int maleBackground = R.color.male_background;
    public static final int maleBorder = R.color.male_border;
}
