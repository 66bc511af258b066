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

/**
 * Views of one projects_list_item row, plus the project it shows. setProject is the entry point
 * for that project.
 */
public abstract class ProjectListItemBaseBinding extends ViewDataBinding {

  public final ImageView colorCode;

  public final TextView completeTxt;

  public final ConstraintLayout rootLayout;

  public final TextView daysLeft;

  public final TextView moreTagTxt;

  public final TextView nameText;

  public final TextView percentComplete;

  public final TextView processing;

  public final TextView statusText;

  public final TextView tag1Txt;

  public final TextView tag2Txt;

  public final TextView tag3Txt;

  public final TextView tag4Txt;

  public final TextView tag5Txt;

  public final TextView tag6Txt;

  public final FlexboxLayout tagsLayout;

  public final TextView tasksLeft;

  /**
   * Read by the subclass when binding. It is set through setProject, which also marks the binding
   * dirty.
   */
  protected Projects mProject;

  /**
   * projectListItem is stored as rootLayout and name as nameText.
   */
  protected ProjectListItemBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView colorCode, TextView completeTxt, ConstraintLayout projectListItem,
      TextView daysLeft, TextView moreTagTxt, TextView name, TextView percentComplete,
      TextView processing, TextView statusText, TextView tag1Txt, TextView tag2Txt, TextView tag3Txt,
      TextView tag4Txt, TextView tag5Txt, TextView tag6Txt, FlexboxLayout tagsLayout,
      TextView tasksLeft) {
    super(_bindingComponent, _root, _localFieldCount);
    this.colorCode = colorCode;
    this.completeTxt = completeTxt;
    this.rootLayout = projectListItem;
    this.daysLeft = daysLeft;
    this.moreTagTxt = moreTagTxt;
    this.nameText = name;
    this.percentComplete = percentComplete;
    this.processing = processing;
    this.statusText = statusText;
    this.tag1Txt = tag1Txt;
    this.tag2Txt = tag2Txt;
    this.tag3Txt = tag3Txt;
    this.tag4Txt = tag4Txt;
    this.tag5Txt = tag5Txt;
    this.tag6Txt = tag6Txt;
    this.tagsLayout = tagsLayout;
    this.tasksLeft = tasksLeft;
  }

  /**
   * The subclass stores the project and schedules a rebind that writes its name into nameText.
   */
  public abstract void setProject(Projects project);

  public static ProjectListItemBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProjectListItemBaseBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object bindingComponent) {
    // Always inflates R.layout.projects_list_item. The cast holds only because that layout's
    // binding extends this class.
    return (ProjectListItemBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.projects_list_item, root, attachToRoot, bindingComponent);
  }
}
