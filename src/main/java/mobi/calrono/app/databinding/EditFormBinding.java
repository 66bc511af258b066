/*
 * Holds public references to the views of an edit form: a circular avatar, name, status and helper
 * texts, an input field, an action icon and top and bottom containers. The fields are set once
 * from a subclass constructor; no inflate helpers are defined, so instances come only from such a
 * subclass.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class EditFormBinding extends ViewDataBinding {
  // views
  @NonNull
  public final mobi.calrono.app.util.CircularImageView avatar;
  @NonNull

  public final android.widget.ImageView actionIcon;

  public final android.widget.LinearLayout bottomContainer;
  @NonNull

  public final android.widget.EditText inputField;

  public final android.widget.TextView nameText;

  public final android.widget.TextView statusText;

  public final android.widget.LinearLayout topContainer;

  public final android.widget.TextView helperText;

  /**
   * Fields are filled from parameters by name, and the parameter order differs from the field
   * order, for example nameText is the third argument and actionIcon the seventh, so a subclass
   * must pass views in this parameter order.
   */
  protected EditFormBinding(Object bindingComponent, View root, int localFieldCount, mobi.calrono.app.util.CircularImageView avatar, androidx.constraintlayout.widget.ConstraintLayout headerLayout, android.widget.TextView nameText, android.widget.ImageView headerIcon, android.widget.LinearLayout topContainer, android.widget.TextView statusText, android.widget.ImageView actionIcon, android.widget.EditText inputField, android.widget.TextView helperText, android.widget.LinearLayout bottomContainer) {
    super(bindingComponent, root, localFieldCount);
      this.avatar = avatar;
      this.actionIcon = actionIcon;
      this.bottomContainer = bottomContainer;
      this.inputField = inputField;
      this.nameText = nameText;
      this.statusText = statusText;
      this.topContainer = topContainer;
      this.helperText = helperText;
    }


}
