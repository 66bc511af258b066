/*
 * Binds the task header row through a generated data binding: name, project name, status chip,
 * lock icon and a description that collapses to two lines. It uses BaseHolder's binding
 * constructor, so bindBinding stores the binding and sets the collapsed tag before applyColors
 * styles it. Taps on the name and description open the activity's editor. The project row and
 * status chip report through the adapter's ActionListener. Listeners are cleared or attached on
 * each bind according to the editable and readonly flags.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.TaskDescriptionItemBaseBinding;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

public class DescriptionHolder extends BaseHolder {
    /**
     * This is assigned in bindBinding during the base constructor, and again in this constructor
     * with the same object.
     */
    private TaskDescriptionItemBaseBinding binding;
    private TaskDetailAdapter.ActionListener listener;

    public DescriptionHolder(TaskDetailActivity activity, TaskDescriptionItemBaseBinding binding, TaskDetailAdapter.ActionListener listener) {
        super(binding, activity);

        this.binding = binding;
        this.listener = listener;
    }

    /**
     * A tap on the chip and a tap on its close icon both send the same onActionRequested call.
     */
    private void onRemoveClicked(View view) {
        listener.onActionRequested();
    }

    private void onCloseClicked(View view) {
        listener.onActionRequested();
    }

    private void onAddDescriptionClicked(View view) {
        // The editor opens with the current description text, trimmed; an empty description gives
        // an empty string.
        activity.showEditor(4, R.string.add_description, binding.descriptionText.getText().toString().trim());
    }

    private void onTextClicked(View view) {
        activity.showEditor(0, binding.nameText.getText().toString().trim());
    }

    /**
     * The description's tag holds the expanded state, where false means collapsed to two lines.
     * bindBinding sets it to false, so the Boolean cast never sees null. Expanding raises the
     * limit to 127 lines instead of removing it.
     */
    private void onToggleExpand(View view) {
        if ((Boolean) binding.descriptionText.getTag()) {
            binding.descriptionText.setTag(false);
            binding.descriptionText.setMaxLines(2);
            binding.readMoreButton.setText(R.string.show_more);
        } else {
            binding.descriptionText.setTag(true);
            binding.descriptionText.setMaxLines(127);
            binding.readMoreButton.setText(R.string.show_less);
        }
    }

    private void onProjectClicked(Tasks task, View view) {
        // This is reached only through the listener that bindItem attaches when the project and
        // its name are present.
        listener.onProjectSelected(task.getProject().getId());
    }

    @Override
    void bindBinding(ViewDataBinding viewBinding) {
        this.binding = (TaskDescriptionItemBaseBinding) viewBinding;
        // The text starts collapsed, and onToggleExpand relies on this tag being non-null.
        this.binding.descriptionText.setTag(false);
    }

    @Override
    protected void applyColors() {
        binding.descriptionLabel.setTextColor(activity.appearance.primaryTextColor);
        binding.descriptionText.setTextColor(activity.appearance.primaryTextColor);
        binding.nameText.setTextColor(activity.appearance.primaryTextColor);
        binding.projectNameText.setTextColor(activity.appearance.secondaryTextColor);

        binding.descriptionLabel.setTypeface(activity.appearance.themeCache.getMediumFont());
        binding.descriptionText.setTypeface(activity.appearance.themeCache.getRegularFont());
        binding.projectNameText.setTypeface(activity.appearance.themeCache.getRegularFont());
        binding.nameText.setTypeface(activity.appearance.themeCache.getMediumFont());
        binding.statusChip.setTypeface(activity.appearance.themeCache.getMediumFont());
    }

    @Override
    void bindItem(ItemModel item, boolean editable, boolean readonly) {
        // When the row is not editable, listeners are cleared first and then those that apply are
        // re-added. Without this, a recycled view would keep listeners from an earlier bind.
        setListenersEnabled(editable, readonly);
        // readonly is true after setReadOnly(true) and also in edit mode, because enableEditMode
        // sets it too.
        if (readonly) {
            binding.statusChip.setOnClickListener(this::onRemoveClicked);
            binding.statusChip.setOnCloseIconClickListener(this::onCloseClicked);
        }

        if (editable) {
            binding.descriptionLayout.setOnClickListener(this::onAddDescriptionClicked);
            binding.nameText.setOnClickListener(this::onTextClicked);
            binding.readMoreButton.setOnClickListener(this::onToggleExpand);
        }

        // The label is reset on each bind, because the null branch below replaces it with the
        // add-description text.
        binding.descriptionLabel.setText(R.string.description);

        // A null item or value shows the add-description prompt and skips all task fields.
        if (item == null || item.getValue() == null) {
            binding.descriptionLabel.setText(R.string.add_description);
            binding.addDescImage.setImageResource(R.drawable.ic_add_description);
            binding.addDescImage.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
            return;
        }

        Tasks task = (Tasks) item.getValue();
        if (task == null) {
            return;
        }

        binding.setTask(task);
        if (task.getStatusMap() != null) {
            binding.statusChip.setText(TaskDisplayUtils.statusDisplayText(activity, task.getStatusMap()));
            binding.statusChip.setTextColor(TaskDisplayUtils.statusColor(activity, task.getStatusMap().getPrimaryStatus()));
        }

        binding.addDescImage.setImageResource(R.drawable.ic_white_edit);
        binding.addDescImage.setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_IN);
        
        // The project row is hidden when the task has no project or the name is null or empty. Its
        // click listener is set only when it is shown.
        if (task.getProject() != null && task.getProject().getName() != null && task.getProject().getName().length() != 0) {
            binding.nameLayout.setVisibility(View.VISIBLE);
            binding.projectNameText.setText(task.getProject().getName());
            binding.nameLayout.setOnClickListener(v -> onProjectClicked(task, v));
        } else {
            binding.nameLayout.setVisibility(View.GONE);
        }

        if (activity.isReadOnly) {
            binding.lockedImage.setVisibility(View.VISIBLE);
        } else {
            binding.lockedImage.setVisibility(View.GONE);
        }

        if (task.getTaskDescription() != null) {
            binding.descriptionText.setText(task.getTaskDescription());
        } else {
            // The text is cleared explicitly so a reused view does not keep another task's
            // description.
            binding.descriptionText.setText("");
        }

        // This is posted because getLineCount is only valid after layout. The button appears only
        // for text longer than two lines: a five-line description shows it and a two-line one
        // hides it.
        binding.descriptionText.post(() -> {
            if (binding.descriptionText.getLineCount() > 2) {
                binding.readMoreButton.setVisibility(View.VISIBLE);
            } else {
                binding.readMoreButton.setVisibility(View.GONE);
            }
        });
    }

    /**
     * This only removes listeners, and editable rows keep what bindItem sets. The status chip is
     * left alone when readonly is true, because bindItem attaches its listeners in that case.
     */
    void setListenersEnabled(boolean editable, boolean readonly) {
        if (!editable) {
            binding.nameText.setOnClickListener(null);
            binding.descriptionLayout.setOnClickListener(null);
            binding.readMoreButton.setOnClickListener(null);
            if (!readonly) {
                binding.statusChip.setOnClickListener(null);
                binding.statusChip.setCloseIconVisible(false);
                binding.statusChip.setOnCloseIconClickListener(null);
            }
        }
    }

    @Override
    void findViews(View root) {
    }
}
