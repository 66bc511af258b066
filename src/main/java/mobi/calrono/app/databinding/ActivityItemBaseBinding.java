/*
 * Abstract base for a binding with two text views, a date and a body, plus a nullable model that
 * subclasses store and bind in their own setModel.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

public abstract class ActivityItemBaseBinding extends ViewDataBinding {

    /**
     * Written by subclasses in setModel and read during their binding pass; null is allowed.
     */
    @Nullable
    protected HuddlesActivityModel model;
    @NonNull
    public final TextView dateText;
    @NonNull
    public final TextView textView;

    protected ActivityItemBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull TextView dateText, @NonNull TextView textView) {
        super(bindingComponent, view, localFieldCount);
        this.dateText = dateText;
        this.textView = textView;
    }

    /**
     * Callers may pass null to clear the model.
     */
    public abstract void setModel(@Nullable HuddlesActivityModel model);


}
