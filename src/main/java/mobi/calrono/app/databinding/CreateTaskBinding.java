/*
 * Holds the views of a task-creation screen as public final fields, so callers reach them without
 * findViewById: a task name field, project, assigned-user and date sections, a photo list and a
 * create button under a toolbar. The abstract class only stores views. A subclass finds them in
 * the inflated tree and passes them to the constructor, and the data-binding base class handles
 * rebinding.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.util.CircularImageView;

public abstract class CreateTaskBinding extends ViewDataBinding {
  @NonNull
  public final CircularImageView assignedUserImage;

  @NonNull
  public final TextView createButton;

  @NonNull
  public final LinearLayout dateSection;

  @NonNull
  public final TextView dateTxtView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageView noDate;

  @NonNull
  public final ImageView noProject;

  @NonNull
  public final RecyclerView photoRecyclerView;

  @NonNull
  public final ImageView projectDropdown;

  @NonNull
  public final TextView projectName;

  @NonNull
  public final LinearLayout projectSection;

  @NonNull
  public final EditText taskName;

  @NonNull
  public final TextView userNameTxtView;

  @NonNull
  public final LinearLayout userSection;

  /**
   * Arguments are matched by position, not by name, so a subclass must pass views in exactly this
   * order. Several are renamed on the way in: dateSec becomes dateSection, myToolbar becomes
   * toolbar, projectSelectSec becomes projectSection and userSec becomes userSection.
   */
  protected CreateTaskBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CircularImageView assignedUserImage, TextView createButton, ImageView dateImg,
      LinearLayout dateSec, TextView dateTxtView, Toolbar myToolbar, ImageView noDate,
      ImageView noProject, RecyclerView photoRecyclerView, ImageView projectDropdown,
      TextView projectName, LinearLayout projectSelectSec, EditText taskName, TextView userNameTxtView,
      LinearLayout userSec) {
    super(_bindingComponent, _root, _localFieldCount);
    this.assignedUserImage = assignedUserImage;
    this.createButton = createButton;
    this.dateSection = dateSec;
    this.dateTxtView = dateTxtView;
    this.toolbar = myToolbar;
    this.noDate = noDate;
    this.noProject = noProject;
    this.photoRecyclerView = photoRecyclerView;
    this.projectDropdown = projectDropdown;
    this.projectName = projectName;
    this.projectSection = projectSelectSec;
    this.taskName = taskName;
    this.userNameTxtView = userNameTxtView;
    this.userSection = userSec;
  }
}
