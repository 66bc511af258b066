/*
 * Wires a task search row that embeds three copies of a small profile section. Static tables
 * describe the include slots and the id slots, mapBindings fills a 14-slot array, and the
 * constructor hands the views and nested bindings to the superclass. Each nested binding is
 * registered as contained, so invalidation, pending checks and execution all fan out from this row
 * to one, two and three. The row has no variables, so its own work is only the dirty flag.
 */
package mobi.calrono.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public class TaskSearchListItemBindingImpl extends TaskSearchListItemBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    private long mDirtyFlags = -1L;

    static {
        // 14 slots. Index 1 (mainSec) holds three includes of profile_pic_section_small_text at
        // indices 2, 3 and 4. These become one, two and three.
        sIncludes = new ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(1, new String[]{"profile_pic_section_small_text", "profile_pic_section_small_text", "profile_pic_section_small_text"}, new int[]{2, 3, 4}, new int[]{R.layout.profile_pic_section_small_text, R.layout.profile_pic_section_small_text, R.layout.profile_pic_section_small_text});
        sViewsWithIds = new SparseIntArray();
        // The ids take slots 5 to 13, after the root at 0, mainSec at 1 and the includes at 2 to
        // 4, giving 14 in total. task_name at slot 5 becomes the taskName field.
        sViewsWithIds.put(R.id.task_name, 5);
        sViewsWithIds.put(R.id.userName, 6);
        sViewsWithIds.put(R.id.tagsLayout, 7);
        sViewsWithIds.put(R.id.tag1Txt, 8);
        sViewsWithIds.put(R.id.tag2Txt, 9);
        sViewsWithIds.put(R.id.tag3Txt, 10);
        sViewsWithIds.put(R.id.othersCount, 11);
        sViewsWithIds.put(R.id.statusIcon, 12);
        sViewsWithIds.put(R.id.statusTxt, 13);
    }

    public TaskSearchListItemBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private TaskSearchListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count of 3 matches the three includes. Slot 2 goes to one, slot 3 to two
        // and slot 4 to three, and slot 0 is contentLayout, the row root.
        super(bindingComponent, root, 3
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (mobi.calrono.app.databinding.ProfileDefaultBinding) bindings[4]
            , (android.widget.TextView) bindings[11]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (mobi.calrono.app.databinding.ProfileDefaultBinding) bindings[2]
            , (mobi.calrono.app.databinding.ProfileDefaultBinding) bindings[3]
            , (android.widget.TextView) bindings[6]
            );
        this.contentLayout.setTag(null);

         // Registering each include as contained routes its rebind requests through this binding,
         // so the nested profiles are executed from this row's executeBindings.
         setContainedBinding(this.three);
         this.mainSec.setTag(null);
         setContainedBinding(this.one);
         setContainedBinding(this.two);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value marks pending work. The includes are invalidated too, because
                // hasPendingBindings and executeBindings consult them separately.
                mDirtyFlags = 8L;
        }
        one.invalidateAll();
        two.invalidateAll();
        three.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The row still counts as pending when its own flag is clear but any nested profile has
        // work, checked in the order one, two, three.
        if (one.hasPendingBindings()) {
            return true;
        }
        if (two.hasPendingBindings()) {
            return true;
        }
        if (three.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Flags are cleared before the includes run. The includes are executed in the order one,
        // two, three.
        executeBindingsOn(one);
        executeBindingsOn(two);
        executeBindingsOn(three);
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
