/*
 * Gives each RecyclerView grid cell a bottom gap, a top gap only in the first row, and left and
 * right gaps picked by the cell's column, so that outer edges get the full spacing and inner edges
 * get half of it. The constructor takes spacing first and span count second, and RecyclerView
 * calls getItemOffsets for each child as it lays it out.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
        int position = parent.getChildLayoutPosition(view); // item position

        // spacing for left n right
        if (spanCount == 1) {
            outRect.left = spacing;
            outRect.right = spacing;
        } else if (spanCount <= 2) {
            // This assignment form sets left to the full spacing and right to half of it. With two
            // columns and spacing 10, even positions get left 10 and right 5, and odd positions
            // get left 5 and right 10.
            if (position == 0)
                outRect.right = (outRect.left = spacing) / 2;
            else if (position % spanCount != 0) {
                outRect.left = spacing / 2;
                outRect.right = spacing;
            } else
                outRect.right = (outRect.left = spacing) / 2;
        } else if (position == 0) {
            outRect.right = (outRect.left = spacing) / 2;
        } else if (position % spanCount == 0) {
            outRect.right = (outRect.left = spacing) / 2;
        } else if ((position % spanCount) == (spanCount - 1)) {
            outRect.left = spacing / 2;
            outRect.right = spacing;
        } else {
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;
        }

        // spacing for top
        if (position < spanCount)
            outRect.top = spacing;
        else
            outRect.top = 0;
    }
}
