package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.views.SemiBoldTextView;

/**
 * Binding whose only view, tagTxt, is also the layout root.
 */
public abstract class HuddlesTagListItemsBinding extends ViewDataBinding {
  @NonNull
  public final SemiBoldTextView tagTxt;

  protected HuddlesTagListItemsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SemiBoldTextView tagTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tagTxt = tagTxt;
  }
}
