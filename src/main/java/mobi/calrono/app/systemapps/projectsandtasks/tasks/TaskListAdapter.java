/*
 * Shows task rows in a RecyclerView, each built from the collapsed task item binding. Every holder
 * gets the adapter's project id, subordinate flag, context, project-mode flag and tag listener at
 * creation, so changing these needs a new adapter. Callers edit the public tasks list directly and
 * must send the matching notify calls, since the adapter only reads it by position.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.databinding.TasksListItemCollapsedBinding;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsAdapter;

public class TaskListAdapter extends RecyclerView.Adapter<TaskViewHolder> {

    public List<Tasks> tasks = new ArrayList<>();
    private Context context;
    private boolean isSubordinate;
    private ProjectsAdapter.TagClickListener itemListener;
    private boolean isProjectMode;
    private String projectId;

    public TaskListAdapter(Context context, boolean isSubordinate, String projectId, boolean isProjectMode, ProjectsAdapter.TagClickListener itemListener) {
        this.context = context;
        this.isSubordinate = isSubordinate;
        this.isProjectMode = isProjectMode;
        this.itemListener = itemListener;
        this.projectId = projectId;
    }

    @Override
    public void onBindViewHolder(@NonNull final TaskViewHolder holder, int position) {
        holder.bind(tasks.get(position));
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        TasksListItemCollapsedBinding binding = TasksListItemCollapsedBinding.inflate(layoutInflater,
                viewGroup, false);
        return new TaskViewHolder(binding, projectId, isSubordinate, context, isProjectMode, itemListener);
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }
}
