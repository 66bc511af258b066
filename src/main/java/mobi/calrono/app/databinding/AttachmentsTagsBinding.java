/*
 * Binds the attachments-and-tags layout. The constructor maps the inflated tree into a 23-slot
 * array, casts the slots into the base class fields and registers the included toolbar layout as a
 * child binding. The id table in the static block decides which slot each view lands in. No
 * variables are bound, so a binding pass only clears the dirty flag and runs the toolbar's pending
 * bindings. Reads and writes of the flag are synchronized on the instance.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

public class AttachmentsTagsBinding extends AttachmentsTagsBaseBinding {

  private static final IncludedLayouts INCLUDES;

  private static final SparseIntArray VIEWS_WITH_IDS;
  static {
    // The include is attached to slot 0, the root, and its binding is stored in slot 1. That is
    // why the private constructor casts bindings[1] to ToolbarLayoutBinding. The size 23 matches
    // the slot count passed to mapBindings.
    INCLUDES = new IncludedLayouts(23);
    INCLUDES.setIncludes(0
        , new String[] {"calrono_default_toolbar"}
        , new int[] {1}
        , new int[] {R.layout.calrono_default_toolbar});
    // Each id maps to a fixed slot index. Slots 0 and 1 belong to the root and the toolbar, so the
    // table starts at 2. Changing an index here means changing the matching cast in the private
    // constructor, or a ClassCastException follows.
    VIEWS_WITH_IDS = new SparseIntArray();
    VIEWS_WITH_IDS.put(R.id.rv_attachment_list, 2);
    VIEWS_WITH_IDS.put(R.id.emptyScreenImg, 3);
    VIEWS_WITH_IDS.put(R.id.emptyTextTitle, 4);
    VIEWS_WITH_IDS.put(R.id.emptyTextSubTitle, 5);
    VIEWS_WITH_IDS.put(R.id.openCameraInEmpty, 6);
    VIEWS_WITH_IDS.put(R.id.view7, 7);
    VIEWS_WITH_IDS.put(R.id.openGalleryInEmpty, 8);
    VIEWS_WITH_IDS.put(R.id.view6, 9);
    VIEWS_WITH_IDS.put(R.id.openDocsInEmpty, 10);
    VIEWS_WITH_IDS.put(R.id.editTagsInEmpty, 11);
    VIEWS_WITH_IDS.put(R.id.topDivider, 12);
    VIEWS_WITH_IDS.put(R.id.rv_tags_list, 13);
    VIEWS_WITH_IDS.put(R.id.tagsGroup, 14);
    VIEWS_WITH_IDS.put(R.id.bottomDivider, 15);
    VIEWS_WITH_IDS.put(R.id.openCamera, 16);
    VIEWS_WITH_IDS.put(R.id.openGallery, 17);
    VIEWS_WITH_IDS.put(R.id.openDocs, 18);
    VIEWS_WITH_IDS.put(R.id.editTags, 19);
    VIEWS_WITH_IDS.put(R.id.actionButtonsGroup, 20);
    VIEWS_WITH_IDS.put(R.id.emptyScreenButtonsGroup, 21);
    VIEWS_WITH_IDS.put(R.id.layout, 22);
  }

  private final CoordinatorLayout rootLayout;

  // All bits set so the first pass binds everything
  private long mDirtyFlags = -1L;

  public AttachmentsTagsBinding(DataBindingComponent bindingComponent, View root) {
    // mapBindings walks root and returns the array that the private constructor indexes. The count
    // of 23 is one more than the highest slot used, which is 22 for the layout.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 23, INCLUDES, VIEWS_WITH_IDS));
  }
  private AttachmentsTagsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The slots are read in the base constructor's parameter order, not slot order. For example,
    // bindings[20] comes first as actionButtonsGroup, and bindings[1] comes late as the toolbar
    // binding.
    super(bindingComponent, root, 1
        , (Group) bindings[20]
        , (View) bindings[15]
        , (ImageView) bindings[19]
        , (Button) bindings[11]
        , (Group) bindings[21]
        , (View) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[4]
        , (LinearLayout) bindings[22]
        , (ImageView) bindings[16]
        , (Button) bindings[6]
        , (ImageView) bindings[18]
        , (Button) bindings[10]
        , (ImageView) bindings[17]
        , (Button) bindings[8]
        , (RecyclerView) bindings[2]
        , (RecyclerView) bindings[13]
        , (Group) bindings[14]
        , (ToolbarLayoutBinding) bindings[1]
        , (View) bindings[12]
        , (View) bindings[9]
        , (View) bindings[7]
        );
    this.rootLayout = (CoordinatorLayout) bindings[0];
    // Clears the tag that the mapper used to identify the root view.
    this.rootLayout.setTag(null);
    // Registers the toolbar binding as a child of this one, so it is linked to this binding's
    // rebinds.
    setContainedBinding(this.calronoDefaultToolbar);
    setRootTag(root);
    // Schedules the first binding pass. This also replaces the initial -1 in mDirtyFlags with 2.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 2 is the only flag this binding uses. It means "rebind everything", since there are
        // no variables with bits of their own.
        mDirtyFlags = 2L;
    }
    // Invalidates the toolbar binding as well, so a full rebind of this screen also reaches the
    // included layout.
    calronoDefaultToolbar.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    // Reports pending work when the toolbar binding has changes, even if this binding's own flag
    // is 0.
    if (calronoDefaultToolbar.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    // The layout declares no variables, so every id is rejected with false.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Clears the flag before the child runs, so a request made during the pass sets it again.
      mDirtyFlags = 0;
    }
    // The only work here is to run the toolbar's pending bindings.
    executeBindingsOn(calronoDefaultToolbar);
  }
}
