package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import mobi.calrono.app.feeds.NonSwipeableViewPager;

/**
 * Views of the dashboard screen (dashboard_mis_fragment), in the order DashboardBindingImpl passes
 * them.
 */
public abstract class DashboardBinding extends ViewDataBinding {
    @NonNull
    public final ViewPager dashboadFolderPager;
    @NonNull
    public final View dashboardLabelBottomView;
    @NonNull
    public final NonSwipeableViewPager dashboardViewpager;
    @NonNull
    public final ImageView emptyImage;
    @NonNull
    public final ImageView leftArrow;
    @NonNull
    public final ImageView rightArrow;
    @NonNull
    public final FrameLayout slideFrame;

    protected DashboardBinding(Object bindingComponent, View root, int localFieldCount,
            ViewPager dashboadFolderPager, View dashboardLabelBottomView, NonSwipeableViewPager dashboardViewpager,
            ImageView emptyImage, ImageView leftArrow, ImageView rightArrow, FrameLayout slideFrame) {
        super(bindingComponent, root, localFieldCount);
        this.dashboadFolderPager = dashboadFolderPager;
        this.dashboardLabelBottomView = dashboardLabelBottomView;
        this.dashboardViewpager = dashboardViewpager;
        this.emptyImage = emptyImage;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
        this.slideFrame = slideFrame;
    }
}
