package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.views.SemiBoldTextView;

/**
 * Views of the project list screen: main, second and extra lists, an empty state, a header, a
 * footer and a progress bar.
 */
public abstract class ProjectListBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout emptyContainer;

  @NonNull
  public final SemiBoldTextView emptyMessageText;

  @NonNull
  public final SemiBoldTextView emptyTitleText;

  @NonNull
  public final LinearLayout extraLayout;

  @NonNull
  public final RecyclerView extraList;

  @NonNull
  public final SemiBoldTextView footerText;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final RecyclerView secondList;

  /**
   * Parameters are positional. Several share a type (LinearLayout, RecyclerView,
   * SemiBoldTextView), so swapping two in a subclass call compiles and silently exchanges those
   * fields.
   */
  protected ProjectListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout emptyContainer, ProgressBar progressBar, LinearLayout extraLayout,
      LinearLayout headerLayout, RecyclerView extraList, SemiBoldTextView emptyMessageText,
      SemiBoldTextView emptyTitleText, LinearLayout layout, RecyclerView itemList, LinearLayout mainLayout,
      SemiBoldTextView footerText, LinearLayout secondLayout, RecyclerView secondList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptyContainer = emptyContainer;
    this.progressBar = progressBar;
    this.extraLayout = extraLayout;
    this.headerLayout = headerLayout;
    this.extraList = extraList;
    this.emptyMessageText = emptyMessageText;
    this.emptyTitleText = emptyTitleText;
    this.layout = layout;
    this.itemList = itemList;
    this.mainLayout = mainLayout;
    this.footerText = footerText;
    this.secondLayout = secondLayout;
    this.secondList = secondList;
  }
}
