/*
 * Holds public references to a default profile view's text, its LinearLayout container and its
 * circular picture, all set once from a subclass constructor.
 */
package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ProfileDefaultBinding extends ViewDataBinding {
  // views
  @NonNull

  public final mobi.calrono.app.views.CalronoTextView defText;
  @NonNull
  public final android.widget.LinearLayout parent;
  @NonNull

  public final mobi.calrono.app.util.CircularImageView profilePic;

  /**
   * The rootLayout parameter is stored in the field named parent.
   */
  protected ProfileDefaultBinding(Object bindingComponent, View root, int localFieldCount, mobi.calrono.app.views.CalronoTextView defText, android.widget.LinearLayout rootLayout, mobi.calrono.app.util.CircularImageView profilePic) {
    super(bindingComponent, root, localFieldCount);
      this.defText = defText;
      this.parent = rootLayout;
      this.profilePic = profilePic;
    }


}
