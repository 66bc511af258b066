/*
 * Shows one date field from a JSON field object and lets the user pick, display and clear its
 * date. The "value" string is kept in the field's own "date_format" pattern, while the screen
 * shows it as dd MMM yyyy, so bind rebuilds parseFormat before anything else reads it. Taps on the
 * row open a date picker through DatePickerHelper. The chosen date is written back into the same
 * JSONObject, which stays the shared state between this holder and the rest of the form.
 */
package mobi.calrono.appsv2.fields;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.FormHelper;
import mobi.calrono.app.util.DateSelectionCallback;
import mobi.calrono.app.util.DatePickerHelper;
import mobi.calrono.appsv2.UpdateUserProfileActivity;

import org.json.JSONObject;

public class DateFieldViewHolder extends FieldViewHolder {
    TextView label;
    TextView dateText;
    ImageView clearIcon;
    /**
     * Fixed display pattern of day, abbreviated English month and four-digit year, used only for
     * the text shown to the user.
     */
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    /**
     * Stays null until bind runs; showDatePicker is reached only from the click listener that bind
     * installs, so it always finds a pattern.
     */
    SimpleDateFormat parseFormat;
    TextView errorView;
    UpdateUserProfileActivity activity;

    public DateFieldViewHolder(View itemView, Activity activity) {
        super(itemView);

        new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        this.activity = (UpdateUserProfileActivity) activity;

        label = itemView.findViewById(R.id.lbl_date);
        dateText = itemView.findViewById(R.id.tv_date);
        ImageView icon = itemView.findViewById(R.id.iv_calendar);
        errorView = itemView.findViewById(R.id.errorMsg);
        clearIcon = itemView.findViewById(R.id.iv_clear);

    }

    private void showDatePicker(JSONObject field) {
        final Calendar calendar = Calendar.getInstance();
        // The picker opens on the stored date when one parses; an empty or unparsable value leaves
        // the calendar at the current time.
        if (!field.optString("value").equals("")) {
            try {
                calendar.setTime(parseFormat.parse(field.optString("value")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        new DatePickerHelper().showDatePicker(activity, calendar, new DateSelectionCallback() {
            @Override
            public void onDateSelected(Date date) {
                calendar.setTime(date);
                String formattedDate = displayFormat.format(date);

                dateText.setText(formattedDate);
                clearIcon.setVisibility(View.VISIBLE);
                // The value is stored in the field's own pattern, not the display one, so the next
                // bind can parse it back.
                FormHelper.putSafe(field, "value", parseFormat.format(date));
            }
        });
    }

    @Override
    public void bind(final JSONObject field) {

        if (errorView != null) {
            errorView.setText(field.optString("errorMessage"));
        }

        String labelText = field.optString("name");
        if (field.optBoolean("required")) {
            labelText = requiredLabel(labelText).toString();
        }

        label.setText(labelText);

        // Rebuilt on every bind because a recycled holder can receive a field with a different
        // date_format; dd-MM-yyyy is used when the key is absent.
        parseFormat = new SimpleDateFormat(field.optString("date_format", "dd-MM-yyyy"), Locale.US);

        if (!field.optString("value").equals("")) {
            try {
                dateText.setText(displayFormat.format(parseFormat.parse(field.optString("value"))));
            } catch (ParseException e) {
                // An unparsable stored value shows as blank text, but the JSON value itself is
                // left unchanged.
                dateText.setText("");
                e.printStackTrace();
            }
        } else {
            dateText.setText("");
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any open soft keyboard before the picker dialog appears.
                InputMethodManager imm = (InputMethodManager)
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                showDatePicker(field);
            }
        });

        itemView.setEnabled(field.optBoolean("editable", true));

        // The clear icon is shown only for a non-empty value on an editable field; editable counts
        // as true when the key is absent.
        if (field.optString("value").equals("") || !field.optBoolean("editable", true)) {
            clearIcon.setVisibility(View.GONE);
        } else {
            clearIcon.setVisibility(View.VISIBLE);
        }

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateText.setText("");
                FormHelper.putSafe(field, "value", "");
                // INVISIBLE keeps the icon's layout space, whereas bind uses GONE for the same
                // empty state.
                clearIcon.setVisibility(View.INVISIBLE);
            }
        });
    }
}
