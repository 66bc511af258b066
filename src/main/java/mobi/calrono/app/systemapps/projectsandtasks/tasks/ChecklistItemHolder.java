/*
 * Displays one checklist row, which is either a real entry or, when its status is "create", the
 * row for adding a new entry. bindItem picks the mode from the status, and then setClickableState
 * wires taps according to the editable flag. Ticking, unticking and removing an entry send updates
 * through activity.updateChecklist, and the add and rename actions open ChecklistDialogFragment.
 * The bound Checklists object is changed in place, because toggling rewrites its status.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.databinding.ViewDataBinding;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.Checklists;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.ChecklistData;

public class ChecklistItemHolder extends BaseHolder {
    private CheckBox checkBox;
    private TextView titleText;
    private ImageView removeIcon;
    private boolean editable;
    private ImageView addIcon;
    /**
     * This is initialised after the base constructor returns. bindCreateState is reached only from
     * bindItem, so the listener exists by the time it is attached.
     */
    private View.OnClickListener addClickListener = this::onAddClicked;
    private Checklists checklist;
    private String itemName;
    /**
     * This holds the status as read at bind time and is not updated when the box is toggled, while
     * checklist.getStatus() is.
     */
    private String itemStatus;

    ChecklistItemHolder(TaskDetailActivity activity, View view) {
        super(view, activity);
    }

    private void bindChecklist() {
        checkBox.setVisibility(View.VISIBLE);
        addIcon.setVisibility(View.GONE);

        // A null name is shown as the literal placeholder text, and that same text is sent on
        // remove or toggle.
        itemName = checklist.getName() == null ? "Name is null" : checklist.getName();
        titleText.setText(itemName);

        if (editable) {
            removeIcon.setVisibility(View.VISIBLE);
        } else {
            removeIcon.setVisibility(View.GONE);
        }

        // The listener is set even when the icon is hidden, but a GONE view receives no taps.
        removeIcon.setOnClickListener(this::onRemoveClicked);

        // setChecked here does not reach onCheckedChanged, because bindItem cleared the listener
        // first.
        if ("closed".equals(itemStatus)) {
            checkBox.setChecked(true);
            applyStrikeThrough(checklist, activity, true);
        } else {
            checkBox.setChecked(false);
            applyStrikeThrough(checklist, activity, false);
        }

        // The listener is attached after setChecked, so binding itself never sends an update. Rows
        // that are not editable get no listener.
        if (editable) {
            checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
        }
    }

    private void bindCreateState() {
            // INVISIBLE hides the checkbox but keeps its layout space, unlike GONE.
            checkBox.setVisibility(View.INVISIBLE);
            checkBox.setClickable(false);
            addIcon.setVisibility(View.VISIBLE);
            removeIcon.setVisibility(View.GONE);
            titleText.setText(R.string.add_subtask);
            addIcon.setOnClickListener(addClickListener);

    }

    private void onRemoveClicked(View view) {
        ChecklistData checklistData = new ChecklistData();
        checklistData.setNewValue(itemName);
        checklistData.setId(checklist.getDocumentId());
        // Sends a "deleted" update for this entry's document id, carrying its current name.
        activity.updateChecklist(checklist.getDocumentId(), "deleted", checklistData, "deleted", true);
    }

    /**
     * Strikes the title through and sets the checklist status first, then sends "closed" or
     * "opened" with the same document id and name.
     */
    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        applyStrikeThrough(checklist, activity, isChecked);
        ChecklistData checklistData = new ChecklistData();
        checklistData.setNewValue(itemName);
        checklistData.setId(checklist.getDocumentId());
        if (isChecked) {
            activity.updateChecklist(checklist.getDocumentId(), "closed", checklistData, "status", "closed");
        } else {
            activity.updateChecklist(checklist.getDocumentId(), "opened", checklistData, "status", "opened");
        }
    }

    private void onAddClicked(View view) {
        // Uses the same arguments and tag as the title tap on the create row in setClickableState.
        ChecklistDialogFragment checklistDialogFragment = ChecklistDialogFragment.newInstance(null, null, true);
        checklistDialogFragment.show(activity.getSupportFragmentManager(), "create_checklist");
    }

    /**
     * Besides styling, this writes "closed" or "opened" into the checklist's status so the model
     * follows the box. Only the strike-through bit of the paint flags changes; the other flags are
     * kept.
     */
    private void applyStrikeThrough(Checklists checklist, Context context, boolean isChecked) {
        if (isChecked) {
            titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            titleText.setTextColor(ContextCompat.getColor(context, R.color.light_grey_text_color));
            checklist.setStatus("closed");
        } else {
            titleText.setPaintFlags(titleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            titleText.setTextColor(ContextCompat.getColor(context, R.color.black));
            checklist.setStatus("opened");
        }
    }

    @Override
    protected void applyColors() {
        titleText.setTypeface(activity.appearance.themeCache.getRegularFont());
        titleText.setTextColor(activity.appearance.primaryTextColor);
    }

    @Override
    void bindItem(ItemModel item, boolean editable, boolean readonly) {
        super.bindItem(item, editable, readonly);

        this.editable = editable;

        this.checklist = (Checklists) item.getValue();
        // The status must be non-null, since the equals calls below would throw otherwise.
        this.itemStatus = checklist.getStatus();
        // The listener is cleared before any setChecked. A recycled holder still carries the
        // previous entry's listener and would otherwise send a status update for that entry.
        checkBox.setOnCheckedChangeListener(null);
        if (itemStatus.equals("create")) {
            // The create row may reuse a view that showed a closed entry, so the strike-through
            // and grey colour are undone here.
            titleText.setPaintFlags(titleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            titleText.setTextColor(ContextCompat.getColor(activity, R.color.black));
            bindCreateState();
        } else {
            bindChecklist();
        }

        setClickableState(editable, readonly);
    }

    /**
     * This is called last in bindItem, so the listeners set here replace any set while binding.
     */
    void setClickableState(boolean editable, boolean readonly) {
        this.editable = editable;
        if (!editable) {
            if (itemStatus.equals("create")) {
                // Height 0 collapses the add row when the list is not editable. Entries use
                // WRAP_CONTENT so that a reused view gets its height back.
                this.root.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0));
                titleText.setOnClickListener(null);
                addIcon.setClickable(false);
            } else {
                this.root.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                titleText.setOnClickListener(null);
                checkBox.setClickable(false);
            }
        } else {
            if (itemStatus.equals("create")) {
                this.root.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
                addIcon.setClickable(true);
                titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChecklistDialogFragment checklistDialogFragment = ChecklistDialogFragment.newInstance(null, null, true);
                        checklistDialogFragment.show(activity.getSupportFragmentManager(), "create_checklist");
                    }
                });
            } else {
                // Closed entries cannot be renamed by tapping the title. Open ones open the update
                // dialog with their current name and document id.
                if ("closed".equals(itemStatus)) {
                    titleText.setOnClickListener(null);
                } else {
                    titleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChecklistDialogFragment.newInstance(checklist.getName(), checklist.getDocumentId(), false).show(activity.getSupportFragmentManager(), "update_checklist");
                        }
                    });
                }
                checkBox.setClickable(true);
            }
        }
    }

    @Override
    void findViews(View root) {
        this.checkBox = root.findViewById(R.id.check);
        this.titleText = root.findViewById(R.id.title);
        this.removeIcon = root.findViewById(R.id.remove);
        this.addIcon = root.findViewById(R.id.addImg);
    }

    @Override
    void bindBinding(ViewDataBinding viewBinding) {

    }
}
