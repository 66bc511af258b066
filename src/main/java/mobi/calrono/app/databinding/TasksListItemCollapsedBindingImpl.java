/*
 * Binds a collapsed task row to a Tasks value. mapBindings fills 19 slots covering the root, the
 * task name, a section that includes a profile layout, and fifteen id views, and the constructor
 * passes them to the superclass. setTasks stores the value, marks it dirty and requests a rebind.
 * executeBindings then copies the task name into taskName and runs the nested profile binding.
 * setVariable with id 5 reaches the same path.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

public class TasksListItemCollapsedBindingImpl extends TasksListItemCollapsedBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    private long mDirtyFlags = -1L;

    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(19);
        // Slot 2, profilePicSec, includes the profile layout at slot 3, and the id views take
        // slots 4 to 18. Slot 0 is the root and slot 1 is taskName, which has no entry in the id
        // table.
        sIncludes.setIncludes(2, new String[]{"profile_pic_section_small_text"}, new int[]{3}, new int[]{R.layout.profile_pic_section_small_text});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.priority, 4);
        sViewsWithIds.put(R.id.createdDate, 5);
        sViewsWithIds.put(R.id.userName, 6);
        sViewsWithIds.put(R.id.tagsLayout, 7);
        sViewsWithIds.put(R.id.tag1Txt, 8);
        sViewsWithIds.put(R.id.tag2Txt, 9);
        sViewsWithIds.put(R.id.tag3Txt, 10);
        sViewsWithIds.put(R.id.tag4Txt, 11);
        sViewsWithIds.put(R.id.tag5Txt, 12);
        sViewsWithIds.put(R.id.tag6Txt, 13);
        sViewsWithIds.put(R.id.moreTagTxt, 14);
        sViewsWithIds.put(R.id.statusIcon, 15);
        sViewsWithIds.put(R.id.statusTxt, 16);
        sViewsWithIds.put(R.id.dueDate, 17);
        sViewsWithIds.put(R.id.separator, 18);
    }

    public TasksListItemCollapsedBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private TasksListItemCollapsedBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 covers the included profile binding. taskName comes from slot 1
        // and mainSec, the root, from slot 0.
        super(bindingComponent, root, 1
            , (mobi.calrono.app.views.CalronoTextView) bindings[5]
            , (mobi.calrono.app.views.CalronoTextView) bindings[17]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[14]
            , (mobi.calrono.app.databinding.ProfileDefaultBinding) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.view.View) bindings[18]
            , (android.widget.ImageView) bindings[15]
            , (mobi.calrono.app.views.CalronoTextView) bindings[16]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (com.google.android.flexbox.FlexboxLayout) bindings[7]
            , (mobi.calrono.app.views.CalronoTextView) bindings[1]
            , (mobi.calrono.app.views.CalronoTextView) bindings[6]
            );
        // mainSec, profilePicSec and taskName are the mapped views without entries in the id
        // table, and their tags are cleared once they have been found.
        this.mainSec.setTag(null);

         setContainedBinding(this.profileLayout);
         this.profilePicSec.setTag(null);
         this.taskName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The value 4 falls inside the 0x6 mask used by executeBindings, so the first pass
                // writes the task name even before setTasks is called.
                mDirtyFlags = 4L;
        }
        profileLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (profileLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setTasks(@Nullable Tasks tasks) {
        // The field is written outside the lock and the flag inside it. notifyPropertyChanged
        // reports property 5 to observers of this binding before the rebind is scheduled.
        this.mTasks = tasks;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the flags under the lock means a setTasks that arrives during this
        // pass sets them again, so its change is not lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String tasksName = null;
        mobi.calrono.app.systemapps.projectsandtasks.models.Tasks tasks = mTasks;

        // 0x2L: tasks changed, 0x4L: full rebind
        if ((dirtyFlags & 0x6L) != 0) {



                if (tasks != null) {
                    // read tasks.name
                    tasksName = tasks.getName();
                }
        }
        // For example, after setTasks alone the flags are 0x2, and 0x2 & 0x6 is nonzero, so the
        // text is set. With a null task, tasksName stays null and that null is passed to setText.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.taskName, tasksName);
        }
        // The nested profile binding runs on every pass, even when no bit in 0x6 is set.
        executeBindingsOn(profileLayout);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Only id 5 is accepted, and the cast throws ClassCastException if the value is not a
        // Tasks. Any other id returns false and changes nothing.
        if (5 == variableId) {
            setTasks((mobi.calrono.app.systemapps.projectsandtasks.models.Tasks) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
