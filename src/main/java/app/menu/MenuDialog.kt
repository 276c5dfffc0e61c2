/*
 * Turns a menu resource into a list dialog. The constructor inflates the menu once and keeps its
 * visible items. show then builds an AlertDialog holding a RecyclerView of those items, with the
 * closing rules from options. show can be called again and each call builds a new dialog from the
 * same items.
 */
package app.menu

import android.annotation.SuppressLint
import android.content.Context
import android.view.MenuInflater
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.pelvara.common.R

/**
 * Lists the visible items of a menu resource in a dialog titled with title. Choosing an item closes
 * the dialog and passes the item to dialogItemListener.
 */
open class MenuDialog(
    context: Context,
    menuStringResIds: Int,
    private val title: String? = null,
    private val dialogItemListener: ((MenuEntry) -> Unit)? = null,
    private val onDismiss: (() -> Unit)? = null,
    private val options: MenuDialogOptions? = null,
    private val showIcon: Boolean = false
) {
    /**
     * MenuBuilder is a restricted AppCompat class, hence the lint suppression; items keep their
     * menu order and hidden ones are dropped.
     */
    @SuppressLint("RestrictedApi")
    private val menuItems: List<MenuEntry> = MenuBuilder(context).let { menu ->
        MenuInflater(context).inflate(menuStringResIds, menu)
        (0 until menu.size()).map { menu.getItem(it) }
            .filter { it.isVisible }
            .map { MenuEntry(it.itemId, it.title, it.icon) }
    }

    fun show(context: Context) {
        // No options means both cancelable and canceledOnTouchOutside are true.
        val options = options ?: MenuDialogOptions()
        // lateinit because the adapter's click lambda refers to dialog before it is assigned;
        // clicks can only come after show, when it is set.
        lateinit var dialog: AlertDialog
        val listView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // Dismissing first closes the dialog before the listener runs, so the listener may
            // open another dialog without stacking.
            adapter = MenuAdapter(menuItems, { item ->
                dialog.dismiss()
                dialogItemListener?.invoke(item)
            }, R.layout.item_menu, showIcon)
        }
        // A null title gives a dialog with no title row.
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(listView)
            .setCancelable(options.cancelable)
            .setOnDismissListener { onDismiss?.invoke() }
            .create()
        // Set on the built dialog because the builder only offers cancelable, not this touch rule.
        dialog.setCanceledOnTouchOutside(options.canceledOnTouchOutside)
        dialog.show()
    }
}
