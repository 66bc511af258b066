/*
 * Gives typed access to a tabbed app bar: the AppBarLayout itself, and the included toolbar as a
 * nested ToolbarLayoutBinding through which toolBar and toolbarContainer are reached.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public abstract class TabbedAppBarBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ToolbarLayoutBinding appBarInclude;

  /**
   * A subclass must pass views in this parameter order. appBar is taken from the first argument
   * and appBarInclude from the sixth.
   */
  protected TabbedAppBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, TextView appBarTitle, LinearLayout appBarTitleLayout,
      View appBarTitleSeparator, TabLayout tabLayout, ToolbarLayoutBinding appBarInclude,
      ViewPager viewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.appBarInclude = appBarInclude;
  }
}
