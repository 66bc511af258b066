/*
 * Shrinks each ViewPager page by its distance from the centre, keeping the pivot at the page's
 * middle, and makes pages more than one position away fully transparent.
 */
package mobi.calrono.app.feeds;

import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ScalePageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View pageView, float position) {
        // shrink by 15% per page of distance from the centre
        float scaleFactor = 0.15f * position;
        float scale = 0;
        if (position < 0) {
            scale = (1.0f + scaleFactor);
        } else {
            scale = Math.abs(1.0f - scaleFactor);
        }
        Log.v("scale",scale+"   pos: " + position);

        pageView.setScaleX(scale);
        pageView.setScaleY(scale);
        pageView.setPivotX(pageView.getWidth() * 0.5f);
        pageView.setPivotY(pageView.getHeight() * 0.5f);
        // Within one position the scale is at most 1, so alpha works out to 1 + 0.15 × |position|
        // and never drops below 1; at position 0.5 that is scale 0.925 and alpha 1.075.
        pageView.setAlpha(position < -1f || position > 1f ? 0f : 1f - (scale - 1.0f));
    }
}
