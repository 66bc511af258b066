/*
 * Holds public references to a task detail screen's app bar, loader, CoordinatorLayout root and an
 * included toolbar binding, set once from a subclass constructor.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class TaskDetailBinding extends ViewDataBinding {
  // views
  @NonNull
  public final com.google.android.material.appbar.AppBarLayout appBar;
  @NonNull
  public final android.widget.ProgressBar loader;
  @NonNull
  public final androidx.coordinatorlayout.widget.CoordinatorLayout rootLayout;
  @NonNull

  public final mobi.calrono.app.databinding.ToolbarLayoutBinding toolbar;

  /**
   * The toolbar is a nested binding, not a view, so its own views are reached through that object.
   */
  protected TaskDetailBinding(Object bindingComponent, View root, int localFieldCount, com.google.android.material.appbar.AppBarLayout appBar, android.widget.TextView elevationView, android.widget.LinearLayout layout, android.widget.ProgressBar loader, androidx.coordinatorlayout.widget.CoordinatorLayout rootLayout, androidx.recyclerview.widget.RecyclerView taskDetailList, mobi.calrono.app.databinding.ToolbarLayoutBinding toolbar) {
    super(bindingComponent, root, localFieldCount);
      this.appBar = appBar;
      this.loader = loader;
      this.rootLayout = rootLayout;
      this.toolbar = toolbar;
    }


}
