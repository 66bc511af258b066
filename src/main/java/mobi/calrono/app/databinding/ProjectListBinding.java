/*
 * Stores the search screen's views as public final fields, filled once by a subclass constructor
 * from the inflated layout. Each of the three result sections pairs a LinearLayout with a
 * RecyclerView and a "view all" text.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.views.SemiBoldTextView;

/**
 * Views of the top-results search screen: the project, task and people sections with their lists
 * and "view all" links, the empty-search and no-result states, and the loader.
 */
public abstract class ProjectListBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout emptySearchLayout;

  @NonNull
  public final SemiBoldTextView peopleViewAll;

  @NonNull
  public final SemiBoldTextView projectViewAll;

  @NonNull
  public final LinearLayout noResultLayout;

  @NonNull
  public final RecyclerView peopleRecyclerList;

  @NonNull
  public final SemiBoldTextView taskViewAll;

  @NonNull
  public final LinearLayout peopleLayout;

  @NonNull
  public final RecyclerView projectsRecyclerList;

  @NonNull
  public final LinearLayout projectsLayout;

  @NonNull
  public final LinearLayout resultLayout;

  @NonNull
  public final ProgressBar loader;

  @NonNull
  public final LinearLayout tasksLayout;

  @NonNull
  public final RecyclerView tasksRecyclerList;

  /**
   * Views are matched by position, and the parameter names do not follow the fields, so a subclass
   * must pass them in this order. emptyMessageText lands in peopleViewAll and emptyTitleText in
   * projectViewAll. extraLayout lands in noResultLayout, headerLayout and extraList in
   * peopleLayout and peopleRecyclerList, footerText in taskViewAll, and secondLayout and
   * secondList in tasksLayout and tasksRecyclerList.
   */
  protected ProjectListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout emptyContainer, ProgressBar progressBar, LinearLayout extraLayout,
      LinearLayout headerLayout, RecyclerView extraList, SemiBoldTextView emptyMessageText,
      SemiBoldTextView emptyTitleText, LinearLayout layout, RecyclerView itemList, LinearLayout mainLayout,
      SemiBoldTextView footerText, LinearLayout secondLayout, RecyclerView secondList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.emptySearchLayout = emptyContainer;
    // The ProgressBar is the second argument even though loader is declared near the end of the
    // fields.
    this.loader = progressBar;
    this.noResultLayout = extraLayout;
    this.peopleLayout = headerLayout;
    this.peopleRecyclerList = extraList;
    this.peopleViewAll = emptyMessageText;
    this.projectViewAll = emptyTitleText;
    this.projectsLayout = layout;
    this.projectsRecyclerList = itemList;
    this.resultLayout = mainLayout;
    this.taskViewAll = footerText;
    this.tasksLayout = secondLayout;
    this.tasksRecyclerList = secondList;
  }
}
