/*
 * Describes a task search result row as typed views plus three nested profile bindings. Static
 * inflate helpers create the row from R.layout.task_search_list_item, with the library choosing
 * the binding class for that layout id. A subclass fills the fields.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;

/**
 * One task search result row. one, two and three are nested bindings for included
 * layouts, not plain views.
 */
public abstract class TaskSearchListItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final ProfileDefaultBinding three;

  @NonNull
  public final RelativeLayout mainSec;

  @NonNull
  public final ProfileDefaultBinding one;

  @NonNull
  public final ProfileDefaultBinding two;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusTxt;

  @NonNull
  public final TextView taskName;

  /**
   * Arguments are taken by position, and the included profile bindings are renamed on the way in:
   * creator becomes three, owner becomes one and secondOwner becomes two.
   */
  protected TaskSearchListItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout contentLayout, ProfileDefaultBinding creator, TextView othersCount,
      RelativeLayout mainSec, ImageView statusIcon, TextView statusTxt, TextView tag1Txt, TextView tag2Txt,
      TextView tag3Txt, LinearLayout tagsLayout, TextView taskName, ProfileDefaultBinding owner,
      ProfileDefaultBinding secondOwner, TextView userName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentLayout = contentLayout;
    this.three = creator;
    this.mainSec = mainSec;
    this.statusIcon = statusIcon;
    this.statusTxt = statusTxt;
    this.taskName = taskName;
    this.one = owner;
    this.two = secondOwner;
  }

  @NonNull
  public static TaskSearchListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // This overload uses the app-wide default DataBindingComponent, which is null unless one has
    // been set on DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TaskSearchListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot follows LayoutInflater rules: when true the row is added to root, otherwise
    // root only supplies layout parameters.
    return ViewDataBinding.inflateInternal(inflater, R.layout.task_search_list_item, root, attachToRoot, component);
  }
}
