/*
 * Concrete binding for a pager screen under a CoordinatorLayout, filling the MainPagerBinding
 * fields from a 4-slot array. It has no variables of its own. Its only work is keeping the
 * included toolbar binding in step, forwarding invalidation, pending checks and execution to
 * appBarInclude.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public class ViewPagerLayoutBinding extends MainPagerBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final CoordinatorLayout coordinatorLayout;

    private long mDirtyFlags = -1L;

    static {
        // 4 slots. The root at 0 includes calrono_default_toolbar at 1, which becomes
        // appBarInclude. viewPager is at 2 and layout at 3.
        sIncludes = new ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, new String[]{"calrono_default_toolbar"}, new int[]{1}, new int[]{R.layout.calrono_default_toolbar});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.viewPager, 2);
        sViewsWithIds.put(R.id.layout, 3);
    }

    public ViewPagerLayoutBinding(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ViewPagerLayoutBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 1 is the included toolbar. Slot 3 becomes rootLayout, slot 1
        // appBarInclude and slot 2 viewPager, while the CoordinatorLayout at slot 0 is kept
        // privately.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[3]
            , (mobi.calrono.app.databinding.ToolbarLayoutBinding) bindings[1]
            , (androidx.viewpager.widget.ViewPager) bindings[2]
            );
        this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.coordinatorLayout.setTag(null);

         // Marks the toolbar binding as contained, so its rebind requests go through this binding
         // instead of being scheduled on their own.
         setContainedBinding(this.appBarInclude);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value marks pending work. The toolbar is invalidated too, so its
                // flag is set before the shared rebind runs.
                mDirtyFlags = 2L;
        }
        appBarInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending if either this binding's flag is set or the toolbar still has work.
        if (appBarInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs the toolbar's pending bindings as part of this pass, since its own requests are
        // routed here.
        executeBindingsOn(appBarInclude);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
