package mobi.calrono.appsv2.fieldholders;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DatePickerHelper;
import mobi.calrono.app.util.DateSelectionCallback;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

/**
 * Row for "date", "time" or "date_time" fields; fieldType is fixed at construction. Node values
 * use the storage formats and the row shows the display formats.
 */
public class DateFieldHolder extends BaseFieldViewHolder {
    /**
     * Locale.US keeps digits and AM/PM fixed whatever the device locale. Display uses a 12-hour
     * clock and storage a 24-hour one: stored "14:30" shows as "02:30 PM".
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
    SimpleDateFormat displayDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
    SimpleDateFormat storageDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat storageDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat storageTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    SimpleDateFormat pickerFormat;
    String fieldType;

    public DateFieldHolder(View itemView, String fieldType) {
        super(itemView);
        this.fieldType = fieldType;
    }
    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject oldField, String sub_type, JSONObject summary_copy) {
        // Under "dataFetchSub" the field is added only when its resolved value is non-blank,
        // carried as "text". Otherwise the field is added unchanged.
        if (sub_type.equals("dataFetchSub")) {
            CalronoHelper.putSafe(oldField, "sub_type", sub_type);
            Object newValue = fieldListBuilder.getPage().getFieldValue(oldField, fieldListBuilder, summary_copy);

            if (newValue != null &&
                    !newValue.toString().trim().equals("")) {
                JSONObject newField = CalronoHelper.parseJson(oldField.toString());
                CalronoHelper.putSafe(newField, "text", newValue);
                fields.add(newField);
            }
        } else {

            fields.add(CalronoHelper.parseJson(oldField.toString()));
        }
    }

    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

        // Fields whose value is null or blank are left out of the completed list.
        Object currentValue = fieldListBuilder.getPage().getFieldValue(field, fieldListBuilder, summary_copy);

        if (currentValue != null) {
            if (!currentValue.toString().trim().equals("")) {
                JSONObject newField = CalronoHelper.parseJson(field.toString());
                CalronoHelper.putSafe(newField, "text", currentValue);
                fields.add(newField);
            }
        }
    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void bindValue(JSONObject jsonObject, int pos) {
        // bindField must come first: it sets fieldJson, which displayValue and the listeners read.
        bindField(jsonObject);
        displayValue();
        bindListeners();
        bindDisabledState(null,jsonObject,false);
    }

    private void displayValue() {
        hintView.setText("");

        // An unparseable value or an unknown fieldType leaves the hint empty. Parse errors are
        // only printed.
        Object saved = getFieldData(fieldJson);
        if (saved != null) {
            try {
                String savedValue = saved.toString().trim();
                switch (fieldType) {
                    case "date_time":
                        hintView.setText(displayDateTimeFormat.format(storageDateTimeFormat.parse(savedValue)));
                        break;
                    case "date":
                        hintView.setText(displayDateFormat.format(storageDateFormat.parse(savedValue)));
                        break;
                    case "time":
                        hintView.setText(displayTimeFormat.format(storageTimeFormat.parse(savedValue)));
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Arrow visibility follows whether any value is saved, even one that failed to parse.
        updateArrowVisibility(saved);
    }

    private void bindListeners() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The keyboard is always hidden. The picker opens 300 ms later, and only when the
                // activity is editable.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (activity.editable) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPicker();
                        }
                    }, 300);
                }
            }
        });


        // Clearing removes the node value, then re-evaluates visibility, notifies the form and
        // recomputes formulas that use this field id.
        statusIcon.setOnClickListener(new FieldClickListener(formHost, fieldJson) {
            @Override
            public void onAfterClick() {
                hintView.setText("");
                statusIcon.setVisibility(View.INVISIBLE);
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                activity.evaluateVisibility(fieldJson, formHost.adapter.getStore().getItems());
                formHost.onFieldChanged(fieldJson);
                formHost.refreshFormulas(fieldJson.optString("_id"));

            }
        });
    }

    private void showPicker() {
        pickerFormat = getPickerFormat();
        final Calendar calendar = Calendar.getInstance();
        // The picker starts at the saved value when it parses, and at the current time otherwise.
        if (activity.getCurrentNode().has(fieldJson.optString("_id"))) {
            try {
                calendar.setTime(pickerFormat.parse(
                        activity.getCurrentNode().optString(fieldJson.optString("_id"))
                ));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        DatePickerHelper picker = new DatePickerHelper();

        // A failed range check means no picker is shown.
        if (!picker.validateDateRange(
                itemView.getContext(),
                fieldJson,
                activity.getReport(),
                activity.pageStack)) {
            return;
        }

        switch (fieldType) {
            case "date_time":
                picker.showDateTimePicker(activity, calendar, new DateSelectionCallback() {
                    @Override
                    public void onDateSelected(Date date) {
                        applyPickedDate(calendar, date);
                    }
                });
                break;
            case "date":
                picker.showDatePicker(activity, calendar, new DateSelectionCallback() {
                    @Override
                    public void onDateSelected(Date date) {
                        applyPickedDate(calendar, date);
                    }
                });
                break;
            case "time":
                picker.showTimePicker(activity, calendar, new DateSelectionCallback() {
                    @Override
                    public void onDateSelected(Date date) {
                        applyPickedDate(calendar, date);
                    }
                });
                break;
        }
    }

    private void applyPickedDate(Calendar calendar, Date date) {
        // Picking the stored value again does nothing, so no change events fire. The comparison is
        // in storage format, e.g. "14:30" against "14:30".
        if(activity.getCurrentNode().optString(fieldJson.optString("_id")).equals(getPickerFormat().format(date))){
            return;
        }

        hintView.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        formHost.refreshDependantsOf(fieldJson);
        calendar.setTime(date);
        String displayText = getDisplayFormat().format(date);
        hintView.setText(displayText);
        // The node keeps the storage-format string, and the field is marked updated before
        // listeners are notified.
        CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), getPickerFormat().format(date));
        CalronoHelper.putSafe(fieldJson, "fieldValueStatus", BaseFieldViewHolder.defaultUpdatedState);
        formHost.onFieldChanged(fieldJson);
        formHost.refreshFormulas(fieldJson.optString("_id"));
    }


    /**
     * Returns null for any other fieldType, so showPicker and applyPickedDate need one of the
     * three types.
     */
    public SimpleDateFormat getPickerFormat() {
        switch (fieldType) {
            case "date_time":
                return storageDateTimeFormat;
            case "date":
                return storageDateFormat;
            case "time":
                return storageTimeFormat;
            default:
                return null;
        }
    }

    public SimpleDateFormat getDisplayFormat() {
        switch (fieldType) {
            case "date_time":
                return displayDateTimeFormat;
            case "date":
                return displayDateFormat;
            case "time":
                return displayTimeFormat;
            default:
                return null;
        }
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;
        activity = (AppFieldDisplyActivity) formHost.getActivity();
        labelView = rootView.findViewById(R.id.lbl);
        hintView = rootView.findViewById(R.id.value);
        errorView = rootView.findViewById(R.id.errorMsg);
        statusIcon = rootView.findViewById(R.id.clearButton);
        statusIcon.setVisibility(View.INVISIBLE);
        dividerView = rootView.findViewById(R.id.line);
        applyTheme();
    }

    @Override
    public void onResult() {
        // The picker is reopened on a result only when the form is editable.
        if (activity.editable) {
            showPicker();
        }
    }
}
