/*
 * Shows one task-detail row for a single property, either project, priority or due date, chosen by
 * the item's type string. When editable, tapping any row except the project row passes the item to
 * the activity's onFieldClick. The priority icon is hidden by default and shown only on priority
 * rows.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import java.util.Date;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;

public class TaskPropertyHolder extends BaseHolder {

    private TextView labelText;
    private TextView valueText;
    private ImageView priorityImage;

    public TaskPropertyHolder(TaskDetailActivity activity, View root) {
        super(root, activity);
    }


    /**
     * Captures the item so that a click reports this row's own item.
     */
    private View.OnClickListener createRowClickListener(ItemModel item) {
        return v -> onRowClick(item, v);
    }


    private void onRowClick(ItemModel item, View v) {
        activity.onFieldClick(item);
    }


    @Override
    protected void applyColors() {
        labelText.setTextColor(activity.appearance.primaryTextColor);
        valueText.setTextColor(activity.appearance.primaryTextColor);

        labelText.setTypeface(activity.appearance.themeCache.getMediumFont());
        valueText.setTypeface(activity.appearance.themeCache.getRegularFont());
    }

    @Override
    void bindItem(ItemModel item, boolean editable, boolean dueDateVisible) {
        // Clears the click listener when the row is not editable, so a reused row does not keep an
        // earlier listener.
        updateRowClick(editable, dueDateVisible);
        // Project rows never get a click listener here.
        if (editable && !item.getType().equals("project")) {
            root.setOnClickListener(createRowClickListener(item));
        }
        // Reset first so rows of other types never show a priority icon left over from earlier.
        priorityImage.setVisibility(View.GONE);
        if (item != null) {
            switch (item.getType()) {
                case "project":
                    // A null or empty-string project shows the "none" text.
                    if (item.getValue() != null && !item.getValue().equals("")) {
                        valueText.setText(item.getValue().toString());
                    } else {
                        valueText.setText(R.string.none);
                    }

                    labelText.setText(R.string.project);
                    break;

                case "priority":
                    if (item.getValue() != null) {
                        // The value must be a Long priority code, which is mapped to a label
                        // resource.
                        valueText.setText(TaskDisplayUtils.priorityLabelRes((Long) item.getValue()));
                    } else {
                        valueText.setText("");
                    }
                    labelText.setText(R.string.priority);
                    priorityImage.setVisibility(View.VISIBLE);

                    int priorityIconRes = TaskDisplayUtils.priorityIconRes((Long) item.getValue());
                    // A resource id of zero means there is no icon for that priority, so the image
                    // is cleared.
                    if (priorityIconRes != 0) {
                        priorityImage.setImageResource(priorityIconRes);
                    } else {
                        priorityImage.setImageDrawable(null);
                    }

                    break;

                case "due_date":

                    if (item.getValue() != null) {
                        // The pattern gives a short weekday, a two-digit day, a short month name
                        // and a two-digit year.
                        valueText.setText(CalronoHelper.formatDate((Date) item.getValue(), "EEE, dd MMM yy"));
                        labelText.setText(R.string.due_date);
                    } else {
                        valueText.setText("");
                        labelText.setText(R.string.add_due);
                    }

                    break;
            }
        }
    }


    void updateRowClick(boolean editable, boolean dueDateVisible) {
        if (!editable) {
            root.setOnClickListener(null);
        }
    }


    @Override
    void bindBinding(ViewDataBinding binding) {

    }


    @Override
    void findViews(View view) {
        // Every property type reuses the due-date row's view ids for its label and value.
        labelText = root.findViewById(R.id.dueDateLbl);
        valueText = root.findViewById(R.id.dueDate);
        ImageView addDue = root.findViewById(R.id.addDue);
        priorityImage = root.findViewById(R.id.priorityImg);
    }
}
