/*
 * Shows a list of MenuEntry rows in a RecyclerView, inflating each row from a caller-given layout
 * id. Binding fills an icon and title and passes the bound entry to the optional click listener.
 */
package app.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R

open class MenuAdapter(
    private val menuItems: List<MenuEntry>,
    val onItemClickListener: ((MenuEntry) -> Unit)?,
    private val listItemLayoutId: Int,
    private val showIcon: Boolean
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {
    /**
     * The row layout must contain views with ids icon and title, since both are looked up when the
     * holder is built.
     */
    open class MenuViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)

        val title: TextView = itemView.findViewById(R.id.title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the row itself.
        val view = layoutInflater.inflate(
            listItemLayoutId,
            parent,
            false
        )
        return MenuViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        val item = menuItems.get(position)
        // Hidden when icons are off or the entry has none; e.g. showIcon true with a null icon
        // gives GONE.
        holder.icon.visibility =
            if (showIcon && item.icon != null) View.VISIBLE else View.GONE
        holder.icon.setImageDrawable(item.icon)
        holder.title.text = item.title
        // The listener captures the entry bound at this position; with no listener set, clicks do
        // nothing.
        holder.itemView.setOnClickListener {
            onItemClickListener?.invoke(
                item
            )
        }
    }

    override fun getItemCount() = menuItems.size
}
