/*
 * Builds a CreateTaskBinding from an inflated create-task layout. A static table maps fifteen view
 * ids to array slots, mapBindings fills a 16-slot array from the root, and the private constructor
 * hands each slot to the superclass. The layout has no variables or expressions, so the dirty flag
 * only records whether a rebind was requested, and executeBindings just clears it.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public class CreateTaskBindingImpl extends CreateTaskBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    private final RelativeLayout rootLayout;

    private long mDirtyFlags = -1L;

    static {
        sIncludes = null;
        // Slot 0 is kept for the root layout and each id takes the next slot from 1 to 15, which
        // is why the public constructor asks mapBindings for 16 entries. Adding an id here means
        // raising that count.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.my_toolbar, 1);
        sViewsWithIds.put(R.id.taskName, 2);
        sViewsWithIds.put(R.id.projectSelectSec, 3);
        sViewsWithIds.put(R.id.projectName, 4);
        sViewsWithIds.put(R.id.noProject, 5);
        sViewsWithIds.put(R.id.projectDropdown, 6);
        sViewsWithIds.put(R.id.userSec, 7);
        sViewsWithIds.put(R.id.assignedUserImg, 8);
        sViewsWithIds.put(R.id.userNameTxtView, 9);
        sViewsWithIds.put(R.id.dateSec, 10);
        sViewsWithIds.put(R.id.dateImg, 11);
        sViewsWithIds.put(R.id.dateTxtView, 12);
        sViewsWithIds.put(R.id.noDate, 13);
        sViewsWithIds.put(R.id.photoRecyclerView, 14);
        sViewsWithIds.put(R.id.createButton, 15);
    }

    public CreateTaskBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    private CreateTaskBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts pick slots to match the superclass parameter order, so assignedUserImage comes
        // from slot 8 and toolbar from slot 1. A local field count of 0 means nothing in this
        // layout is observed.
        super(bindingComponent, root, 0
            , (mobi.calrono.app.util.CircularImageView) bindings[8]
            , (android.widget.TextView) bindings[15]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[14]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.EditText) bindings[2]
            , (android.widget.TextView) bindings[9]
            , (android.widget.LinearLayout) bindings[7]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // mapBindings has already found the root, so its layout tag is cleared here. setRootTag
        // then links the root view to this binding.
        this.rootLayout.setTag(null);

        setRootTag(root);
        // Requests a full rebind, so the first pass runs executeBindings once and the initial -1
        // flag is replaced by 1.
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
