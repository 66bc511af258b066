/*
 * Declares the view fields of a project list row and the static entry points that inflate
 * projects_list_item. The protected constructor stores the row's views, supplied by a subclass, in
 * public final fields. setProject is left to subclasses; the one shown stores the project in
 * mProject and schedules a rebind. The inflate methods go through ViewDataBinding.inflateInternal
 * and cast the returned binding to this type.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.flexbox.FlexboxLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;

public abstract class ProjectListItemBaseBinding extends ViewDataBinding {

  public final ImageView colorCodeImage;

  public final TextView completeText;

  public final ConstraintLayout rootLayout;

  public final TextView daysLeftText;

  public final TextView moreTagText;

  public final TextView nameText;

  public final TextView percentCompleteText;

  public final TextView processingText;

  public final TextView statusText;

  public final TextView tag1Text;

  public final TextView tag2Text;

  public final TextView tag3Text;

  public final TextView tag4Text;

  public final TextView tag5Text;

  public final TextView tag6Text;

  public final FlexboxLayout tagsLayout;

  public final TextView tasksLeftText;

  /**
   * The project the row displays. It is null until setProject is called, and a null value leaves
   * the name text empty when bound.
   */
  protected Projects mProject;

  protected ProjectListItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView colorCode, TextView completeTxt, ConstraintLayout projectListItem,
      TextView daysLeft, TextView moreTagTxt, TextView name, TextView percentComplete,
      TextView processing, TextView statusText, TextView tag1Txt, TextView tag2Txt, TextView tag3Txt,
      TextView tag4Txt, TextView tag5Txt, TextView tag6Txt, FlexboxLayout tagsLayout,
      TextView tasksLeft) {
    super(_bindingComponent, _root, _localFieldCount);
    this.colorCodeImage = colorCode;
    this.completeText = completeTxt;
    // The ConstraintLayout passed as projectListItem is the row's root, and it is kept as
    // rootLayout.
    this.rootLayout = projectListItem;
    this.daysLeftText = daysLeft;
    this.moreTagText = moreTagTxt;
    this.nameText = name;
    this.percentCompleteText = percentComplete;
    this.processingText = processing;
    this.statusText = statusText;
    this.tag1Text = tag1Txt;
    this.tag2Text = tag2Txt;
    this.tag3Text = tag3Txt;
    this.tag4Text = tag4Txt;
    this.tag5Text = tag5Txt;
    this.tag6Text = tag6Txt;
    this.tagsLayout = tagsLayout;
    this.tasksLeftText = tasksLeft;
  }

  /**
   * Implementations store the project and request a rebind, so the views update on the next
   * binding pass rather than at once.
   */
  public abstract void setProject(Projects project);

  public static ProjectListItemBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses the default component set through DataBindingUtil, which is null unless one was
    // registered.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProjectListItemBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // The cast depends on projects_list_item being bound by a subclass of this class.
    return (ProjectListItemBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.projects_list_item, root, attachToRoot, bindingComponent);
  }
}
