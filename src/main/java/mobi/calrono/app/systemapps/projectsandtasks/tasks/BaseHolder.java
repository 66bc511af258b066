/*
 * Common base for the task detail rows. Each constructor stores the activity and root, prepares
 * the views, and then calls applyColors, so subclasses style views that already exist. The View
 * constructor prepares them with findViews and the binding constructor with bindBinding; a holder
 * gets only one of the two.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseHolder extends RecyclerView.ViewHolder {
    protected TaskDetailActivity activity;
    protected View root;

    protected BaseHolder(View itemView, TaskDetailActivity activity) {
        super(itemView);
        initFields(itemView, activity);
        findViews(itemView);
        applyColors();
    }

    private void initFields(View root, TaskDetailActivity activity) {
        this.activity = activity;
        this.root = root;
    }

    protected BaseHolder(ViewDataBinding viewBinding, TaskDetailActivity activity) {
        super(viewBinding.getRoot());
        initFields(viewBinding.getRoot(), activity);
        bindBinding(viewBinding);
        applyColors();
    }

    abstract void bindBinding(ViewDataBinding viewBinding);
    abstract void findViews(View root);
    protected abstract void applyColors();

    /**
     * This default does nothing. The adapter calls it on every bind with its current edit and
     * read-only flags.
     */
    void bindItem(ItemModel item, boolean editable, boolean readonly) {
    }
}
