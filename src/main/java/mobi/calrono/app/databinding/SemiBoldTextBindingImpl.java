/*
 * Binds a layout made of a single SemiBoldTextView. With no ids or includes to look up,
 * mapBindings fills a one-slot array holding only the root, which is passed to the
 * HuddlesTagListItemsBinding superclass. The layout has no variables, so a rebind only sets and
 * clears the dirty flag.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class SemiBoldTextBindingImpl extends HuddlesTagListItemsBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    public SemiBoldTextBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private SemiBoldTextBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 and the single cast expects slot 0 to be a SemiBoldTextView.
        // A root of another type makes the cast throw.
        super(bindingComponent, root, 0
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[0]
            );
        // The root view is tagTxt itself, so its tag is cleared through that field.
        this.tagTxt.setTag(null);

        setRootTag(root);
        // Requests the first pass. hasPendingBindings stays true until executeBindings clears the
        // flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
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
