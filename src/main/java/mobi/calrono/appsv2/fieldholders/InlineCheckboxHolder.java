/*
 * Shows a multi-select field as up to four inline checkboxes and keeps the selection as a JSON
 * array of option objects under the field's _id in the activity's current node. attachContext must
 * run before bindValue: it looks up the views and fills the checkboxes list that bindOptions
 * indexes by slot. bindValue reads the stored selection into selectedIds, enables and wires the
 * boxes, then checks each box whose option _id is selected. A user tap toggles that option in the
 * stored array, then has the host fragment refresh dependants and visibility and redraw this row.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.views.InlineCheckbox;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class InlineCheckboxHolder extends BaseFieldViewHolder {

    InlineCheckbox firstCheckbox;
    InlineCheckbox secondCheckbox;
    InlineCheckbox thirdCheckbox;
    InlineCheckbox fourthCheckbox;
    /**
     * Slots in fixed order 0 to 3, filled in attachContext; bindOptions reads exactly four
     * entries.
     */
    ArrayList<InlineCheckbox> checkboxes = new ArrayList<InlineCheckbox>();
    /**
     * _id values of the selected options, rebuilt from stored data on each bind.
     */
    ArrayList<String> selectedIds = new ArrayList<String>();
    // Set while binding so programmatic check changes are not treated as user input.
    boolean suppressListener = false;

    public InlineCheckboxHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }

    /**
     * Linear search by "_id" only, so an option matches even if its other properties differ;
     * returns -1 when nothing matches, including on an empty array.
     */
    private int indexOfItem(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optString("_id").equals(item.optString("_id"))) {
                return i;
            }
        }
        return -1;
    }

    // Toggles the option: removes it when already selected, adds it otherwise.
    private void onCheckboxChanged(CompoundButton buttonView, boolean isChecked) {
        // isChecked is not consulted; whether the option is in the stored array decides. Example:
        // with stored [{_id:"a"}], tapping a finds index 0 and stores the array without it, giving
        // [], and tapping b then appends b.
        if (!suppressListener) {
            JSONObject item = ((InlineCheckbox) buttonView).getData();
            JSONArray existing = activity.getCurrentNode().optJSONArray(fieldJson.optString("_id"));
            // With no stored array yet, a new one holding only this option is stored.
            if (existing == null) {
                JSONArray fresh = new JSONArray();
                fresh.put(item);
                CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), fresh);
            } else {
                int idx = indexOfItem(existing, item);
                if (idx != -1) {
                    ArrayList<Integer> removals = new ArrayList<Integer>();
                    removals.add(idx);
                    JSONArray pruned = CalronoHelper.excludeIndices(removals, existing);
                    CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), pruned);
                } else {
                    // Appends to the stored array in place, so it need not be put back.
                    existing.put(item);
                }
            }
            // Dependants are refreshed and visibility re-evaluated against the store's fields
            // before the row is redrawn, so the rebind sees the new selection.
            formHost.refreshDependantsOf(fieldJson);
            activity.evaluateVisibility(fieldJson, formHost.adapter.getStore().getFields());
            formHost.onFieldChanged(fieldJson);
            formHost.adapter.notifyItemChanged(this.getAdapterPosition());
        }
    }

    private CompoundButton.OnCheckedChangeListener createCheckedListener() {
        return (buttonView, isChecked) -> onCheckboxChanged(buttonView, isChecked);
    }

    private void applyEnabled() {
        // A missing "disabled" flag counts as enabled.
        boolean locked = fieldJson.optBoolean("disabled", false);
        firstCheckbox.setEnabled(!locked);
        secondCheckbox.setEnabled(!locked);
        thirdCheckbox.setEnabled(!locked);
        fourthCheckbox.setEnabled(!locked);
        // Listeners are attached only for enabled fields; each new lambda replaces the listener
        // set by an earlier bind.
        if (!locked) {
            firstCheckbox.setOnCheckedChangeListener(createCheckedListener());
            secondCheckbox.setOnCheckedChangeListener(createCheckedListener());
            thirdCheckbox.setOnCheckedChangeListener(createCheckedListener());
            fourthCheckbox.setOnCheckedChangeListener(createCheckedListener());
        }
    }

    /**
     * Slots past the option count get blank text and are unchecked and disabled; this runs after
     * applyEnabled so that disabling is not undone. With two options, slots 2 and 3 end up
     * disabled.
     */
    private void bindOptions() {
        JSONArray optionList = this.fieldJson.optJSONArray("options");
        // When "options" is absent, no slot is changed.
        if (optionList != null) {
            int totalOptions = optionList.length();
            for (int j = 0; j < 4; j++) {
                InlineCheckbox cb = checkboxes.get(j);
                if (j < totalOptions) {
                    cb.setData(optionList.optJSONObject(j));
                    cb.setText(optionList.optJSONObject(j).optString("name"));
                    if (selectedIds.contains(optionList.optJSONObject(j).optString("_id"))) {
                        cb.setChecked(true);
                    } else {
                        cb.setChecked(false);
                    }
                } else {
                    cb.setText("");
                    cb.setChecked(false);
                    cb.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void bindValue(JSONObject fieldObj, int position) {
        // Suppression covers applyEnabled and bindOptions, whose setChecked calls would otherwise
        // toggle the stored array.
        suppressListener = true;
        this.fieldJson = fieldObj;
        this.bindField(fieldObj);
        // selectedIds must be loaded before bindOptions reads it.
        loadSelectedIds(activity.getCurrentNode().optJSONArray(fieldObj.optString("_id")));
        applyEnabled();
        bindOptions();
        suppressListener = false;
        // The row itself takes no clicks; only the boxes respond.
        rootView.setOnClickListener(null);
        bindDisabledState(null, fieldObj, false);
    }

    public void loadSelectedIds(JSONArray array) {
        // Cleared first so ids from a previously bound field never carry over; a null array leaves
        // the list empty.
        selectedIds.clear();
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            selectedIds.add(obj.optString("_id"));
        }
    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {
        // Adds a parsed object tagged with the given subType and with the resolved value as
        // "text", only when that value is non-blank.
        Object value = builder.getPage().getFieldValue(fieldObj, builder, data);
        if (value != null && !value.toString().trim().equals("")) {
            JSONObject copy = CalronoHelper.parseJson(fieldObj.toString());
            CalronoHelper.putSafe(copy, "sub_type", subType);
            CalronoHelper.putSafe(copy, "text", value);
            result.add(copy);
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {
        if (subType.equals("dataFetchSub")) {
            Object value = builder.getPage().getFieldValue(fieldObj, builder, data);
            if (value != null && !value.toString().trim().equals("")) {
                JSONObject copy = CalronoHelper.parseJson(fieldObj.toString());
                CalronoHelper.putSafe(copy, "text", value);
                CalronoHelper.putSafe(copy, "sub_type", subType);
                if (!value.toString().trim().equals("")) {
                    result.add(copy);
                }
            }
        } else {
            // Other sub-types get the cached list options for the field's "source_id" written into
            // fieldObj itself, which is then added.
            CalronoHelper.putSafe(fieldObj, "options",
                    CalronoHelper.parseJsonArray(AppDatabase.getInstance(builder.getPage().getApplicationContext()).getCachedListOptions(fieldObj.optString("source_id"))));
            result.add(fieldObj);
        }
    }

    @Override
    public void attachContext(RecordDetailFragment hostFragment) {
        // Stores the fragment and activity that the change handler uses, then looks up the label,
        // the four boxes and the divider and applies the theme.
        this.formHost = hostFragment;
        activity = (AppFieldDisplyActivity) hostFragment.getActivity();
        this.labelView = ((TextView) rootView.findViewById(R.id.lbl));
        this.firstCheckbox = ((InlineCheckbox) rootView.findViewById(R.id.option1));
        this.secondCheckbox = ((InlineCheckbox) rootView.findViewById(R.id.option2));
        this.thirdCheckbox = ((InlineCheckbox) rootView.findViewById(R.id.option3));
        this.fourthCheckbox = ((InlineCheckbox) rootView.findViewById(R.id.option4));
        this.dividerView = rootView.findViewById(R.id.line);
        checkboxes.add(firstCheckbox);
        checkboxes.add(secondCheckbox);
        checkboxes.add(thirdCheckbox);
        checkboxes.add(fourthCheckbox);
        applyTheme();
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {

    }

    @Override
    public void onResult() {

    }
}
