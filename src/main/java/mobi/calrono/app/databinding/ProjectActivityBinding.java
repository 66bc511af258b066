/*
 * Binds a project detail screen to a HuddlesActivityModel and forwards that model to an included
 * projects_activity_layout binding. mapBindings fills 20 slots: the root at 0, a content
 * RelativeLayout at 1 that hosts the include, the child binding at 3, and the other views at the
 * indices in the id table. setModel stores the model, sets bit 1 and schedules a rebind.
 * executeBindings pushes the model to the child when bit 1 or the full-rebind bit 2 is set, then
 * runs the child's pending bindings. The model field is inherited from ProjectDetailBaseBinding.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;
import mobi.calrono.app.views.AutoHideTextView;

public class ProjectActivityBinding extends ProjectDetailBaseBinding {

  private static final IncludedLayouts INCLUDES;

  private static final SparseIntArray VIEWS_WITH_IDS;
  static {
    // The include is registered on slot 1, the content layout, with its binding in slot 3. Slot 2
    // is the project_monitor view from the id table.
    INCLUDES = new IncludedLayouts(20);
    INCLUDES.setIncludes(1
        , new String[] {"projects_activity_layout"}
        , new int[] {3}
        , new int[] {R.layout.projects_activity_layout});
    VIEWS_WITH_IDS = new SparseIntArray();
    VIEWS_WITH_IDS.put(R.id.project_monitor, 2);
    VIEWS_WITH_IDS.put(R.id.publishBtn, 4);
    VIEWS_WITH_IDS.put(R.id.scrollView, 5);
    VIEWS_WITH_IDS.put(R.id.section, 6);
    VIEWS_WITH_IDS.put(R.id.descriptionSection, 7);
    VIEWS_WITH_IDS.put(R.id.descriptionLbl, 8);
    VIEWS_WITH_IDS.put(R.id.description, 9);
    VIEWS_WITH_IDS.put(R.id.readMore, 10);
    VIEWS_WITH_IDS.put(R.id.addDesc, 11);
    VIEWS_WITH_IDS.put(R.id.tagSection, 12);
    VIEWS_WITH_IDS.put(R.id.tagsLbl, 13);
    VIEWS_WITH_IDS.put(R.id.addTags, 14);
    VIEWS_WITH_IDS.put(R.id.tagsList, 15);
    VIEWS_WITH_IDS.put(R.id.attachmentSection, 16);
    VIEWS_WITH_IDS.put(R.id.attachmentsLbl, 17);
    VIEWS_WITH_IDS.put(R.id.addAttachments, 18);
    VIEWS_WITH_IDS.put(R.id.attachmentsList, 19);
  }

  private final RelativeLayout contentLayout;

  private final RelativeLayout rootLayout;

  private final ProjectsActivityBaseBinding mboundView1;

  // All bits set so the first pass binds everything
  private long mDirtyFlags = -1L;

  public ProjectActivityBinding(DataBindingComponent bindingComponent, View root) {
    // The count of 20 is one past the highest slot, 19.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 20, INCLUDES, VIEWS_WITH_IDS));
  }
  private ProjectActivityBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The casts follow the base constructor's order, not slot order. For example, slot 18, the
    // addAttachments image, comes first, and slot 2 is passed as a plain View.
    super(bindingComponent, root, 0
        , (ImageView) bindings[18]
        , (ImageView) bindings[11]
        , (ImageView) bindings[14]
        , (RelativeLayout) bindings[16]
        , (TextView) bindings[17]
        , (RecyclerView) bindings[19]
        , (AutoHideTextView) bindings[9]
        , (TextView) bindings[8]
        , (RelativeLayout) bindings[7]
        , (View) bindings[2]
        , (Button) bindings[4]
        , (Button) bindings[10]
        , (NestedScrollView) bindings[5]
        , (LinearLayout) bindings[6]
        , (RelativeLayout) bindings[12]
        , (TextView) bindings[13]
        , (RecyclerView) bindings[15]
        );
    this.contentLayout = (RelativeLayout) bindings[1];
    this.contentLayout.setTag(null);
    this.mboundView1 = (ProjectsActivityBaseBinding) bindings[3];
    // Registers the included binding as a child, so it is tied to this binding's rebinds.
    setContainedBinding(this.mboundView1);
    this.rootLayout = (RelativeLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 2 means "rebind everything", and bit 1 is the model. The constructor's call here
        // replaces the initial -1 with 2.
        mDirtyFlags = 2L;
    }
    // Invalidates the child too, so a full rebind reaches the included layout.
    mboundView1.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (mboundView1.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable)  {
    boolean variableSet = true;
    // 2 is the id under which the model variable is bound
    if (2 == variableId) {
      // A value that is not a HuddlesActivityModel throws ClassCastException here. A null value is
      // accepted and clears the model.
      setModel((HuddlesActivityModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setModel(HuddlesActivityModel Model) {
    // The model is assigned before the flag is raised, so the next pass reads the new value.
    this.model = Model;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers registered for property id 2. This is the same id that setVariable
    // accepts.
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Snapshots the flags and clears them under the lock. A setModel call during the pass then
      // sets a bit for the following pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    HuddlesActivityModel model = this.model;
    // Mask 0x3 covers both bits. After setModel the flags are 0x1, and after invalidateAll they
    // are 0x2; either one passes the model to the child. A pass with flags 0 leaves the child's
    // model alone.
    if ((dirtyFlags & 0x3L) != 0) {
      this.mboundView1.setModel(model);
    }
    // Runs even when the model was not forwarded, so the child's own pending changes are still
    // applied.
    executeBindingsOn(mboundView1);
  }
}
