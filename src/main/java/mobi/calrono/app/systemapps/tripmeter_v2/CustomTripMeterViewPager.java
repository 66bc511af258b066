/*
 * A ViewPager whose drag-to-change-page behaviour can be switched off through setSwipeEnabled;
 * swiping starts enabled.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomTripMeterViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public CustomTripMeterViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, the short-circuit skips super entirely, so touches are neither
        // intercepted from child views nor used to scroll pages.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev) ;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }
}
