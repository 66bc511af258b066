/*
 * Builds the concrete binding for the dashboard screen, whose root is a RelativeLayout holding an
 * empty-state image, a frame, a folder pager with left and right navigation images, a bottom label
 * view and a non-swipeable pager. The constructor maps the tree into slots, passes the typed views
 * to the base class, tags the root and schedules a first bind. With no variables or observed
 * fields, dirtyFlags is the only binding state: invalidateAll sets bit 0x1, hasPendingBindings
 * reports it and executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class DashboardBindingImpl extends mobi.calrono.app.databinding.DashboardBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Slot numbers for the seven id-bearing views; slot 0 is the root.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(mobi.calrono.app.R.id.emptyImage, 1);
        viewIds.put(mobi.calrono.app.R.id.slideFrame, 2);
        viewIds.put(mobi.calrono.app.R.id.dashboadFolderPager, 3);
        viewIds.put(mobi.calrono.app.R.id.left_nav, 4);
        viewIds.put(mobi.calrono.app.R.id.right_nav, 5);
        viewIds.put(mobi.calrono.app.R.id.dashboardLabelBottomView, 6);
        viewIds.put(mobi.calrono.app.R.id.dashboardViewpager, 7);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;

    public DashboardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 8 slots: the root plus the seven ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includes, viewIds));
    }
    private DashboardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not slot order: slot 3 (folder pager)
        // comes first, then 6, 7, 1, 4, 5 and 2, so swapping two ImageView slots would still
        // compile but bind the wrong view.
        super(bindingComponent, root, 0
            , (androidx.viewpager.widget.ViewPager) bindings[3]
            , (android.view.View) bindings[6]
            , (mobi.calrono.app.feeds.NonSwipeableViewPager) bindings[7]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.FrameLayout) bindings[2]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // The root's mapping tag is cleared before this binding is stored on it as its root tag.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Leaves dirtyFlags at 0x1, so a bind is pending right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No local fields are observed, so no change is ever recorded.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting to 0 makes hasPendingBindings return false until the next invalidateAll.
            dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
