/*
 * Builds the concrete binding for the pull-to-refresh list screen, with a RelativeLayout root. The
 * constructor maps the tree into four slots, passes the empty image, list and refresh layout to
 * the base class, tags the root and schedules a first bind. Having no variables or observed
 * fields, it tracks pending work only through dirtyFlags: invalidateAll sets 0x1,
 * hasPendingBindings reads it and executeBindings clears it.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class RecyclerRefreshBindingImpl extends mobi.calrono.app.databinding.RecyclerRefreshBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includes = null;
    @Nullable
    private static final android.util.SparseIntArray viewIds;
    static {
        // Slots 1 to 3 for the refresh layout, list and empty image; slot 0 is the root.
        viewIds = new android.util.SparseIntArray();
        viewIds.put(mobi.calrono.app.R.id.swiperefresh, 1);
        viewIds.put(mobi.calrono.app.R.id.recyclerView, 2);
        viewIds.put(mobi.calrono.app.R.id.emptyImage, 3);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout rootLayout;

    public RecyclerRefreshBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns 4 slots, the root plus three ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, includes, viewIds));
    }
    private RecyclerRefreshBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor order, so slot 3 comes first and slot 1 last.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[2]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[1]
            );
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's mapping tag before this binding is stored on it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Leaves dirtyFlags at 0x1, so a bind is pending right after construction.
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
        // No local fields are observed, so nothing is recorded here.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting to 0 makes hasPendingBindings false until the next invalidateAll.
            dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
