/*
 * Concrete binding for a task item layout that extends another binding class and only locates
 * views. Ten ids map to slots 1 to 10, with the root at 0. The slots are passed to the base
 * constructor in its parameter order, and the rebind pass just clears the dirty flag, since the
 * layout declares no variables.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;
import mobi.calrono.app.util.CircularImageView;

public class TaskItemBinding extends EditFormBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.taskName, 1);
        sViewsWithIds.put(R.id.bottomSec, 2);
        sViewsWithIds.put(R.id.userSec, 3);
        sViewsWithIds.put(R.id.assignedUserImg, 4);
        sViewsWithIds.put(R.id.userNameTxtView, 5);
        sViewsWithIds.put(R.id.dateSec, 6);
        sViewsWithIds.put(R.id.dateImg, 7);
        sViewsWithIds.put(R.id.dateTxtView, 8);
        sViewsWithIds.put(R.id.noDate, 9);
        sViewsWithIds.put(R.id.create, 10);
    }

    @NonNull
    private final ConstraintLayout rootLayout;
    private long mDirtyFlags = -1L;

    public TaskItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // Eleven slots are needed: the root and ten ids.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 11, sIncludes, sViewsWithIds));
    }

    private TaskItemBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Argument order differs from slot order: slot 4 (assignedUserImg) goes first, and slot 1
        // (taskName) is passed eighth as the EditText.
        super(bindingComponent, view, 0, (CircularImageView) bindings[4], (ConstraintLayout) bindings[2], (TextView) bindings[10], (ImageView) bindings[7], (LinearLayout) bindings[6], (TextView) bindings[8], (ImageView) bindings[9], (EditText) bindings[1], (TextView) bindings[5], (LinearLayout) bindings[3]);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        // Flag 1 replaces the initial -1, and the first pass is scheduled.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There are no expressions; resetting the flag ends the pending state that
            // hasPendingBindings reports.
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }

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
