package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class ProjectSearchItemBinding extends ViewDataBinding {
  // views
  @Nullable

  public final android.widget.TextView countText;

  @Nullable

  public final android.widget.LinearLayout container;
  @Nullable

  public final mobi.calrono.app.databinding.SemiBoldTextBinding firstItem;
  @Nullable

  public final mobi.calrono.app.databinding.SemiBoldTextBinding secondItem;
  @NonNull
  public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

  public final android.widget.TextView subtitleText;

  public final android.widget.TextView titleText;

  /**
   * rootLayout comes first in the parameters but is assigned fifth. Callers must pass views in
   * parameter order.
   */
  protected ProjectSearchItemBinding(Object bindingComponent, View root, int localFieldCount, androidx.constraintlayout.widget.ConstraintLayout rootLayout, android.widget.TextView titleText, android.widget.TextView subtitleText, android.widget.TextView countText, mobi.calrono.app.databinding.SemiBoldTextBinding firstItem, mobi.calrono.app.databinding.SemiBoldTextBinding secondItem, android.widget.LinearLayout container) {
    super(bindingComponent, root, localFieldCount);
      this.countText = countText;
      this.container = container;
      this.firstItem = firstItem;
      this.secondItem = secondItem;
      this.rootLayout = rootLayout;
      this.subtitleText = subtitleText;
      this.titleText = titleText;
    }

    @NonNull
    public static ProjectSearchItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default DataBindingComponent. With attachToRoot false, root only supplies
        // layout params.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

  
  @NonNull
  @Deprecated
    public static ProjectSearchItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // root may be null. In that case attachToRoot has no effect and no parent layout params are
    // applied.
    return ViewDataBinding.inflateInternal(inflater, mobi.calrono.app.R.layout.project_search_list_item, root, attachToRoot, bindingComponent);
    }

}
