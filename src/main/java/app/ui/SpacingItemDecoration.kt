/*
 * Gives every RecyclerView item fixed left, right and bottom spacing, and a top margin only for
 * the first row of a grid.
 */
package app.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    private val spacingHorizontal: Int,
    private val spacingBottom: Int
) :
    RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.right = spacingHorizontal
        outRect.left = spacingHorizontal
        outRect.bottom = spacingBottom
        // Only items in the first row of a grid get a top margin
        val layoutManager = parent.layoutManager
        // Non-grid layouts get 0, so no item gets a top margin.
        val spanCount = if (layoutManager is GridLayoutManager) layoutManager.spanCount else 0
        // With spanCount 3, positions 0 to 2 get a top of spacingBottom and position 3 gets 0.
        if (parent.getChildAdapterPosition(view) < spanCount) {
            outRect.top = spacingBottom
        } else {
            outRect.top = 0
        }
    }
}
