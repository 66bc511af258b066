package mobi.calrono.app.systemapps.projectsandtasks

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    private val firstItemLeftMargin: Int,
    private val otherItemLeftMargin: Int,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        // An adapter position of 0 picks firstItemLeftMargin and any other value picks
        // otherItemLeftMargin. Only the left offset is set; the other sides stay 0.
        val lastPos = parent.getChildAdapterPosition(view).let {
            if (it == 0) firstItemLeftMargin else otherItemLeftMargin
        }
        outRect.left = lastPos
    }
}
