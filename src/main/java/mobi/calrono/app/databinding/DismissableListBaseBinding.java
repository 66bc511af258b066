/*
 * Keeps typed references to the dismiss image and the RecyclerView list of a dismissable list
 * layout. The protected constructor passes the binding component, root and field count to
 * ViewDataBinding, then stores the two views a subclass supplies.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class DismissableListBaseBinding extends ViewDataBinding {

  public final ImageView dismissImage;

  public final RecyclerView listView;

  protected DismissableListBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView dismiss, RecyclerView list) {
    super(_bindingComponent, _root, _localFieldCount);
    this.dismissImage = dismiss;
    this.listView = list;
  }
}
