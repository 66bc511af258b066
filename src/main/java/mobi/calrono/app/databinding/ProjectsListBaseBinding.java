/*
 * Abstract binding for a projects list screen that keeps the list RecyclerView, the progress bar
 * and the toolbar as final fields, all supplied by the concrete subclass.
 */
package mobi.calrono.app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public abstract class ProjectsListBaseBinding extends ViewDataBinding {

    @NonNull
    public final RecyclerView listView;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final Toolbar toolBar;

    /**
     * Each stored view comes from the subclass's slot mapping.
     */
    protected ProjectsListBaseBinding(Object bindingComponent, View view, int localFieldCount, @NonNull AppBarLayout appBarLayout, @NonNull RecyclerView listView, @NonNull ProgressBar progressBar, @NonNull Toolbar toolBar) {
        super(bindingComponent, view, localFieldCount);
        this.listView = listView;
        this.progressBar = progressBar;
        this.toolBar = toolBar;
    }
}
