/*
 * Builds the concrete binding for a people-search list row, extending PeopleSearchListItemBinding.
 * The constructor maps the tree into four slots, passes the profile section and the two name views
 * to the base class, tags the root and schedules a first bind. Lacking variables or observed
 * fields, the row tracks pending work only through dirtyFlags: invalidateAll sets 0x1,
 * hasPendingBindings reads it and executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class PeopleSearchItemBindingImpl extends mobi.calrono.app.databinding.PeopleSearchListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Slots 1 to 3 for the profile section and the two name views; slot 0 is the root.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(mobi.calrono.app.R.id.profileSection, 1);
        viewIds.put(mobi.calrono.app.R.id.tvName, 2);
        viewIds.put(mobi.calrono.app.R.id.tvSecondName, 3);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public PeopleSearchItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 4 slots, the root plus three ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewIds));
    }
    private PeopleSearchItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order matches the base constructor: profile section, first name, second name.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[1]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[2]
            , (mobi.calrono.app.views.AutoHideTextView) bindings[3]
            );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's mapping tag before this binding is stored on it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Leaves dirtyFlags at 0x1 so the first bind is pending.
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
        // No local fields are observed, so change notifications are never handled.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // After this reset hasPendingBindings returns false until invalidateAll runs again.
            dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
