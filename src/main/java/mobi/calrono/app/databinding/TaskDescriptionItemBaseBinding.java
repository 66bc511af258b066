/*
 * Declares the view fields of a task description item and the static entry points that inflate
 * task_detail_description_item. The protected constructor stores the views a subclass supplies in
 * public final fields. setTask is left to subclasses; the one shown stores the task in mTask and
 * schedules a rebind. The inflate methods use ViewDataBinding.inflateInternal and cast the result
 * to this type.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.Chip;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.views.AutoHideTextView;

public abstract class TaskDescriptionItemBaseBinding extends ViewDataBinding {

  public final ImageView addDescImage;

  public final AutoHideTextView descriptionText;

  public final LinearLayout descriptionLayout;

  public final TextView descriptionLabel;

  public final ImageView lockedImage;

  public final TextView projectNameText;

  public final LinearLayout nameLayout;

  public final Button readMoreButton;

  public final Chip statusChip;

  public final TextView nameText;

  /**
   * The task being displayed. It is null until setTask is called, and a null value clears the name
   * text when bound.
   */
  protected Tasks mTask;

  protected TaskDescriptionItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView addDescImage, AutoHideTextView description, LinearLayout descriptionLayout,
      TextView descriptionLbl, ImageView lockedImage, LinearLayout nameLayout, TextView projectName,
      LinearLayout projectsLayout, Button readMore, Chip statusTxt, TextView nameText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addDescImage = addDescImage;
    this.descriptionText = description;
    this.descriptionLayout = descriptionLayout;
    this.descriptionLabel = descriptionLbl;
    this.lockedImage = lockedImage;
    this.projectNameText = projectName;
    // The nameLayout field holds the view passed as projectsLayout, not the one passed as
    // nameLayout. Code that reads the field gets the projects layout.
    this.nameLayout = projectsLayout;
    this.readMoreButton = readMore;
    this.statusChip = statusTxt;
    this.nameText = nameText;
  }

  /**
   * Implementations store the task and request a rebind. The views change on the next binding
   * pass.
   */
  public abstract void setTask(Tasks task);

  public static TaskDescriptionItemBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses the default component from DataBindingUtil, which is null unless one was registered.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TaskDescriptionItemBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // The cast depends on task_detail_description_item being bound by a subclass of this class.
    return (TaskDescriptionItemBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.task_detail_description_item, root, attachToRoot, bindingComponent);
  }
}
