/*
 * Shows a single-choice field as up to four inline radio options and stores the chosen option
 * object under the field's _id in the activity's current node. attachContext finds the views and
 * fills the button list, which every bind relies on. bindValue checks the button whose option _id
 * matches the stored choice, then enables only buttons that carry option data. A user change
 * writes or removes the stored choice, then redraws the whole list so dependent fields update.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.views.InlineRadioButton;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class InlineRadioHolder extends BaseFieldViewHolder {

    InlineRadioButton firstOption;
    InlineRadioButton secondOption;
    InlineRadioButton thirdOption;
    InlineRadioButton fourthOption;
    /**
     * Buttons in slot order 0 to 3; bindOptions reads exactly four.
     */
    ArrayList<InlineRadioButton> optionButtons = new ArrayList<InlineRadioButton>();
    // Set while binding so programmatic check changes are not treated as user input.
    boolean suppressListener = false;

    public InlineRadioHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }

    private void onOptionChecked(CompoundButton buttonView, boolean isChecked) {
        if (!suppressListener) {
            if (isChecked) {
                // A newly checked button replaces any stored choice with its option object.
                CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), ((InlineRadioButton) buttonView).getData());
            } else {
                JSONObject existing = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
                // An unchecked button clears the choice only when it is the one stored; if another
                // option has already been stored, that uncheck leaves it in place.
                if (existing != null && existing.optString("_id").equals(((InlineRadioButton) buttonView).getData().optString("_id"))) {
                    activity.getCurrentNode().remove(fieldJson.optString("_id"));
                }
            }
            formHost.refreshDependantsOf(fieldJson);
            formHost.onFieldChanged(fieldJson);
            activity.evaluateVisibility(fieldJson, formHost.adapter.getStore().getFields());
            // The whole data set is redrawn, not just this row, after dependants, the change
            // callback and visibility have run.
            formHost.adapter.notifyDataSetChanged();
        }
    }

    private void applyEnabled() {
        boolean disabled = fieldJson.optBoolean("disabled", false);
        // A button is enabled only when the field is not disabled and its slot holds an option;
        // bindOptions clears data on unused slots, which is why it runs first. With three options,
        // only the fourth is disabled.
        firstOption.setEnabled(!disabled && firstOption.getData() != null);
        secondOption.setEnabled(!disabled && secondOption.getData() != null);
        thirdOption.setEnabled(!disabled && thirdOption.getData() != null);
        fourthOption.setEnabled(!disabled && fourthOption.getData() != null);
        if (!disabled) {
            firstOption.setOnCheckedChangeListener(createCheckedListener());
            secondOption.setOnCheckedChangeListener(createCheckedListener());
            thirdOption.setOnCheckedChangeListener(createCheckedListener());
            fourthOption.setOnCheckedChangeListener(createCheckedListener());
        }
    }

    private void bindOptions() {
        JSONArray options = this.fieldJson.optJSONArray("options");
        if (options != null) {
            // The stored choice is compared by "_id" only; with no stored choice every button ends
            // unchecked.
            JSONObject selected = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
            int count = options.length();
            for (int i = 0; i < 4; i++) {
                InlineRadioButton btn = optionButtons.get(i);
                if (i < count) {
                    btn.setData(options.optJSONObject(i));
                    btn.setText(options.optJSONObject(i).optString("name"));
                    if (selected != null && selected.optString("_id").equals(options.optJSONObject(i).optString("_id"))) {
                        btn.setChecked(true);
                    } else {
                        btn.setChecked(false);
                    }
                } else {
                    // Unused slots lose their data so that applyEnabled disables them.
                    btn.setText("");
                    btn.setChecked(false);
                    btn.setData(null);
                }
            }
        }
    }

    @Override
    public void bindField(JSONObject fieldObj) {
        this.fieldJson = fieldObj;
        this.updateLabel();
        if (this.errorView != null) {
            this.errorView.setText(fieldObj.optString("errorMessage"));
        }
    }

    @Override
    public void bindValue(JSONObject fieldObj, int position) {
        // Suppression keeps the setChecked calls in bindOptions from writing or removing the
        // stored choice.
        suppressListener = true;
        this.fieldJson = fieldObj;
        bindField(fieldObj);
        bindOptions();
        applyEnabled();
        suppressListener = false;
        rootView.setOnClickListener(null);
        bindDisabledState(null, fieldObj, false);
    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {
        // Fields whose "source" is "app" are added unchanged without resolving a value; others add
        // a tagged parsed object only for a non-blank value.
        if (fieldObj.optString("source").equals("app")) {
            result.add(fieldObj);
        } else {
            Object value = builder.getPage().getFieldValue(fieldObj, builder, data);
            if (value != null && !value.toString().trim().equals("")) {
                JSONObject copy = CalronoHelper.parseJson(fieldObj.toString());
                CalronoHelper.putSafe(copy, "sub_type", subType);
                CalronoHelper.putSafe(copy, "text", value);
                result.add(copy);
            }
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {
        if (subType.equals("dataFetchSub")) {
            // Submit resolves the value through the builder's fetcher instead of the page's
            // getFieldValue used on completion.
            Object value = builder.fetcher.resolveValue(fieldObj, data);
            if (value != null && !value.toString().trim().equals("")) {
                JSONObject copy = CalronoHelper.parseJson(fieldObj.toString());
                CalronoHelper.putSafe(copy, "sub_type", subType);
                CalronoHelper.putSafe(copy, "text", value);
                result.add(copy);
            }
        } else {
            // Cached options for "source_id" are written into fieldObj itself before it is added.
            CalronoHelper.putSafe(fieldObj, "options",
                    CalronoHelper.parseJsonArray(AppDatabase.getInstance(builder.getPage().getApplicationContext()).getCachedListOptions(fieldObj.optString("source_id"))));
            result.add(fieldObj);
        }
    }

    @Override
    public void attachContext(RecordDetailFragment hostFragment) {
        this.formHost = hostFragment;
        activity = (AppFieldDisplyActivity) hostFragment.getActivity();
        this.labelView = ((TextView) rootView.findViewById(R.id.lbl));
        this.firstOption = ((InlineRadioButton) rootView.findViewById(R.id.option1));
        this.secondOption = ((InlineRadioButton) rootView.findViewById(R.id.option2));
        this.thirdOption = ((InlineRadioButton) rootView.findViewById(R.id.option3));
        this.fourthOption = ((InlineRadioButton) rootView.findViewById(R.id.option4));
        this.dividerView = rootView.findViewById(R.id.line);
        optionButtons.add(firstOption);
        optionButtons.add(secondOption);
        optionButtons.add(thirdOption);
        optionButtons.add(fourthOption);
        applyTheme();
    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> result, JSONObject fieldObj, String subType, JSONObject data) {

    }

    @Override
    public void onResult() {

    }

    private CompoundButton.OnCheckedChangeListener createCheckedListener() {
        return (buttonView, isChecked) -> onOptionChecked(buttonView, isChecked);
    }
}
