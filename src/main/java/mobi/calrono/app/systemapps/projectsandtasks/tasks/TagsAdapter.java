/*
 * Shows tag chips for a project, task or attachment, using a dark or a light row layout. Tapping a
 * tag opens the tag filter screen with only that tag selected, except in attachment mode where
 * tags are display-only. The source string decides the extras: project source adds a project flag,
 * and task source adds the project id when one is known.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsAndTasksBaseActivity;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {

    /**
     * Source values the holder compares with equals; the source given to the constructor is
     * expected to be one of these.
     */
    public static String FROM_PROJECT = "fromProject";
    public static String FROM_TASK = "fromTask";
    public static String FROM_ATTACHMENT = "fromAttachment";

    /**
     * Read when rows are created and styled, so enableDarkTheme must be called before the list
     * creates its rows.
     */
    private boolean darkTheme = false;

    /**
     * Starts empty, so the item count is zero until setTags is called.
     */
    private List<TagsDetail> tags = new ArrayList<>();

    private ProjectsAndTasksBaseActivity activity;
    private String source;
    /**
     * Sent to the filter screen only for task source, and may be null.
     */
    private String projectId = null;

    public TagsAdapter(ProjectsAndTasksBaseActivity activity, String source, String projectId) {
        this.activity = activity;
        this.source = source;
        this.projectId = projectId;
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /**
     * Returns the field itself, so callers see later changes to the list.
     */
    public List<TagsDetail> getTags() {
        return tags;
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = darkTheme ? LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_display_tag_item_dark, parent, false)
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_display_tag_item, parent, false);
        return new TagViewHolder(root);
    }

    public void enableDarkTheme() {
        darkTheme = true;
    }

    /**
     * Replaces the list by reference and redraws every row.
     */
    public void setTags(List<TagsDetail> tags) {
        this.tags = tags;
        notifyDataSetChanged();
    }

    class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        TagViewHolder(View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.tagTxt);
            applyStyle();
        }


        private void applyStyle() {
            if (darkTheme) {
                tagText.setTextColor(activity.appearance.whiteColor);
            } else {
                tagText.setTextColor(activity.appearance.primaryTextColor);
            }
            tagText.setTypeface(activity.appearance.themeCache.getRegularFont());
        }


        /**
         * The filter screen receives a one-element list holding only the tapped tag, under
         * "selectedTags".
         */
        private void openTagFilter(int position, View v) {
            Intent intent = new Intent(activity, HuddlesTagFilterActivity.class);
            ArrayList<TagsDetail> list = new ArrayList<>();
            list.add(tags.get(position));
            if (source.equals(FROM_PROJECT)) {
                intent.putExtra("from_project", true);
            }
            if (source.equals(FROM_TASK) && projectId != null) {
                intent.putExtra("projectId", projectId);
            }
            intent.putParcelableArrayListExtra("selectedTags", list);
            activity.startActivity(intent);
        }

        /**
         * Attachment source sets no click listener, so tapping those tags does nothing.
         */
        void bind(final int position) {
            tagText.setText(tags.get(position).getName());
            if (!source.equals(FROM_ATTACHMENT))
                itemView.setOnClickListener(v -> openTagFilter(position, v));
        }
    }
}
