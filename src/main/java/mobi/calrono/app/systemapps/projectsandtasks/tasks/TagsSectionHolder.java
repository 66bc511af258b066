/*
 * Fills the tags section of the task detail screen: a label, an add button shown only when
 * editable, and a horizontal list of tags. Each bind builds a fresh TagsAdapter in task mode from
 * a pair holding the tag list and the project id, and hides the list when it has no tags. The add
 * button passes the currently shown tags and the task's tags to the activity's editor.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.util.Pair;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;

public class TagsSectionHolder extends BaseHolder {
    private TextView tagsLabel;
    private ImageView addButton;
    private RecyclerView tagsList;

    private TagsAdapter tagsAdapter;


    protected TagsSectionHolder(TaskDetailActivity activity, View root) {
        super(root, activity);
    }


    /**
     * Gives the activity's editor the tags now shown in the list, the task's own tags and a search
     * hint.
     */
    private void onAddTagClick(View v) {
        activity.showEditor(5, R.string.search_here, tagsAdapter.getTags(), activity.task.getTags());
    }


    @Override
    protected void applyColors() {
        tagsLabel.setTextColor(activity.appearance.primaryTextColor);
        tagsLabel.setTypeface(activity.appearance.themeCache.getMediumFont());
    }


    @Override
    void bindItem(ItemModel item, boolean editable, boolean changedAssignee) {
        setAddVisible(editable, changedAssignee);

        // the item value holds the tag list and the project id
        Pair tags = (Pair) item.getValue();
        // A new adapter is made on every bind, so tag taps forward the project id of the current
        // item.
        tagsAdapter = new TagsAdapter(activity, TagsAdapter.FROM_TASK, (String) tags.second);
        tagsList.setAdapter(tagsAdapter);

        List<TagsDetail> output = (List<TagsDetail>) tags.first;
        // A null or empty list hides the RecyclerView and leaves the new adapter with no tags.
        if (output != null && output.size() > 0) {
            tagsList.setVisibility(View.VISIBLE);
            tagsAdapter.setTags(output);
        } else {
            tagsList.setVisibility(View.GONE);
        }
    }


    @Override
    void bindBinding(ViewDataBinding binding) {
    }


    void setAddVisible(boolean editable, boolean changedAssignee) {
        if (!editable) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    void findViews(View root) {
        tagsLabel = root.findViewById(R.id.tagsLbl);
        addButton = root.findViewById(R.id.addTags);

        tagsList = root.findViewById(R.id.tagsList);
        // Horizontal, so the tags line up in a single row.
        tagsList.setLayoutManager(new LinearLayoutManager(root.getContext(), RecyclerView.HORIZONTAL, false));

        addButton.setOnClickListener(this::onAddTagClick);
    }
}
