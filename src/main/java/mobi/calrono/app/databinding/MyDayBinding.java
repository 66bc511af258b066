/*
 * Binds the "my day" layout. mapBindings fills a five-slot array: the root LinearLayout in slot 0,
 * then the toolbar, scroll view, order layout and info layout in slots 1 to 4, keyed by id. The
 * private constructor passes these to the base class in reverse slot order. There are no variables
 * or includes, so a binding pass only clears the flag.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;

import mobi.calrono.app.R;

public class MyDayBinding extends MyDayBaseBinding {

  private static final IncludedLayouts INCLUDES;

  private static final SparseIntArray VIEWS_WITH_IDS;
  static {
    INCLUDES = null;
    VIEWS_WITH_IDS = new SparseIntArray();
    VIEWS_WITH_IDS.put(R.id.toolbar, 1);
    VIEWS_WITH_IDS.put(R.id.nested_scroll_view, 2);
    // The id R.id.myDayOrderlayout fills slot 3, which becomes the base field myDayOrderLayout.
    VIEWS_WITH_IDS.put(R.id.myDayOrderlayout, 3);
    VIEWS_WITH_IDS.put(R.id.appInfoLayout, 4);
  }

  private final LinearLayout rootLayout;

  // All bits set so the first pass binds everything
  private long mDirtyFlags = -1L;

  public MyDayBinding(DataBindingComponent bindingComponent, View root) {
    // The count of 5 covers slots 0 to 4.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, INCLUDES, VIEWS_WITH_IDS));
  }
  private MyDayBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The arguments run from slot 4 down to slot 1, matching the base parameters appInfoLayout,
    // myDayOrderLayout, nestedScrollView and toolbar.
    super(bindingComponent, root, 0
        , (LinearLayout) bindings[4]
        , (LinearLayout) bindings[3]
        , (NestedScrollView) bindings[2]
        , (Toolbar) bindings[1]
        );
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 1 is the full-rebind marker. It stays set until executeBindings resets it.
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
