package mobi.calrono.app.leavemanagement;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * Moves width, height and the top, right and left margins linearly from their values at
 * construction to the targets.
 */
public class ViewResizeAnimation extends Animation {

    private View view;
    private int targetWidth;
    private int targetHeight;
    private int startWidth;
    private int startHeight;

    private int startTopMargin;
    private int startRightMargin;
    private int startLeftMargin;

    private int targetTopMargin = 0;
    private int targetRightMargin = 0;
    private int targetLeftMargin = 0;

    RelativeLayout.LayoutParams layoutParams;

    /**
     * Animates the view's size and margins from their current values to the given ones.
     *
     * @param width       Target view width
     * @param height      Target view height
     * @param topMargin   Target top margin
     * @param rightMargin Target right margin
     * @param leftMargin  Target left margin
     * @param endMode     Not used
     */
    public ViewResizeAnimation(View view, int width, int height, int topMargin, int rightMargin, int leftMargin, boolean endMode){

        view.getBackground();
        this.view = view;
        targetWidth = width;
        targetHeight = height;

        // Start size is read from the current layout, so the view should already be laid out;
        // otherwise the animation starts from 0.
        startWidth = view.getWidth();
        startHeight = view.getHeight();

        targetTopMargin = topMargin;
        targetRightMargin = rightMargin;
        targetLeftMargin = leftMargin;

        // The view must sit in a RelativeLayout for this cast to succeed. The params are changed
        // in place on each frame.
        layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        startTopMargin = layoutParams.topMargin;
        startRightMargin = layoutParams.rightMargin;
        startLeftMargin = layoutParams.leftMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Calculate the new view width
        int newWidth = startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);

        int newHeight = startHeight + (int) ((targetHeight - startHeight) * interpolatedTime);

        int newTopMargin = startTopMargin + (int) ((targetTopMargin - startTopMargin) * interpolatedTime);

        int newRightMargin = startRightMargin + (int) ((targetRightMargin - startRightMargin) * interpolatedTime);

        int newLeftMargin = startLeftMargin + (int) ((targetLeftMargin - startLeftMargin) * interpolatedTime);

        // Apply the new size and margins to the view
        view.getLayoutParams().width = newWidth;
        view.getLayoutParams().height = newHeight;

        layoutParams.topMargin = newTopMargin;

        layoutParams.rightMargin = newRightMargin;

        layoutParams.leftMargin = newLeftMargin;

        // Needed because the params were changed in place and not set again.
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
