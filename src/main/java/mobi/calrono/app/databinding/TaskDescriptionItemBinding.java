/*
 * Binds one task description item over 12 slots. Slot 0 is the ConstraintLayout root, slot 1 is
 * the name text, and slots 2 to 11 come from the id table. setTask stores the task, sets bit 1 and
 * schedules a rebind. executeBindings then writes task.getName() to the name view, or null when
 * there is no task.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.chip.Chip;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.views.AutoHideTextView;

public class TaskDescriptionItemBinding extends TaskDescriptionItemBaseBinding {

  private static final IncludedLayouts INCLUDES;

  private static final SparseIntArray VIEWS_WITH_IDS;
  static {
    INCLUDES = null;
    VIEWS_WITH_IDS = new SparseIntArray();
    // Slots 0 and 1 are not listed here. They are the root and the name text, whose tags the
    // constructor clears.
    VIEWS_WITH_IDS.put(R.id.nameLayout, 2);
    VIEWS_WITH_IDS.put(R.id.projectsLayout, 3);
    VIEWS_WITH_IDS.put(R.id.projectName, 4);
    VIEWS_WITH_IDS.put(R.id.lockedImage, 5);
    VIEWS_WITH_IDS.put(R.id.statusTxt, 6);
    VIEWS_WITH_IDS.put(R.id.descriptionLayout, 7);
    VIEWS_WITH_IDS.put(R.id.descriptionLbl, 8);
    VIEWS_WITH_IDS.put(R.id.description, 9);
    VIEWS_WITH_IDS.put(R.id.readMore, 10);
    VIEWS_WITH_IDS.put(R.id.addDesc, 11);
  }

  private final ConstraintLayout rootLayout;

  // All bits set so the first pass binds everything
  private long mDirtyFlags = -1L;

  public TaskDescriptionItemBinding(DataBindingComponent bindingComponent, View root) {
    // The count of 12 is one more than the highest slot, 11.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 12, INCLUDES, VIEWS_WITH_IDS));
  }
  private TaskDescriptionItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The casts follow the base parameter order. For example, slot 11, the addDesc image, is
    // first, and slot 1, the name text, is last.
    super(bindingComponent, root, 0
        , (ImageView) bindings[11]
        , (AutoHideTextView) bindings[9]
        , (LinearLayout) bindings[7]
        , (TextView) bindings[8]
        , (ImageView) bindings[5]
        , (LinearLayout) bindings[2]
        , (TextView) bindings[4]
        , (LinearLayout) bindings[3]
        , (Button) bindings[10]
        , (Chip) bindings[6]
        , (TextView) bindings[1]
        );
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Clears the tags the mapper placed on the name view and, just above, on the root.
    this.nameText.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 2 means "rebind everything", and bit 1 is the task. The constructor's call replaces
        // the initial -1 with 2.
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
    // 4 is the id under which the task variable is bound
    if (4 == variableId) {
      // A value that is not a Tasks throws ClassCastException. Null is accepted and clears the
      // name.
      setTask((Tasks) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setTask(Tasks Task) {
    // The task is stored before the flag is raised, so the scheduled pass reads it.
    this.mTask = Task;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers registered for property id 4, which matches the id in setVariable.
    notifyPropertyChanged(4);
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
      // Snapshots and clears the flags under the lock, so a setTask call during the pass sets bit
      // 1 for the next one.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String task1Name = null;
    Tasks task = this.mTask;

    // Worked example: setTask(t) sets the flags to 0x1. 0x1 & 0x3 is nonzero, so t.getName() is
    // read. With no task, the name stays null.
    if ((dirtyFlags & 0x3L) != 0) {
        if (task != null) {
          // read task.name
          task1Name = task.getName();
        }
    }
    // Writes the name only when it was read in this pass, so a pass with flags 0 leaves the text
    // unchanged.
    if ((dirtyFlags & 0x3L) != 0) {
      TextViewBindingAdapter.setText(this.nameText, task1Name);
    }
  }
}
