/*
 * Describes a collapsed task row: typed fields for dates, status, priority, user and task name, a
 * nested profile binding, and a bindable Tasks value. Callers inflate it with the static helpers,
 * then pass a Tasks to setTasks. The subclass implementation stores that value and schedules a
 * rebind that writes it into the views.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.views.CalronoTextView;

public abstract class TasksListItemCollapsedBinding extends ViewDataBinding {
  @NonNull
  public final CalronoTextView createdDate;

  @NonNull
  public final CalronoTextView dueDate;

  @NonNull
  public final ConstraintLayout mainSec;

  @NonNull
  public final ProfileDefaultBinding profileLayout;

  @NonNull
  public final LinearLayout profilePicSec;

  @NonNull
  public final ImageView priorityIcon;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final CalronoTextView statusText;

  @NonNull
  public final CalronoTextView taskName;

  @NonNull
  public final CalronoTextView userName;

  /**
   * The task currently bound to the row. It is null until setTasks is called and is read by the
   * subclass when bindings execute.
   */
  @Bindable
  protected Tasks mTasks;

  /**
   * Arguments are positional, and statusTxt is stored as statusText and priority as priorityIcon,
   * so a subclass must pass views in exactly this order.
   */
  protected TasksListItemCollapsedBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CalronoTextView createdDate, CalronoTextView dueDate, ConstraintLayout mainSec,
      TextView moreTagTxt, ProfileDefaultBinding profileLayout, LinearLayout profilePicSec,
      ImageView priority, View separator, ImageView statusIcon, CalronoTextView statusTxt,
      TextView tag1Txt, TextView tag2Txt, TextView tag3Txt, TextView tag4Txt, TextView tag5Txt,
      TextView tag6Txt, FlexboxLayout tagsLayout, CalronoTextView taskName, CalronoTextView userName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createdDate = createdDate;
    this.dueDate = dueDate;
    this.mainSec = mainSec;
    this.profileLayout = profileLayout;
    this.profilePicSec = profilePicSec;
    this.priorityIcon = priority;
    this.statusIcon = statusIcon;
    this.statusText = statusTxt;
    this.taskName = taskName;
    this.userName = userName;
  }

  /**
   * Implementations record the value, null included, and request a rebind.
   */
  public abstract void setTasks(@Nullable Tasks tasks);

  @NonNull
  public static TasksListItemCollapsedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component set on DataBindingUtil, or null if none was set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TasksListItemCollapsedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.tasks_list_item_collapsed and returns the binding the library creates for
    // it. attachToRoot decides whether the row is added to root.
    return ViewDataBinding.inflateInternal(inflater, R.layout.tasks_list_item_collapsed, root, attachToRoot, component);
  }
}
