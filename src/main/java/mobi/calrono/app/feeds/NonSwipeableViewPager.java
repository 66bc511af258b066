/*
 * A ViewPager that ignores all touch input, so pages change only through code. The enabled flag is
 * kept in its own field and returned by isEnabled, without affecting touch handling.
 */
package mobi.calrono.app.feeds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    private boolean swipeEnabled = true;
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {

        return this.swipeEnabled;    }

    @Override
    public void setEnabled(boolean enable) {

        this.swipeEnabled = enable;    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }
}
