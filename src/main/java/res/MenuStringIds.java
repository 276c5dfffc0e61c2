package res;

import kr.pelvara.common.R;

/**
 * Menu resource ids, the same values as R.menu.
 */
public final class MenuStringIds {
    public static final int otherUserMenu = R.menu.other_user_menu;
}
