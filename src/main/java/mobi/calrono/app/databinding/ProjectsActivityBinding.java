/*
 * Concrete binding that forwards its model to an included activity item. setModel and
 * invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings clears the flags,
 * passes the model down to the child binding when either bit was set, and then runs the child's
 * pending bindings so its texts update in the same pass.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

public class ProjectsActivityBinding extends ProjectsActivityBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        (sIncludes = new ViewDataBinding.IncludedLayouts(6)).setIncludes(0, new String[]{"projects_activity_list_item"}, new int[]{1}, new int[]{R.layout.projects_activity_list_item});
        (sViewsWithIds = new SparseIntArray()).put(R.id.activityLbl, 2);
        sViewsWithIds.put(R.id.activityCount, 3);
        sViewsWithIds.put(R.id.viewAll, 4);
        // The include inside the root fills slot 1 and the ids fill slots 2 to 5, so six slots are
        // needed.
        sViewsWithIds.put(R.id.firstActivityGroup, 5);
    }

    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Bit 2 marks a new model and bit 4 a full invalidation; the starting -1 is replaced when the
     * constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ProjectsActivityBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        this(bindingComponent, view, mapBindings(bindingComponent, view, 6, sIncludes, sViewsWithIds));
    }

    private ProjectsActivityBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // The local field count is 1; slot 1 holds the included item binding and the others are
        // id-mapped views.
        super(bindingComponent, view, 1, (TextView) bindings[3], (TextView) bindings[2], (ActivityItemBaseBinding) bindings[1], (Group) bindings[5], (TextView) bindings[4]);
        // Routes the child's rebind requests through this binding.
        setContainedBinding(this.activityItem);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void setModel(@Nullable HuddlesActivityModel Model) {
        this.model = Model;
        synchronized (this) {
            // OR keeps any pending invalidation; for example, flags of 4 become 6.
            this.mDirtyFlags |= 2L;
        }
        this.notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        HuddlesActivityModel model = this.model;
        // Mask 6 covers both bits, so invalidateAll alone also sends the current model down again,
        // even when it is null.
        if ((dirtyFlags & 6L) != 0L) {
            // The child's setModel sets its own dirty bit and requests its own rebind.
            activityItem.setModel(model);
        }

        // Runs the child's work now, covering both the model just passed and any invalidation of
        // its own.
        ViewDataBinding.executeBindingsOn(this.activityItem);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }

        if (this.activityItem.hasPendingBindings()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 4L;
        }

        // The child is invalidated too, so it refreshes even without a new model.
        this.activityItem.invalidateAll();
        this.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (mobi.calrono.app.BR.model == variableId) {
            setModel((mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
