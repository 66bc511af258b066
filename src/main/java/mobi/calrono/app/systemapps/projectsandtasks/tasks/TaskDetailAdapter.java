/*
 * Feeds the task detail RecyclerView from a list of ItemModel rows and picks a holder class from
 * each row's type string. Checklist entries sit inside that list from index 4, after four fixed
 * rows. insertedCount tracks how many entries were inserted, so that positions past the fixed rows
 * can be shifted. The editMode and readOnly flags go to every holder on bind, and changing them
 * rebinds the whole list.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.ProjectsActivityBaseBinding;
import mobi.calrono.app.databinding.TaskDescriptionItemBaseBinding;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;

public class TaskDetailAdapter extends RecyclerView.Adapter<BaseHolder> {
    /**
     * Counts the checklist rows added by insertChecklistItem minus those removed by
     * removeChecklistItem. Rows already present in a list given to the constructor or to setItems
     * are not counted.
     */
    private int insertedCount = 0;
    private TaskDetailActivity activity;
    /**
     * The list is held by reference, and the insert and remove methods change it in place.
     */
    private List<ItemModel> items;
    public boolean editMode;
    public boolean readOnly;

    private ActionListener listener;

    TaskDetailAdapter(TaskDetailActivity activity, List<ItemModel> items, ActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    /**
     * position is the entry's index among checklist entries, and 4 is added to skip the rows
     * before them. For example, position 0 goes to index 4 and position 2 to index 6.
     */
    void insertChecklistItem(int position, Checklists item) {
        int index = position + 4;
        ItemModel<Checklists> model = new ItemModel<>();
        model.setValue(item);
        model.setType("checkListItem");

        items.add(index, model);
        insertedCount++;
        notifyItemInserted(index);
    }

    void updateChecklistItem(int position, Checklists data) {
        int index = position + 4;
        // raw is true because index already includes the offset. With false it would also be
        // shifted by insertedCount.
        ItemModel<Checklists> model = getItem(index, true);
        model.setValue(data);
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        ItemModel item = items.get(position);
        // The type must be non-null, because switching on a null String throws. priority and
        // due_date share a holder, and any unmatched type falls through to 7.
        switch (item.getType()) {
            case "description":
                return 0;
            case "priority":
            case "due_date":
                return 1;
            case "checkList":
                return 2;
            case "checkListItem":
                return 3;
            case "activity":
                return 4;
            case "tags":
                return 5;
            case "attachments":
                return 6;
        }
        return 7;
    }

    /**
     * This also leaves edit mode, and it rebinds all rows so each holder reapplies its listeners.
     */
    void setReadOnly(boolean readOnly) {
        this.editMode = false;
        this.readOnly = readOnly;
        notifyDataSetChanged();
    }

    /**
     * This sets readOnly too, so holders bound in edit mode see both flags as true.
     */
    public void enableEditMode() {
        this.editMode = true;
        this.readOnly = true;
        notifyDataSetChanged();
    }

    /**
     * Positions 0 to 3 are returned unchanged. Later ones are moved past the inserted checklist
     * rows unless raw is set; for example, with insertedCount 3, position 5 gives 8.
     */
    int toAdapterPosition(int position, boolean raw) {
        return position > 3 && !raw ? position + insertedCount : position;
    }

    int getInsertedCount() {
        return insertedCount;
    }

    public List<ItemModel> getItems() {
        return items;
    }

    /**
     * Uses the same mapping as toAdapterPosition before reading the list.
     */
    ItemModel getItem(int position, boolean raw) {
        if (position > 3 && !raw) {
            return items.get(position + insertedCount);
        }
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int pos) {
        // Every row is bound with the adapter-wide flags, not with flags of its own.
        holder.bindItem(items.get(pos), editMode, readOnly);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseHolder holder;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case 0:
                TaskDescriptionItemBaseBinding descBinding = TaskDescriptionItemBaseBinding.inflate(inflater, viewGroup, false);

                holder = new DescriptionHolder(activity, descBinding, listener);
                break;
            case 1:
                View dateView = inflater.inflate(R.layout.task_detail_due_date_item, viewGroup, false);
                holder = new TaskPropertyHolder(activity, dateView);
                break;
            case 2:
                View subtaskView = inflater.inflate(R.layout.task_detail_subtask_item, viewGroup, false);

                holder = new CheckListSummaryHolder(activity, subtaskView);
                break;
            case 3:
                View view = inflater.inflate(R.layout.multi_select_editable_list_item, viewGroup, false);
                ChecklistItemHolder checklistHolder = new ChecklistItemHolder(activity, view);
                holder = checklistHolder;
                break;
            case 4:
                ProjectsActivityBaseBinding activityBaseBinding = ProjectsActivityBaseBinding.inflate(inflater, viewGroup, false);
                holder = new ActivityHolder(activity, activityBaseBinding);
                break;
            case 5:
                View tagsRoot = inflater.inflate(R.layout.task_detail_tags_item, viewGroup, false);
                holder = new TagsSectionHolder(activity, tagsRoot);
                break;
            case 6:
                View attachmentsHolder = inflater.inflate(R.layout.task_detail_attachments_item, viewGroup, false);
                holder = new AttachmentsHolder(activity, attachmentsHolder);
                break;
            default:
                // The default branch takes view type 7, so every unmatched type string gets
                // task_detail_users_item with a TaskOwnerHolder.
                View root = inflater.inflate(R.layout.task_detail_users_item, viewGroup, false);
                holder = new TaskOwnerHolder(activity, root);
                break;
        }
        return holder;
    }

    /**
     * Uses the same offset as insertChecklistItem, and decrements insertedCount so later positions
     * stay mapped correctly.
     */
    void removeChecklistItem(int removedPos) {
        int index = removedPos + 4;
        items.remove(index);
        insertedCount--;
        notifyItemRemoved(index);
    }

    /**
     * Replaces the list without resetting insertedCount.
     */
    public void setItems(List<ItemModel> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    interface ActionListener {
        void onActionRequested();

        void onProjectSelected(String projectId);
    }
}
