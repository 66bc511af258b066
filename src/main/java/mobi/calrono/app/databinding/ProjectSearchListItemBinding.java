package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class ProjectSearchListItemBinding extends ViewDataBinding {
  // views
  @NonNull

  public final android.widget.TextView percentComplete;

  @NonNull

  public final android.widget.LinearLayout tagViews;
  @NonNull

  public final mobi.calrono.app.databinding.HuddlesTagListItemsBinding tag1;
  @NonNull

  public final mobi.calrono.app.databinding.HuddlesTagListItemsBinding tag2;
  @NonNull
  public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

  public final android.widget.TextView name;

  public final android.widget.TextView description;

  /**
   * rootLayout comes first in the parameters but is assigned fifth. Callers must pass views in
   * parameter order.
   */
  protected ProjectSearchListItemBinding(Object bindingComponent, View root, int localFieldCount, androidx.constraintlayout.widget.ConstraintLayout rootLayout, android.widget.TextView description, android.widget.TextView name, android.widget.TextView percentComplete, mobi.calrono.app.databinding.HuddlesTagListItemsBinding tag1, mobi.calrono.app.databinding.HuddlesTagListItemsBinding tag2, android.widget.LinearLayout tagViews) {
    super(bindingComponent, root, localFieldCount);
      this.percentComplete = percentComplete;
      this.tagViews = tagViews;
      this.tag1 = tag1;
      this.tag2 = tag2;
      this.rootLayout = rootLayout;
      this.name = name;
      this.description = description;
    }

    @NonNull
    public static ProjectSearchListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent. With attachToRoot false, root only supplies
        // layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

  
  @NonNull
  @Deprecated
    public static ProjectSearchListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // root may be null. In that case attachToRoot has no effect and no parent layout params are
    // applied.
    return ViewDataBinding.inflateInternal(inflater, mobi.calrono.app.R.layout.project_search_list_item, root, attachToRoot, bindingComponent);
    }

}
