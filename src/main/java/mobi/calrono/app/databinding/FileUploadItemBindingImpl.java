/*
 * Builds the concrete binding for the file-upload item. The constructor maps the tree into six
 * slots, passes the views (including the root as rootLayout) to the base class, clears the root's
 * tag, stores this binding on it and schedules a first bind. No variables or observed fields
 * exist, so dirtyFlags alone tracks pending work: invalidateAll sets 0x1, hasPendingBindings reads
 * it and executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class FileUploadItemBindingImpl extends mobi.calrono.app.databinding.FileUploadItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Slots 1 to 5 for the item views; slot 0 is the root.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(mobi.calrono.app.R.id.itemImg, 1);
        viewIds.put(mobi.calrono.app.R.id.docImg, 2);
        viewIds.put(mobi.calrono.app.R.id.progress, 3);
        viewIds.put(mobi.calrono.app.R.id.typeIcon, 4);
        viewIds.put(mobi.calrono.app.R.id.removeImg, 5);
    }

    public FileUploadItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 6 slots, the root plus five ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includes, viewIds));
    }
    private FileUploadItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0, the root, is passed as rootLayout, so this class keeps no separate root field
        // and uses the inherited one below.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ProgressBar) bindings[3]
            , (android.widget.ImageView) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[4]
            );
        // Runs after super has assigned rootLayout, so the field is already set when its tag is
        // cleared.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Leaves dirtyFlags at 0x1, so a bind is pending after construction.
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
        // The local field count is 0, so nothing is observed and false is always returned.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole bind, as no view here takes a bound value.
            dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
