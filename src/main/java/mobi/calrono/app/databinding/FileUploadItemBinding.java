/*
 * Holds typed references to the views of one file-upload item, including its root
 * ConstraintLayout, and inflates that item's layout. The protected constructor stores the views a
 * subclass passes in. Both inflate overloads build the item with no parent and no attachment, the
 * short one supplying the default binding component first.
 */
package mobi.calrono.app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

public abstract class FileUploadItemBinding extends ViewDataBinding {
  // views
  @NonNull

  public final android.widget.ImageView docImg;
  @NonNull
  public final android.widget.ImageView itemImg;

  public final android.widget.ProgressBar progress;

  @NonNull

  public final android.widget.ImageView removeImg;
  @NonNull
  public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

  public final android.widget.TextView typeIcon;

  /**
   * Unlike the other rows, the root container is a constructor argument here and becomes the
   * public rootLayout field.
   */
  protected FileUploadItemBinding(Object bindingComponent, View root, int localFieldCount, android.widget.ImageView docImg, android.widget.ImageView itemImg, android.widget.ProgressBar progress, android.widget.ImageView removeImg, androidx.constraintlayout.widget.ConstraintLayout rootLayout, android.widget.TextView typeIcon) {
    super(bindingComponent, root, localFieldCount);
      this.docImg = docImg;
      this.itemImg = itemImg;
      this.progress = progress;
      this.removeImg = removeImg;
      this.rootLayout = rootLayout;
      this.typeIcon = typeIcon;
    }

    @NonNull
    public static FileUploadItemBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes the default binding component to the two-argument overload.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

  
  @NonNull
  @Deprecated
    public static FileUploadItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
    // With a null parent and attachToRoot false, the caller gets a detached view, and the layout_
    // attributes on its root are not turned into LayoutParams until it is added to a container.
    return ViewDataBinding.inflateInternal(inflater, mobi.calrono.app.R.layout.pnt_file_upload_item, null, false, bindingComponent);
    }

}
