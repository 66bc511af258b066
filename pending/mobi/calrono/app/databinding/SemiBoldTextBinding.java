package mobi.calrono.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.views.SemiBoldTextView;

/**
 * Binding whose only view, semiBoldText, is also the layout root.
 */
public abstract class SemiBoldTextBinding extends ViewDataBinding {
  @NonNull
  public final SemiBoldTextView semiBoldText;

  protected SemiBoldTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      SemiBoldTextView semiBoldText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.semiBoldText = semiBoldText;
  }
}
