/*
 * Exposes the app-info layout, the day-order layout and the Toolbar of a "my day" screen as public
 * final fields. The protected constructor sets them once, from views a subclass supplies, after
 * passing the binding component, root and field count to ViewDataBinding.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

public abstract class MyDayBaseBinding extends ViewDataBinding {

  public final LinearLayout appInfoLayout;

  public final LinearLayout myDayOrderLayout;

  public final Toolbar toolbar;

  protected MyDayBaseBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout appInfoLayout, LinearLayout myDayOrderLayout, NestedScrollView nestedScrollView,
      Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appInfoLayout = appInfoLayout;
    this.myDayOrderLayout = myDayOrderLayout;
    this.toolbar = toolbar;
  }
}
