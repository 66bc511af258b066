/*
 * A LinearLayoutManager that can ask RecyclerView to prefetch extra items beyond its usual
 * adjacent prefetch. The orientation helper is built once in the constructor and measures how far
 * the edge child reaches past the padding edge.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class PreloadLinearLayoutManager extends LinearLayoutManager {
    private int preloadCount = 0;
    private OrientationHelper orientationHelper;

    public PreloadLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initOrientationHelper();
    }

    /**
     * Direction -1 picks the first attached child, and any other value picks the last one.
     */
    private View getPreloadChild(int direction) {
        int anchor;
        if (direction == -1) {
            anchor = 0;
        } else {
            anchor = getChildCount() - 1;
        }
        return getChildAt(anchor);
    }

    private void initOrientationHelper() {
        this.orientationHelper = OrientationHelper.createOrientationHelper(this, getOrientation());
    }

    // When scrolling forward, also prefetches up to preloadCount items past the last attached child.
    @Override
    public void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry layoutPrefetchRegistry) {
        int delta;
        super.collectAdjacentPrefetchPositions(dx, dy, state, layoutPrefetchRegistry);
        if (getOrientation() == RecyclerView.HORIZONTAL) {
            delta = dx;
        } else {
            delta = dy;
        }
        if (getChildCount() != 0 && delta != 0) {
            int direction;
            if (delta > 0) {
                direction = 1;
            } else {
                direction = -1;
            }
            View anchorView = getPreloadChild(direction);
            // The position one step past the anchor in the scroll direction.
            int anchorPos = getPosition(anchorView) + direction;
            if (direction == 1) {
                // How far the last child extends past the end padding edge; the value is clamped
                // to zero when it is passed to the registry.
                int start = this.orientationHelper.getDecoratedEnd(anchorView) - this.orientationHelper.getEndAfterPadding();
                // With the last child at position 9 and preloadCount 3, anchorPos is 10 and the
                // loop adds positions 11, 12 and 13, skipping any that fall outside the adapter's
                // range.
                for (int i = anchorPos + 1; i < this.preloadCount + anchorPos + 1; i++) {
                    if (i >= 0 && i < state.getItemCount()) {
                        layoutPrefetchRegistry.addPosition(i, Math.max(0, start));
                    }
                }
            }
        }
    }
}
