/*
 * Concrete binding for the share layout that owns three nested avatar bindings. Includes and
 * id-mapped views go into an 11-slot array, and the constructor registers the included bindings as
 * children with setContainedBinding. Every state method then fans out to the children:
 * invalidateAll invalidates each one, hasPendingBindings asks each in turn, and executeBindings
 * clears its own flag and then runs each child's pending bindings so all of them update in one
 * pass.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public class ProjectShareBinding extends ProjectShareBaseBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // There are 11 slots: the root at 0, the copy-users container at 1, the includes at 2 to 4
        // and the id views at 5 to 10.
        sIncludes = new IncludedLayouts(11);
        // All three includes use the same layout. The constructor tells them apart only by slot: 2
        // is one, 3 is two, 4 is three.
        sIncludes.setIncludes(1, new String[]{"profile_pic_section_small_text", "profile_pic_section_small_text", "profile_pic_section_small_text"}, new int[]{2, 3, 4}, new int[]{R.layout.profile_pic_section_small_text, R.layout.profile_pic_section_small_text, R.layout.profile_pic_section_small_text});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.projectName, 5);
        sViewsWithIds.put(R.id.copyUsers, 6);
        sViewsWithIds.put(R.id.notifyUsers, 7);
        sViewsWithIds.put(R.id.moreText, 8);
        sViewsWithIds.put(R.id.cancelButton, 9);
        sViewsWithIds.put(R.id.submitButton, 10);
    }

    @NonNull
    private final ConstraintLayout rootLayout;
    private long mDirtyFlags = -1L;

    public ProjectShareBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // The slot count must exceed the highest index used, which is 10.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 11, sIncludes, sViewsWithIds));
    }

    private ProjectShareBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Casts follow the base constructor's parameter order. Slot 1 becomes copyUsersLayout and
        // slot 4 becomes three.
        super(bindingComponent, view, 3, (TextView) bindings[9], (CheckBox) bindings[6], (TextView) bindings[8], (CheckBox) bindings[7], (ProfileDefaultBinding) bindings[4], (RelativeLayout) bindings[1], (EditText) bindings[5], (TextView) bindings[10], (ProfileDefaultBinding) bindings[2], (ProfileDefaultBinding) bindings[3]);
        // Slot 0 holds the root, which has no base-class field.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Registering a child routes its rebind requests through this binding.
        setContainedBinding(this.three);
        this.copyUsersLayout.setTag(null);
        setContainedBinding(this.one);
        setContainedBinding(this.two);
        // setRootTag links this binding to the root view so it can be looked up from the view
        // later.
        setRootTag(view);
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The layout has no expressions of its own, so after the flag is cleared only the
            // children do work.
            this.mDirtyFlags = 0L;
        }
        // executeBindingsOn runs a child's pending bindings now rather than in a separate pass.
        ViewDataBinding.executeBindingsOn(this.one);
        ViewDataBinding.executeBindingsOn(this.two);
        ViewDataBinding.executeBindingsOn(this.three);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // A child with pending work counts as pending here, so one answer covers the whole tree.
        if (this.one.hasPendingBindings()) {
            return true;
        } else if (this.two.hasPendingBindings()) {
            return true;
        } else if (this.three.hasPendingBindings()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The value 8 only marks this binding as pending; executeBindings does not test any
            // bit.
            this.mDirtyFlags = 8L;
        }
        // Each child is invalidated too, so the next pass refreshes all of them.
        this.one.invalidateAll();
        this.two.invalidateAll();
        this.three.invalidateAll();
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
