/*
 * Makes a floating action button slide off the bottom of the screen as an AppBarLayout scrolls up.
 * It registers the app bar as a layout dependency and recomputes the button's vertical translation
 * each time the app bar moves.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mobi.calrono.app.util.AppUtils;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {

    private int scrollRange;

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        scrollRange = AppUtils.getActionBarHeight(context);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        boolean result = super.onDependentViewChanged(parent, child, dependency);

        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            int distanceToScroll = child.getHeight() + fabBottomMargin;
            // Example: a 56 px button with a 16 px bottom margin and a 56 px scroll range, and an
            // app bar at y = -28, gives a ratio of -0.5 and a translation of 36 px downward. At y
            // = -56 the button is pushed down its full 72 px.
            float ratio = dependency.getY() / (float) scrollRange;
            float translationY = -distanceToScroll * ratio;
            child.setTranslationY(translationY);
        }

        return result;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        boolean result = super.layoutDependsOn(parent, child, dependency);
        return result || (dependency instanceof AppBarLayout);
    }
}
