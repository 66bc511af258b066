/*
 * Shows projects with the name, a closed/total task count, a percentage progress bar, a
 * days-remaining label and a plural "tasks completed" text. Each row's click listener is set once
 * in the holder and reads the adapter position at click time to open ProjectsDetailActivity with
 * the project's document id. setProjects swaps the list without notifying.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;

public class ProjectsAdapter extends RecyclerView.Adapter<ProjectsAdapter.ProjectViewHolder> {

    /**
     * Projects being shown. A null list gives zero rows.
     */
    List<Projects> projects = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
        holder.bind(projects.get(position));
    }

    @NonNull
    @Override
    public ProjectViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_layout, parent, false);
        return new ProjectViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return projects == null ? 0 : projects.size();
    }

    public void setProjects(List<Projects> projects) {
        this.projects = projects;
    }

    class ProjectViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView progressText;
        ProgressBar progressBar;
        TextView tasksCompleteText;
        TextView daysLeftText;

        public ProjectViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.project_name_textView);
            progressText = itemView.findViewById(R.id.project_progress);
            progressBar = itemView.findViewById(R.id.project_progressBar);
            tasksCompleteText = itemView.findViewById(R.id.tasks_complete_txt);
            daysLeftText = itemView.findViewById(R.id.deadline_days);

            // Because this listener is created once per holder, it looks up the position at tap
            // time. It skips NO_POSITION and positions past the end of the current list, which can
            // happen after the list is swapped for a shorter one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || position >= getAdapter().projects.size()) {
                        return;
                    }
                    Intent intent = new Intent(itemView.getContext(), ProjectsDetailActivity.class);
                    intent.putExtra("pid", getAdapter().projects.get(position).getDocumentId());
                    itemView.getContext().startActivity(intent);
                }
            });
        }

        public void bind(Projects projects) {
            // For a null project only the progress text is set, to "TM". The other views keep
            // whatever a recycled row last showed.
            if (projects == null) {
                progressText.setText("TM");
                return;
            }

            nameText.setText(projects.getName());

            int complete = projects.getCounters().getClosedTasksCount();
            int total = projects.getCounters().getTasksCount();

            // Builds text such as "3/10" for 3 of 10 tasks closed. The first span enlarges "3" to
            // 1.3x, the second enlarges "/" to 1.2x, and "10" stays at normal size.
            String text = String.valueOf(projects.getCounters().getClosedTasksCount()) + "/" + total;

            Spannable spanText = new SpannableString(text);
            spanText.setSpan(new RelativeSizeSpan(1.3f), 0, text.indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanText.setSpan(new RelativeSizeSpan(1.2f), text.indexOf("/"), text.indexOf("/") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            progressText.setText(spanText);

            // Either date may be missing, and null is passed on to the formatter in that case.
            Date start = projects.getStartDate() == null ? null : projects.getStartDate().toDate();
            Date end = projects.getEndDate() != null ? projects.getEndDate().toDate() : null;
            String deadlineText = TaskDisplayUtils.formatDaysRemaining(itemView.getContext(), start, end);

            // When the formatter returns the "end date unspecified" text for a project, the short
            // "not available" string is shown instead. The check is an exact string match, so it
            // depends on both strings being formatted the same way.
            String daysLeft = deadlineText.equals(itemView.getContext().getString(
                                    R.string.end_date_unspecified,
                                    itemView.getContext().getString(R.string.project)))
                            ? itemView.getContext().getString(R.string.not_available_short)
                                : deadlineText;
            daysLeftText.setText(daysLeft);

            // complete only selects the plural form. No format arguments are passed.
            tasksCompleteText.setText(itemView.getContext().getResources().getQuantityString(R.plurals.tasks_completed_str, complete));
            // The percentage is computed in doubles, so 3 of 10 gives 0.3 × 100 = 30. With 0 of 0
            // the result is NaN, which the int cast turns into 0.
            progressBar.setProgress((int) (complete*1.0/total*100));
        }

        /**
         * Gives the click listener access to the outer adapter's project list.
         */
        final ProjectsAdapter getAdapter() {
            return ProjectsAdapter.this;
        }
    }
}
