package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Row with a title and an icon.
 */
public abstract class ReorderItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView titleText;

  /**
   * Parameter order is titleText then iconImage. The subclass passes the views with ids content
   * and icon_image in that order.
   */
  protected ReorderItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView titleText, ImageView iconImage) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleText = titleText;
    this.iconImage = iconImage;
  }
}
