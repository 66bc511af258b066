/*
 * Binds one project row and fills 17 slots. Slot 0 is the ConstraintLayout root, slot 1 is the
 * name text, and only the name text is driven by data. setProject stores the project, sets bit 1
 * and schedules a rebind. executeBindings then reads project.getName() and writes the result to
 * the name view. A null project still writes a null name, which clears the text.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.flexbox.FlexboxLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;

public class ProjectListItemBinding extends ProjectListItemBaseBinding {

  private static final IncludedLayouts INCLUDES;

  private static final SparseIntArray VIEWS_WITH_IDS;
  static {
    INCLUDES = null;
    VIEWS_WITH_IDS = new SparseIntArray();
    // Slots 0 and 1 are not in this table. They hold the root and the name text, which are the two
    // views whose tags the constructor clears.
    VIEWS_WITH_IDS.put(R.id.colorCode, 2);
    VIEWS_WITH_IDS.put(R.id.status, 3);
    VIEWS_WITH_IDS.put(R.id.tagsLayout, 4);
    VIEWS_WITH_IDS.put(R.id.tag1Txt, 5);
    VIEWS_WITH_IDS.put(R.id.tag2Txt, 6);
    VIEWS_WITH_IDS.put(R.id.tag3Txt, 7);
    VIEWS_WITH_IDS.put(R.id.tag4Txt, 8);
    VIEWS_WITH_IDS.put(R.id.tag5Txt, 9);
    VIEWS_WITH_IDS.put(R.id.tag6Txt, 10);
    VIEWS_WITH_IDS.put(R.id.moreTagTxt, 11);
    VIEWS_WITH_IDS.put(R.id.tasksLeft, 12);
    VIEWS_WITH_IDS.put(R.id.completeTxt, 13);
    VIEWS_WITH_IDS.put(R.id.percentComplete, 14);
    VIEWS_WITH_IDS.put(R.id.daysLeft, 15);
    VIEWS_WITH_IDS.put(R.id.processing, 16);
  }

  // All bits set so the first pass binds everything
  private long mDirtyFlags = -1L;

  public ProjectListItemBinding(DataBindingComponent bindingComponent, View root) {
    // The count of 17 is one more than the highest slot, 16.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, INCLUDES, VIEWS_WITH_IDS));
  }
  private ProjectListItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot 0 goes straight into the base field rootLayout, so this class keeps no separate root
    // field.
    super(bindingComponent, root, 0
        , (ImageView) bindings[2]
        , (TextView) bindings[13]
        , (ConstraintLayout) bindings[0]
        , (TextView) bindings[15]
        , (TextView) bindings[11]
        , (TextView) bindings[1]
        , (TextView) bindings[14]
        , (TextView) bindings[16]
        , (TextView) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[6]
        , (TextView) bindings[7]
        , (TextView) bindings[8]
        , (TextView) bindings[9]
        , (TextView) bindings[10]
        , (FlexboxLayout) bindings[4]
        , (TextView) bindings[12]
        );
    // Clears the tags the mapper placed on the root and the name view.
    this.rootLayout.setTag(null);
    this.nameText.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 2 means "rebind everything", and bit 1 is the project. The constructor's call
        // replaces the initial -1 with 2.
        mDirtyFlags = 2L;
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
    boolean variableSet = true;
    // 3 is the id under which the project variable is bound
    if (3 == variableId) {
      // A value that is not a Projects throws ClassCastException. Null is accepted and clears the
      // name on the next pass.
      setProject((Projects) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setProject(Projects Project) {
    this.mProject = Project;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers registered for property id 3, the same id that setVariable accepts.
    notifyPropertyChanged(3);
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
      // Snapshots and clears the flags under the lock, so a setProject call during the pass
      // schedules another pass.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String project1Name = null;
    Projects project = this.mProject;

    // Worked example: the constructor leaves flags at 0x2 with no project set. The mask matches,
    // project is null, and project1Name stays null, so the name text is cleared.
    if ((dirtyFlags & 0x3L) != 0) {
        if (project != null) {
          // read project.name
          project1Name = project.getName();
        }
    }
    // Same condition as above. The name is written only when it was just read, so a pass with
    // flags 0 leaves the text as it is.
    if ((dirtyFlags & 0x3L) != 0) {
      TextViewBindingAdapter.setText(this.nameText, project1Name);
    }
  }
}
