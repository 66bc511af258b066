/*
 * Holds typed references to the views of an attachments-and-tags screen, so callers reach them
 * without looking them up by id. A subclass maps the inflated layout and hands the views to the
 * protected constructor. That constructor passes the binding component, root and local field count
 * to ViewDataBinding, then copies the views into public final fields. The fields are assigned once
 * and stay tied to the view tree the binding was built for.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AttachmentsTagsBaseBinding extends ViewDataBinding {

  public final Group actionButtonsGroup;

  public final ImageView editTagsImage;

  public final Group emptyScreenButtonsGroup;

  public final LinearLayout layout;

  public final ImageView openCameraImage;

  public final Button openCameraInEmptyButton;

  public final ImageView openDocsImage;

  public final Button openDocsButton;

  public final ImageView openGalleryImage;

  public final Button openGalleryButton;

  public final RecyclerView attachmentsList;

  public final RecyclerView tagsList;

  public final Group tagsGroup;

  public final ToolbarLayoutBinding calronoDefaultToolbar;

  /**
   * Every argument is positional. If two parameters of the same type, such as two Buttons or two
   * Groups, are swapped here without the same change in each subclass, the code still compiles but
   * the wrong view ends up in a field.
   */
  protected AttachmentsTagsBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Group actionButtonsGroup, View bottomDivider, ImageView editTagsImage,
      Button editTagsInEmpty, Group emptyScreenButtonsGroup, View emptyScreenImg,
      TextView emptyTextSubTitle, TextView emptyTextTitle, LinearLayout layout,
      ImageView openCameraImage, Button openCameraInEmpty, ImageView openDocsImage,
      Button openDocsInEmpty, ImageView openGalleryImage, Button openGalleryInEmpty,
      RecyclerView rvAttachmentList, RecyclerView rvTagsList, Group tagsGroup,
      ToolbarLayoutBinding calronoDefaultToolbar, View topDivider, View view6, View view7) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionButtonsGroup = actionButtonsGroup;
    this.editTagsImage = editTagsImage;
    this.emptyScreenButtonsGroup = emptyScreenButtonsGroup;
    this.layout = layout;
    this.openCameraImage = openCameraImage;
    // The parameter openCameraInEmpty is stored as openCameraInEmptyButton. The docs and gallery
    // buttons are renamed the same way below, so code that uses the fields must use the field
    // names, not the layout names.
    this.openCameraInEmptyButton = openCameraInEmpty;
    this.openDocsImage = openDocsImage;
    this.openDocsButton = openDocsInEmpty;
    this.openGalleryImage = openGalleryImage;
    this.openGalleryButton = openGalleryInEmpty;
    this.attachmentsList = rvAttachmentList;
    this.tagsList = rvTagsList;
    this.tagsGroup = tagsGroup;
    this.calronoDefaultToolbar = calronoDefaultToolbar;
  }
}
