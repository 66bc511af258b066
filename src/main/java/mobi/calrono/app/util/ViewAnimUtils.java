/*
 * expand and collapse each animate a view's layout height with an anonymous Animation that
 * rewrites the height on every frame and requests layout; willChangeBounds tells the framework
 * that layout changes.
 */
package mobi.calrono.app.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from zero height to its wrapped height, or shrinks it to nothing, over duration ms.
 */
public class ViewAnimUtils {

    public static void expand(final View view, int duration) {
        // Measures at the parent's current width with unbounded height to learn the natural
        // height; the parent must be a View that has been laid out, or the width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // The height is zeroed before the view turns visible, so it does not flash at full size.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Halfway to a 300 px target the height is 150; the last frame switches to
                // WRAP_CONTENT so the view can still resize with its content.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    public static void collapse(final View view, int duration) {
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    // From 200 px, a quarter of the way through gives 200 - 50 = 150; at the end
                    // the view is hidden rather than set to height 0.
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        view.startAnimation(animation);
    }
}
