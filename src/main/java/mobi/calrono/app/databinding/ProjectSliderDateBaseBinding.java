/*
 * Abstract binding for a slider date item that exposes one date TextView and inflates its layout
 * through a static inflate pair.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

public abstract class ProjectSliderDateBaseBinding extends ViewDataBinding {
    @NonNull
    public final TextView dateText;

    protected ProjectSliderDateBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull TextView dateText) {
        super(bindingComponent, view, localFieldCount);
        // This view is the only one the base keeps.
        this.dateText = dateText;
    }

    @NonNull
    public static ProjectSliderDateBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean force) {
        // The third argument becomes attachToRoot, together with the default binding component.
        return inflate(inflater, root, force, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ProjectSliderDateBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The cast fails with ClassCastException if the inflated binding is of another type.
        return (ProjectSliderDateBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.project_slider_date_item, root, attachToRoot, component);
    }
}
