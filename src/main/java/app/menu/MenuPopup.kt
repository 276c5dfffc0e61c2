package app.menu

import android.content.Context

/**
 * A MenuDialog without a title, for long-press menus.
 */
class MenuPopup(context: Context, menuRes: Int, onItemClick: (MenuEntry) -> Unit) :
    MenuDialog(context, menuRes, dialogItemListener = onItemClick)
