/*
 * Exposes the toolbar layout's Toolbar and its LinearLayout container. The constructor takes views
 * in the order appbar, toolBar, divider, container, so subclasses must pass them in that sequence.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

public abstract class ToolbarLayoutBinding extends ViewDataBinding {
  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final LinearLayout toolbarContainer;

  protected ToolbarLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appbar, Toolbar toolBar, View toolbarDivider, LinearLayout toolbarContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.toolBar = toolBar;
    this.toolbarContainer = toolbarContainer;
  }
}
