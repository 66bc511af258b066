/*
 * Concrete binding for the projects list layout, which declares no variables. It maps the root to
 * slot 0 and the app bar, toolbar, list and progress bar to slots 1 to 4, then passes them to the
 * base in that class's parameter order. Its rebind pass only clears the flag that invalidateAll
 * set.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import mobi.calrono.app.R;

public class ProjectsListBinding extends ProjectsListBaseBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appbar, 1);
        sViewsWithIds.put(R.id.toolBar, 2);
        // The view with id list becomes the listView field.
        sViewsWithIds.put(R.id.list, 3);
        sViewsWithIds.put(R.id.progressBar, 4);
    }

    @NonNull
    private final LinearLayout rootLayout;
    private long mDirtyFlags = -1L;

    public ProjectsListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View view) {
        // Five slots are needed: the root plus four ids.
        this(bindingComponent, view, mapBindings(bindingComponent, view, 5, sIncludes, sViewsWithIds));
    }

    private ProjectsListBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Slot 3 is passed second as listView, and slot 2 last as toolBar.
        super(bindingComponent, view, 0, (AppBarLayout) bindings[1], (RecyclerView) bindings[3], (ProgressBar) bindings[4], (Toolbar) bindings[2]);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(view);
        // Sets flag 1 over the initial -1 and schedules the first pass.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There are no expressions; clearing the flag ends the pending state.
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
