/*
 * Builds the concrete binding for the assigned-user row. The constructor maps the inflated tree
 * into a slot array, hands the typed views to the base class, tags the root and schedules a first
 * bind. The layout has no variables or observed fields, so binding work is only the dirtyFlags
 * bit: invalidateAll sets it and requests a rebind, hasPendingBindings reports it, and
 * executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class AssignedUsersItemBindingImpl extends mobi.calrono.app.databinding.AssignedUsersItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Maps each view id to its slot in the bindings array; slot 0 is kept for the root, so ids
        // start at 1.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(mobi.calrono.app.R.id.profileSec, 1);
        viewIds.put(mobi.calrono.app.R.id.numOfTaskSec, 2);
        viewIds.put(mobi.calrono.app.R.id.role, 3);
        viewIds.put(mobi.calrono.app.R.id.more, 4);
        viewIds.put(mobi.calrono.app.R.id.view3, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public AssignedUsersItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 6 slots, the root plus the five ids listed in viewIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includes, viewIds));
    }
    private AssignedUsersItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts set the view types the base class receives; a layout change that gives one of
        // these ids another type fails here with ClassCastException.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.view.View) bindings[2]
            , (android.view.View) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.view.View) bindings[5]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's mapping tag, after which setRootTag stores this binding on the root
        // view so it can be looked up from that view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // After construction dirtyFlags is 0x1, so hasPendingBindings returns true until the
        // scheduled executeBindings sets it back to 0.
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
        // No local fields are observed (count 0 above), so every change notification returns
        // false.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is all a bind does here, because no view in this row takes a
            // bound value.
            dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
