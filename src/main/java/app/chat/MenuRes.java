package app.chat;

import kr.pelvara.common.R;

/**
 * Menu resource ids, the same values as R.menu.
 */
public final class MenuRes {
    public static final int blockedUserMenu = R.menu.blocked_user_menu;
    public static final int matchingHistoryMenu = R.menu.matching_history_menu;
    public static final int message_text = R.menu.message_text;
}
