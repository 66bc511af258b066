/*
 * Process-wide static registry of the current navigation objects: a landing fragment, a workflow
 * object, the content view, a menu item, the view pager with its adapter, the tab layout and an
 * enabled flag. Every field is public and static, so callers can read or replace a value through
 * its getter and setter or directly, and all callers share one copy. Nothing is cleared
 * automatically. Each value stays until someone sets it again, and each getter returns null until
 * its setter has run.
 */
package mobi.calrono.appsv2;

import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public final class NavigationHolder {
    public static AppLandingFragment primaryFragment;

    /**
     * Has the same type as pagerAdapter, but the two are set separately and can hold different
     * objects.
     */
    public static WorkflowActivity secondaryFragment;

    @Nullable
    public static View contentView;

    @Nullable
    public static MenuItem menuItem;

    public static ViewPager viewPager;

    public static WorkflowActivity pagerAdapter;

    public static TabLayout tabLayout;

    /**
     * False until setEnabled is called.
     */
    public static boolean enabled;


    @Nullable
    public static final AppLandingFragment getPrimaryFragment() {
        return primaryFragment;
    }

    @Nullable
    public static final WorkflowActivity getSecondaryFragment() {
        return secondaryFragment;
    }

    @Nullable
    public static final View getContentView() {
        return contentView;
    }

    @Nullable
    public static final MenuItem getMenuItem() {
        return menuItem;
    }

    @Nullable
    public static final ViewPager getViewPager() {
        return viewPager;
    }

    public static final void setViewPager(@Nullable ViewPager pager) {
        viewPager = pager;
    }

    @Nullable
    public static final WorkflowActivity getPagerAdapter() {
        return pagerAdapter;
    }

    public static final void setPagerAdapter(@Nullable WorkflowActivity adapter) {
        pagerAdapter = adapter;
    }

    @Nullable
    public static final TabLayout getTabLayout() {
        return tabLayout;
    }

    public static final void setTabLayout(@Nullable TabLayout layout) {
        tabLayout = layout;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setPrimaryFragment(@Nullable AppLandingFragment fragment) {
        primaryFragment = fragment;
    }

    public static final void setSecondaryFragment(@Nullable WorkflowActivity fragment) {
        secondaryFragment = fragment;
    }

    public static final void setContentView(@Nullable View view) {
        contentView = view;
    }

    public static final void setMenuItem(@Nullable MenuItem item) {
        menuItem = item;
    }

    public static final void setEnabled(boolean value) {
        enabled = value;
    }
}
