/*
 * Binds a list of Projects to RecyclerView rows: each new row inflates a
 * ProjectListItemBaseBinding and gets a ProjectViewHolder carrying this adapter's tagsEnabled flag
 * and tag listener, and position i shows projects.get(i). The projects list is public and changed
 * directly by its owner, which must also send the matching notify call.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.databinding.ProjectListItemBaseBinding;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectViewHolder> {

    public List<Projects> projects = new ArrayList<>();
    private TagClickListener listener;
    private boolean tagsEnabled;

    public ProjectsAdapter(boolean tagsEnabled, TagClickListener listener) {
        this.tagsEnabled = tagsEnabled;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(ProjectViewHolder holder, int position) {
        holder.bind(projects.get(position));
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ProjectListItemBaseBinding binding = ProjectListItemBaseBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new ProjectViewHolder(binding, tagsEnabled, listener);
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }

    /**
     * Delegates to the default, which gives no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Receives the tapped TagsDetail when rows are created with tagsEnabled true.
     */
    public interface TagClickListener {
        void onTagClick(TagsDetail tagsDetail);
    }
}
