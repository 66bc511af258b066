/*
 * Shows a task's attachments in a horizontal list, with an add button that opens the activity's
 * file upload. The adapter is built once per holder from the task and project ids. Each bind only
 * swaps the adapter's attachment list, or hides the list when there is nothing to show.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.AttachmentsAdapter;

public class AttachmentsHolder extends BaseHolder {
    private ImageView addAttachmentsButton;
    private TextView attachmentsLabel;
    private RecyclerView attachmentsList;
    private AttachmentsAdapter adapter;

    public AttachmentsHolder(TaskDetailActivity activity, View root) {
        super(root, activity);
        // addAttachmentsButton was already set by findViews during the base constructor.
        this.addAttachmentsButton.setOnClickListener(v -> activity.openFileUpload());
        String taskId = activity.taskId;
        // A task without a project passes a null project id to the adapter.
        String projectId = activity.task.getProject() != null ? activity.task.getProject().getId() : null;

        adapter = new AttachmentsAdapter(activity, true, projectId, taskId);
        attachmentsList.setAdapter(adapter);
    }

    @Override
    protected void applyColors() {
        attachmentsLabel.setTypeface(activity.appearance.themeCache.getMediumFont());
        attachmentsLabel.setTextColor(activity.appearance.primaryTextColor);
    }

    @Override
    void bindBinding(ViewDataBinding viewBinding) {

    }

    @Override
    void bindItem(ItemModel item, boolean editable, boolean readonly) {
        setAddButtonVisible(editable, readonly);

        // A null value and an empty list both hide the list. Any other value must be an ArrayList.
        if (item.getValue() == null || ((ArrayList) item.getValue()).size() <= 0) {
            this.attachmentsList.setVisibility(View.GONE);
        } else {
            ArrayList attachments = (ArrayList) item.getValue();
            attachmentsList.setVisibility(View.VISIBLE);
            adapter.setAttachments(attachments);
        }
    }

    /**
     * Visibility depends on editable alone; readonly is not read.
     */
    void setAddButtonVisible(boolean editable, boolean readonly) {
        if (!editable) {
            this.addAttachmentsButton.setVisibility(View.GONE);
        } else {
            this.addAttachmentsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void findViews(View root) {
        this.attachmentsLabel = root.findViewById(R.id.attachmentsLbl);
        attachmentsList = root.findViewById(R.id.attachmentsList);
        // findViews runs inside the base constructor after activity is stored, so the context for
        // the horizontal layout manager is available here.
        attachmentsList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        addAttachmentsButton = root.findViewById(R.id.addAttachments);
        attachmentsLabel.setText(R.string.attachments);
    }


}
