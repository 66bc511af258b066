/*
 * Holds public references to a pull-to-refresh list screen's empty-state image, RecyclerView and
 * SwipeRefreshLayout, all set once from a subclass constructor.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class RecyclerRefreshBinding extends ViewDataBinding {
  // views
  @NonNull
  public final android.widget.ImageView emptyImage;
  @NonNull

  public final androidx.recyclerview.widget.RecyclerView recyclerView;

  @NonNull
  public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swiperefresh;

  /**
   * The swipeRefresh parameter is stored in the lowercase field swiperefresh.
   */
  protected RecyclerRefreshBinding(Object bindingComponent, View root, int localFieldCount, android.widget.ImageView emptyImage, androidx.recyclerview.widget.RecyclerView recyclerView, androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefresh) {
    super(bindingComponent, root, localFieldCount);
      this.emptyImage = emptyImage;
      this.recyclerView = recyclerView;
      this.swiperefresh = swipeRefresh;
    }


}
