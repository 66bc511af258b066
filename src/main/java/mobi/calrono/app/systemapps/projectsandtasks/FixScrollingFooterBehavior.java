/*
 * Keeps a scrolling view's bottom padding equal to how far the app bar above it is still expanded,
 * so content at its bottom stays reachable. CoordinatorLayout calls onDependentViewChanged
 * whenever the app bar moves. The override lets the parent behavior position the view, then
 * updates the padding.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {

    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixScrollingFooterBehavior() {
        super();
    }

    /**
     * getTop runs from minus the scroll range, fully collapsed, to 0, fully expanded. A range of
     * 200 and a top of -50 give 150, and full collapse gives 0.
     */
    private int computeAppBarOffset(AppBarLayout appBarLayout) {
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }


    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (this.appBarLayout == null) {
            // The first dependency is cached, and later calls reuse it for the offset.
            appBarLayout = (AppBarLayout) dependency;
        }

        boolean result = super.onDependentViewChanged(parent, child, dependency);

        int offset = computeAppBarOffset(appBarLayout);

        boolean paddingChanged = offset != child.getPaddingBottom();

        // Padding is changed and layout requested only when the offset differs, which avoids a
        // relayout on every move.
        if (paddingChanged) {
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), offset);
            child.requestLayout();
        }

        // True tells CoordinatorLayout the child changed, either through its own padding or the
        // parent's repositioning.
        return paddingChanged || result;
    }

}
