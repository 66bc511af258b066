/*
 * Builds the concrete binding for the default profile view. The constructor maps the tree into
 * three slots, passes the text, the root container and the picture to the base class, clears the
 * root's tag, stores this binding on it and schedules a first bind. No variables or observed
 * fields exist, so dirtyFlags alone marks pending work: invalidateAll sets 0x1, hasPendingBindings
 * reads it and executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ProfileDefaultBindingImpl extends mobi.calrono.app.databinding.ProfileDefaultBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Slots 1 and 2 for the picture and the text; slot 0 is the root.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(mobi.calrono.app.R.id.profilePic, 1);
        viewIds.put(mobi.calrono.app.R.id.defText, 2);
    }

    public ProfileDefaultBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 3 slots, the root plus two ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewIds));
    }
    private ProfileDefaultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The root (slot 0) is passed as parent, so parent and the root are the same view.
        super(bindingComponent, root, 0
            , (mobi.calrono.app.views.CalronoTextView) bindings[2]
            , (android.widget.LinearLayout) bindings[0]
            , (mobi.calrono.app.util.CircularImageView) bindings[1]
            );
        // Runs after super has set parent, so the field is already assigned when its tag is
        // cleared.
        this.parent.setTag(null);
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
        // The local field count is 0, so no change is recorded.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole bind, since no view takes a bound value.
            dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
