/*
 * Binds a dismissable list layout with three slots: the root LinearLayout in slot 0, the dismiss
 * image in slot 1 and the list in slot 2, as the id table sets them. It has no variables and no
 * child bindings. A binding pass therefore only resets the dirty flag, and hasPendingBindings
 * reports true until that pass runs.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

public class DismissableListBinding extends DismissableListBaseBinding {

  private static final IncludedLayouts INCLUDES;

  private static final SparseIntArray VIEWS_WITH_IDS;
  static {
    // The layout has no included layouts, so the mapper receives null here.
    INCLUDES = null;
    VIEWS_WITH_IDS = new SparseIntArray();
    VIEWS_WITH_IDS.put(R.id.dismiss, 1);
    VIEWS_WITH_IDS.put(R.id.list, 2);
  }

  private final LinearLayout rootLayout;

  // All bits set so the first pass binds everything
  private long mDirtyFlags = -1L;

  public DismissableListBinding(DataBindingComponent bindingComponent, View root) {
    // The count of 3 is one more than the highest slot, 2. Adding a view to the id table at slot 3
    // would need this count raised.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, INCLUDES, VIEWS_WITH_IDS));
  }
  private DismissableListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (ImageView) bindings[1]
        , (RecyclerView) bindings[2]
        );
    this.rootLayout = (LinearLayout) bindings[0];
    // Clears the tag the mapper used to find the root.
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // A single bit stands for "rebind all". It replaces the initial -1 when the constructor
        // calls this method.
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
  public boolean setVariable(int variableId, Object variable)  {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
