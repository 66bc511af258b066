/*
 * Holds typed references to a people-search list row's profile section and its first- and
 * second-name text views, and inflates the row layout. A subclass constructor supplies the views;
 * both inflate overloads end in inflateInternal, the short one adding the default binding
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

public abstract class PeopleSearchListItemBinding extends ViewDataBinding {
  // views
  @NonNull

  public final android.view.View profileSection;

  @NonNull

  public final mobi.calrono.app.views.SemiBoldTextView tvName;

  @NonNull

  public final mobi.calrono.app.views.AutoHideTextView tvSecondName;

  /**
   * The name and secondName parameters are stored in tvName and tvSecondName.
   */
  protected PeopleSearchListItemBinding(Object bindingComponent, View root, int localFieldCount, android.view.View profileSection, mobi.calrono.app.views.SemiBoldTextView name, mobi.calrono.app.views.AutoHideTextView secondName) {
    super(bindingComponent, root, localFieldCount);
      this.profileSection = profileSection;
      this.tvName = name;
      this.tvSecondName = secondName;
    }

    @NonNull
    public static PeopleSearchListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default binding component to the four-argument overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

  
  @NonNull
  @Deprecated
    public static PeopleSearchListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    // When attachToRoot is false, root only supplies layout parameters and the caller adds the row
    // itself.
    return ViewDataBinding.inflateInternal(inflater, mobi.calrono.app.R.layout.people_search_list_item, root, attachToRoot, bindingComponent);
    }

}
