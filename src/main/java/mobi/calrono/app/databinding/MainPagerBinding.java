/*
 * Exposes the views of a pager screen: a nested ToolbarLayoutBinding for an included toolbar, a
 * LinearLayout and a ViewPager. A subclass supplies them, and the constructor stores its layout
 * argument as rootLayout.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

public abstract class MainPagerBinding extends ViewDataBinding {
  @NonNull
  public final ToolbarLayoutBinding appBarInclude;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ViewPager viewPager;

  protected MainPagerBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout layout, ToolbarLayoutBinding appBarInclude, ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBarInclude = appBarInclude;
    this.rootLayout = layout;
    this.viewPager = viewPager;
  }
}
