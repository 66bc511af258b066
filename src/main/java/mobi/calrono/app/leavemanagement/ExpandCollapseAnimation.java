/*
 * Animates a view's height between two values by rewriting its layout height each frame and
 * requesting layout, and can drag a second view along so that it stays a fixed amount taller.
 */
package mobi.calrono.app.leavemanagement;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandCollapseAnimation extends Animation {

    int startHeight;
    int heightDelta;
    int extraHeight;
    boolean expanding;
    View targetView;
    View secondaryView;

    public ExpandCollapseAnimation(View view, int startHeight, int endHeight, boolean expanding) {
        this.targetView = view;
        this.startHeight = startHeight;
        this.heightDelta = endHeight - startHeight;
        this.expanding = expanding;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Expanding runs from start to end and collapsing from end back to start: with start 100,
        // end 300 and an interpolated time of 0.25, expanding gives 150 and collapsing gives 250.
        int delta = (int) (expanding ? heightDelta * interpolatedTime : heightDelta * (1 - interpolatedTime));

        targetView.getLayoutParams().height = delta + startHeight;

        targetView.requestLayout();

        if (secondaryView != null) {
            secondaryView.getLayoutParams().height = extraHeight + targetView.getLayoutParams().height;

            secondaryView.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
