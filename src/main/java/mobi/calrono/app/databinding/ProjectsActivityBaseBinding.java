/*
 * Abstract binding for a project activity section. It keeps one included activity-item binding and
 * a nullable model, leaves setModel to subclasses, and inflates its layout through a static
 * inflate pair.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

public abstract class ProjectsActivityBaseBinding extends ViewDataBinding {

    @NonNull
    public final ActivityItemBaseBinding activityItem;
    /**
     * Written by subclass setModel implementations and passed on to activityItem during their
     * binding pass.
     */
    @Nullable
    protected HuddlesActivityModel model;

    protected ProjectsActivityBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull TextView activityCount, @NonNull TextView activityLbl, @NonNull ActivityItemBaseBinding activityItem, @NonNull Group firstActivityGroup, @NonNull TextView viewAll) {
        super(bindingComponent, view, localFieldCount);
        // The shown subclass pushes its model into this child and runs the child's bindings in its
        // own pass.
        this.activityItem = activityItem;
    }

    public abstract void setModel(@Nullable HuddlesActivityModel model);

    @NonNull
    public static ProjectsActivityBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean force) {
        // The third argument becomes attachToRoot, together with the default binding component.
        return inflate(inflater, root, force, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ProjectsActivityBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast throws ClassCastException if the inflated binding is of another type.
        return (ProjectsActivityBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.projects_activity_layout, root, attachToRoot, component);
    }


}
