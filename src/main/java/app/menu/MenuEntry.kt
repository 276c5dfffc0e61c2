package app.menu

import android.graphics.drawable.Drawable

/**
 * One item of an inflated menu resource, as MenuAdapter shows it.
 */
data class MenuEntry(val itemId: Int, val title: CharSequence?, val icon: Drawable?) {
    /** The item id under the name the search screen reads. */
    val id: Int get() = itemId
}
