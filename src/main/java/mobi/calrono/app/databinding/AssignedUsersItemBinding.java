/*
 * Holds typed references to the views of one assigned-user list row and inflates that row's
 * layout. A subclass constructor passes in the views found in the inflated tree, and the protected
 * constructor stores them in the public final fields. Both static inflate overloads end in
 * inflateInternal with the row layout; the short one first supplies the library's default binding
 * component.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class AssignedUsersItemBinding extends ViewDataBinding {
  // views
  @NonNull

  public final android.widget.ImageView more;
  @NonNull

  public final android.view.View tripDetailsLayout;
  @NonNull

  public final android.view.View userDetailsLayout;

  public final android.widget.TextView role;

  /**
   * Fields are filled from the parameters by name, not by position, so numOfTaskSec ends up in
   * tripDetailsLayout and profileSec in userDetailsLayout.
   */
  protected AssignedUsersItemBinding(Object bindingComponent, View root, int localFieldCount, android.widget.ImageView more, android.view.View numOfTaskSec, android.view.View profileSec, android.widget.TextView role, android.view.View view3) {
    super(bindingComponent, root, localFieldCount);
      this.more = more;
      this.tripDetailsLayout = numOfTaskSec;
      this.userDetailsLayout = profileSec;
      this.role = role;
    }

    @NonNull
    public static AssignedUsersItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default binding component to the four-argument overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

  
  @NonNull
  @Deprecated
    public static AssignedUsersItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is true the inflated row is added to root; when false, root only supplies
    // layout parameters and may be null.
    return ViewDataBinding.inflateInternal(inflater, mobi.calrono.app.R.layout.assigned_users_list_item, root, attachToRoot, bindingComponent);
    }

}
