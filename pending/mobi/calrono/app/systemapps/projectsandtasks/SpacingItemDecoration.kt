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
        // A result of 0 from parent.f0 picks firstItemLeftMargin and any other value picks
        // otherItemLeftMargin. Only the left offset is set; the other sides stay 0.
        val lastPos = parent.f0(view).let {
            if (it == 0) firstItemLeftMargin else otherItemLeftMargin
        }
        outRect.left = lastPos
    }
}
