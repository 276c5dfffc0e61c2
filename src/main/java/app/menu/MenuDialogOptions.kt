package app.menu

/**
 * How a MenuDialog may be closed without choosing an item.
 */
data class MenuDialogOptions(val cancelable: Boolean = true, val canceledOnTouchOutside: Boolean = true)
