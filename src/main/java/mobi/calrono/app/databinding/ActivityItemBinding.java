/*
 * Concrete binding that shows a model's date and text in two TextViews. setModel and invalidateAll
 * set bits in mDirtyFlags under the instance lock and ask for a rebind. executeBindings later
 * swaps the flags to zero, and if either bit was set it reads the model's text and date and pushes
 * them into the views. The constructor maps the three views, clears their tags and ends with
 * invalidateAll, so the first pass fills the views.
 */
package mobi.calrono.app.databinding;

import android.text.SpannableStringBuilder;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

public class ActivityItemBinding extends ActivityItemBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // With no includes and no id map, mapBindings can fill slots 1 and 2 only from the views'
        // binding tags.
        sViewsWithIds = null;
    }

    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Bit 1 marks a new model and bit 2 a full invalidation; the starting -1 is replaced by 2 when
     * the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public ActivityItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // mapBindings walks the view tree into a three-slot array: slot 0 is the root layout, 1
        // the body text and 2 the date text.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds));
    }

    private ActivityItemBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        super(bindingComponent, view, 0, (TextView) bindings[2], (TextView) bindings[1]);
        this.dateText.setTag(null);
        this.textView.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        this.invalidateAll();
    }

    @Override
    public void setModel(@Nullable HuddlesActivityModel Model) {
        this.model = Model;
        synchronized (this) {
            // OR keeps a pending invalidation bit; for example, flags of 2 become 3.
            this.mDirtyFlags |= 1L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Reading and clearing under one lock means a setModel racing this pass sets its bit
            // after the reset, so it starts another pass instead of being lost.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        HuddlesActivityModel model = this.model;
        String modelDate = null;
        SpannableStringBuilder modelText = null;
        // Mask 3 covers both bits, so either a new model or invalidateAll alone refreshes both
        // views; with a null model both values stay null.
        long dirtyBits = dirtyFlags & 3L;
        if ((dirtyFlags & 3L) != 0L) {
            if (model != null) {
                modelText = model.getText();
                modelDate = model.getDate();
            }
        }

        if (dirtyBits != 0L) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.dateText, modelDate);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView, modelText);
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
            this.mDirtyFlags = 2L;
        }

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
