/*
 * Concrete binding for a project summary item that extends another binding class and wraps two
 * included tag bindings. Views and includes go into a seven-slot array and are passed to the base
 * constructor, and the fields used afterwards come from that base. Invalidation, pending checks
 * and rebind passes are all forwarded to both tag children.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public class ProjectSummaryBinding extends ProjectSearchListItemBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        (sIncludes = new IncludedLayouts(7)).setIncludes(1, new String[]{"huddles_tag_list_items", "huddles_tag_list_items"}, new int[]{2, 3}, new int[]{R.layout.huddles_tag_list_items, R.layout.huddles_tag_list_items});
        (sViewsWithIds = new SparseIntArray()).put(R.id.name, 4);
        sViewsWithIds.put(R.id.description, 5);
        // Slots 4 to 6 hold name, description and percentComplete; the two includes nested in the
        // view at slot 1 fill slots 2 and 3.
        sViewsWithIds.put(R.id.percentComplete, 6);
    }

    private long mDirtyFlags = -1L;

    public ProjectSummaryBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 7, sIncludes, sViewsWithIds));
    }

    private ProjectSummaryBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The local field count is 2; slot 0 is the root and slot 1 the LinearLayout that holds
        // the tags.
        super(bindingComponent, view, 2, (ConstraintLayout) bindings[0], (TextView) bindings[5], (TextView) bindings[4], (TextView) bindings[6], (HuddlesTagListItemsBinding) bindings[2], (HuddlesTagListItemsBinding) bindings[3], (LinearLayout) bindings[1]);
        this.rootLayout.setTag(null);
        // Registering the tag bindings routes their rebind requests through this binding.
        setContainedBinding(this.tag1);
        setContainedBinding(this.tag2);
        this.tagViews.setTag(null);
        setRootTag(view);
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }
        // The children run after this binding's flag is cleared, so both tags refresh in the same
        // pass.
        ViewDataBinding.executeBindingsOn(this.tag1);
        ViewDataBinding.executeBindingsOn(this.tag2);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // Returns true if this binding or either tag binding has work pending.
        if (this.tag1.hasPendingBindings()) {
            return true;
        } else if (this.tag2.hasPendingBindings()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 8 only marks the binding as pending; executeBindings reads no bits.
            this.mDirtyFlags = 8L;
        }
        // Both tags are invalidated too, so the next pass redraws them.
        this.tag1.invalidateAll();
        this.tag2.invalidateAll();
        this.requestRebind();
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
