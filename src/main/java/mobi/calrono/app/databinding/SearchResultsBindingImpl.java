/*
 * Builds the concrete binding for search results in a ScrollView: a loader, no-result and
 * empty-search layouts, and a result layout with project, task and people sections, each holding a
 * RecyclerView and a view-all text. The constructor maps the tree into 14 slots, hands the 13
 * views to the ProjectListBinding base, tags the root and schedules a first bind. No variables or
 * observed fields exist, so dirtyFlags alone marks pending work: invalidateAll sets 0x1 and
 * executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public class SearchResultsBindingImpl extends mobi.calrono.app.databinding.ProjectListBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Slots 1 to 13 in layout order; slot 0 is the ScrollView root.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(R.id.loader, 1);
        viewIds.put(R.id.no_result_layout, 2);
        viewIds.put(R.id.empty_search_layout, 3);
        viewIds.put(R.id.resultLayout, 4);
        viewIds.put(R.id.projectsLayout, 5);
        viewIds.put(R.id.projectsRecyclerList, 6);
        viewIds.put(R.id.projectViewAll, 7);
        viewIds.put(R.id.tasksLayout, 8);
        viewIds.put(R.id.tasksRecyclerList, 9);
        viewIds.put(R.id.taskViewAll, 10);
        viewIds.put(R.id.peopleLayout, 11);
        viewIds.put(R.id.peopleRecyclerList, 12);
        viewIds.put(R.id.peopleViewAll, 13);
    }
    // views
    @NonNull
    private final android.widget.ScrollView scrollView;

    public SearchResultsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 14 slots, the root plus 13 ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, includes, viewIds));
    }
    private SearchResultsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order follows the base constructor, not slot order: 3, 1, 2, then people 11
        // to 13, view-all 7, projects 5 and 6, result 4, view-all 10, tasks 8 and 9. Several
        // arguments share a type, so a swap would still compile but bind the wrong view.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.ProgressBar) bindings[1]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[12]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[13]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[7]
            , (android.widget.LinearLayout) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.LinearLayout) bindings[4]
            , (mobi.calrono.app.views.SemiBoldTextView) bindings[10]
            , (android.widget.LinearLayout) bindings[8]
            , (androidx.recyclerview.widget.RecyclerView) bindings[9]
            );
        this.scrollView = (android.widget.ScrollView) bindings[0];
        // Clears the root's mapping tag before this binding is stored on it.
        this.scrollView.setTag(null);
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
        // The local field count is 0, so no change is ever recorded.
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
