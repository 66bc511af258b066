/*
 * Builds the concrete binding for the task detail screen, whose app bar holds an included toolbar
 * binding. Bit 0x1 of dirtyFlags marks a toolbar change and bit 0x4 a full invalidation.
 * invalidateAll, hasPendingBindings and executeBindings each also act on the toolbar binding, so
 * the screen and its toolbar are invalidated, checked and bound together.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.BR;

public class TaskDetailBindingImpl extends mobi.calrono.app.databinding.TaskDetailBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // The include table has 7 entries, one per slot; the toolbar layout is a child of slot 1,
        // the app bar, and its binding goes into slot 2.
        includes = new ViewDataBinding.IncludedLayouts(7);
        includes.setIncludes(
            1
            , new String[] {"calrono_default_toolbar"}
            , new int[] {2}
            , new int[] {mobi.calrono.app.R.layout.calrono_default_toolbar});
        viewIds = new android.util.SparseIntArray();
        // Slots 0 to 2 are absent: the root and the app bar are found through tags, cleared below,
        // and slot 2 comes from the include table.
        viewIds.put(mobi.calrono.app.R.id.elevationView, 3);
        viewIds.put(mobi.calrono.app.R.id.taskDetailList, 4);
        viewIds.put(mobi.calrono.app.R.id.layout, 5);
        viewIds.put(mobi.calrono.app.R.id.loader, 6);
    }

    public TaskDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 7 slots, covering the root, the app bar, the toolbar include and the
        // four ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewIds));
    }
    private TaskDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 reserves local field 0 for the toolbar; slot 0, the root, is passed
        // as rootLayout, so no separate root field is kept.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.ProgressBar) bindings[6]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (mobi.calrono.app.databinding.ToolbarLayoutBinding) bindings[2]
            );
        // Runs after super has assigned the fields, so both views are set when their tags are
        // cleared.
        this.appBar.setTag(null);
        this.rootLayout.setTag(null);
        // Links the toolbar binding to this one as its containing binding.
        setContainedBinding(toolbar);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // After construction dirtyFlags is 0x4, the full-invalidation bit, not the 0x1
                // toolbar bit.
                dirtyFlags = 0x4L;
        }
        // Invalidates the toolbar too, so a single rebind covers both bindings.
        toolbar.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        // Pending toolbar work counts as pending here even when this binding's own flags are 0.
        if (toolbar.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the toolbar; any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeToolbar((mobi.calrono.app.databinding.ToolbarLayoutBinding) object, fieldId);
        }
        return false;
    }
    // marks the included toolbar as dirty when any of its fields change
    private boolean onChangeToolbar(mobi.calrono.app.databinding.ToolbarLayoutBinding Toolbar, int fieldId) {
        // Only BR._all, meaning the whole toolbar object changed, sets a flag; other field ids
        // return false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    // OR keeps bits already set, so a pending 0x4 becomes 0x5.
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
        executeBindingsOn(toolbar);
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
