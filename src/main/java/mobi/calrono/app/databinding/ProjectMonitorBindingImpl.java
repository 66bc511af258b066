/*
 * Builds the concrete binding for a tabbed screen with a CoordinatorLayout root, an app bar
 * holding an included toolbar binding, a tab layout and a pager, and fills a TabbedAppBarBinding.
 * Bit 0x1 of dirtyFlags marks a toolbar change and bit 0x2 a full invalidation. invalidateAll,
 * hasPendingBindings and executeBindings each also act on the included toolbar binding, so the
 * screen and its toolbar are invalidated, checked and bound together.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.BR;

public class ProjectMonitorBindingImpl extends mobi.calrono.app.databinding.TabbedAppBarBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // The include table has 8 entries, one per slot; the toolbar layout is listed as a child
        // of slot 0 and its binding goes into slot 3.
        includes = new ViewDataBinding.IncludedLayouts(8);
        includes.setIncludes(
            0
            , new String[] {"calrono_default_toolbar"}
            , new int[] {3}
            , new int[] {mobi.calrono.app.R.layout.calrono_default_toolbar});
        viewIds = new android.util.SparseIntArray();
        // Slots 1 and 3 are absent: slot 3 is filled through the include table and slot 1, the app
        // bar, is found through its tag, which the constructor clears.
        viewIds.put(mobi.calrono.app.R.id.projectMonitor, 2);
        viewIds.put(mobi.calrono.app.R.id.viewPager, 4);
        viewIds.put(mobi.calrono.app.R.id.tabLayout, 5);
        viewIds.put(mobi.calrono.app.R.id.layout, 6);
        viewIds.put(mobi.calrono.app.R.id.elevationView, 7);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout rootLayout;

    public ProjectMonitorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 8 slots, covering the root, the app bar, the toolbar include and the
        // five ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, includes, viewIds));
    }
    private ProjectMonitorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves local field 0 for the included toolbar binding, the
        // only id onFieldChange handles.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.TextView) bindings[7]
            , (android.widget.LinearLayout) bindings[6]
            , (android.view.View) bindings[2]
            , (com.google.android.material.tabs.TabLayout) bindings[5]
            , (mobi.calrono.app.databinding.ToolbarLayoutBinding) bindings[3]
            , (androidx.viewpager.widget.ViewPager) bindings[4]
            );
        // The app bar and the root both carried mapping tags that are cleared here.
        this.appBar.setTag(null);
        this.rootLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Links the toolbar binding to this one as its containing binding, after the field has
        // been set by super.
        setContainedBinding(appBarInclude);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // After construction dirtyFlags is 0x2, the full-invalidation bit, not the 0x1
                // toolbar bit.
                dirtyFlags = 0x2L;
        }
        // Invalidates the toolbar too, so a single rebind covers both bindings.
        appBarInclude.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending toolbar work counts as pending for the screen even when its own dirtyFlags is 0.
        if (appBarInclude.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the toolbar; any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeAppBarInclude((mobi.calrono.app.databinding.ToolbarLayoutBinding) object, fieldId);
        }
        return false;
    }
    // marks the included toolbar as dirty when any of its fields change
    private boolean onChangeAppBarInclude(mobi.calrono.app.databinding.ToolbarLayoutBinding AppBarInclude, int fieldId) {
        // Only BR._all, meaning the whole toolbar object changed, sets a flag; other field ids
        // return false and leave the flags untouched.
        if (fieldId == BR._all) {
            synchronized(this) {
                    // OR keeps bits already set, so a pending 0x2 becomes 0x3.
                    dirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
        // After clearing its own flags it binds the toolbar, so one bind of this screen also
        // updates the included layout.
        executeBindingsOn(appBarInclude);
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
