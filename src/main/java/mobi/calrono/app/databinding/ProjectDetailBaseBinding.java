/*
 * Abstract binding for the project detail layout that carries a nullable model and leaves setModel
 * to subclasses. Its constructor passes the component, root view and local field count on to
 * ViewDataBinding. The static inflate pair inflates the layout resource and casts the result to
 * this type.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;
import mobi.calrono.app.views.AutoHideTextView;

public abstract class ProjectDetailBaseBinding extends ViewDataBinding {

    /**
     * Written by subclass setModel implementations; null is allowed.
     */
    @Nullable
    protected HuddlesActivityModel model;

    protected ProjectDetailBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull ImageView download, @NonNull ImageView edit, @NonNull ImageView settings, @NonNull RelativeLayout fileLoader, @NonNull TextView fileName, @NonNull RecyclerView filesList, @NonNull AutoHideTextView description, @NonNull TextView documentsLbl, @NonNull RelativeLayout fabAttachmentLayout, @NonNull View fabHidden, @NonNull Button fabUploadButton1, @NonNull Button fabUploadButton2, @NonNull NestedScrollView main, @NonNull LinearLayout member, @NonNull RelativeLayout newTaskSection, @NonNull TextView progressBar, @NonNull RecyclerView tagsList) {
        super(bindingComponent, view, localFieldCount);
    }

    @NonNull
    public static ProjectDetailBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean force) {
        // The third argument becomes attachToRoot, and the default binding component comes from
        // DataBindingUtil.
        return inflate(inflater, root, force, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ProjectDetailBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast throws ClassCastException if the inflated layout's binding is of another type.
        return (ProjectDetailBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_project_detail, root, attachToRoot, component);
    }

    /**
     * Subclasses implement this; callers may pass null.
     */
    public abstract void setModel(@Nullable HuddlesActivityModel model);


}
