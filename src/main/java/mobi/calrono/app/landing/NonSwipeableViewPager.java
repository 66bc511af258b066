/*
 * Provides a ViewPager that ignores all user touches, so pages change only through code, and slows
 * programmatic page changes by replacing the pager's private scroller through reflection. The
 * inner scroller decelerates and forces one fixed duration on every scroll it starts.
 */
package mobi.calrono.app.landing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        replaceScroller();
    }

    // Swaps the pager's internal scroller field for one with a fixed scroll duration
    private void replaceScroller() {
        try {
            // The lookup depends on ViewPager's private field being named mScroller; if it is
            // absent or inaccessible the stack trace is printed and the default scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, new SlowScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Never intercepting or consuming touches means swipes pass through to children or parents
        // and never move the pager.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    public class SlowScroller extends Scroller {

        public SlowScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Whatever duration the pager asks for is replaced by 350 ms, so every page change
            // animates for the same time regardless of distance.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }
}
