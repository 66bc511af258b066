/*
 * Lets the user choose a date range and returns that choice to the launching screen: either a
 * preset span of 7, 30 or 60 days, or a custom from/to pair. onCreate binds the views, restores
 * any earlier choice from the launching intent through applyTimeDeltaSelection, and wires the
 * listeners. The from and to sections each open a date-only picker, and clicking its title writes
 * the picked date as dd-MM-yyyy into the matching text view. Done runs validateSelection and, on
 * success, returns buildResultIntent with result code 1. The same extras, time_delta, from_date
 * and to_date, are used for both input and output.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.converters.DateTimePickerDialog;

/**
 * Besides the views, the only shared state is dateFormat. The two date texts also act as the
 * stored custom range, so validation and the result read them directly.
 */
public class DateRangeActivity extends Activity{


    RadioButton last7DaysRadio, last30DaysRadio, last60DaysRadio, customDaysRadio;
    LinearLayout fromToDateSection, fromDateSection, toDateSection;
    ImageView backButton;
    TextView fromDateText, toDateText, doneButton, titleText;
    /**
     * Every parse and format in this activity goes through this one day-month-year pattern with
     * dashes. Dates passed in via from_date or to_date must follow it, or the later parse fails.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);


    /**
     * Restores a prior selection. A time_delta of 7, 30 or 60 checks that preset. Any other value,
     * including the default 0 when the extra is absent, falls to the custom branch, which fills in
     * and checks the custom radio only when from_date or to_date is present. With neither extra,
     * no radio is checked.
     */
    private void applyTimeDeltaSelection() {
        int timeDelta = getIntent().getIntExtra("time_delta", 0);

        switch (timeDelta) {
            case 7:
                last7DaysRadio.setChecked(true);
                break;
            case 30:
                last30DaysRadio.setChecked(true);
                break;
            case 60:
                last60DaysRadio.setChecked(true);
                break;
            default:
                if (getIntent().getStringExtra("from_date") != null) {
                    fromDateText.setText(getIntent().getStringExtra("from_date"));
                    customDaysRadio.setChecked(true);
                    // Visibility is set directly because onCreate attaches the custom radio's
                    // change listener only after this method has run.
                    fromToDateSection.setVisibility(View.VISIBLE);
                }
                if (getIntent().getStringExtra("to_date") != null) {
                    toDateText.setText(getIntent().getStringExtra("to_date"));
                    customDaysRadio.setChecked(true);
                    fromToDateSection.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Builds a new listener on each call. The clicked view's tag, "from" or "to" as set in
     * onCreate, decides which text seeds the picker and which text receives the result. A
     * non-empty existing date seeds the calendar; otherwise the picker opens on the current time.
     */
    public View.OnClickListener createDateClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    /** Setup the date picker..*/
                    Calendar calendar = Calendar.getInstance();

                    // Both sections are tagged in onCreate before their listeners are attached. An
                    // untagged view, or a date text that does not parse, throws here and ends in
                    // the catch below, so no picker is shown.
                    if ((v.getTag().equals("from")) && (!fromDateText.getText().toString().equals(""))) {
                        calendar.setTime(dateFormat.parse(fromDateText.getText().toString()));
                    }else if ((v.getTag().equals("to")) && (!toDateText.getText().toString().equals(""))) {
                        calendar.setTime(dateFormat.parse(toDateText.getText().toString()));
                    }

                    DateTimePickerDialog dialog = new DateTimePickerDialog(
                            DateRangeActivity.this, calendar, false);
                    dialog.showDateOnly();
                    // The date texts are written only from the title click listener set here. Each
                    // listener captures this dialog and formats its selection with the shared
                    // dateFormat.
                    if (v.getTag().equals("from")) {
                        dialog.setTitleClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    fromDateText.setText(dialog.formatSelectedDate(dateFormat));
                                    fromDateText.setVisibility(View.VISIBLE);
                                    toDateText.setVisibility(View.VISIBLE);
                                    // Picking a from date also fills an empty to date with the
                                    // same day, so a one-day range is valid at once. The to picker
                                    // does not fill an empty from date.
                                    if (toDateText.getText().toString().equals("")){
                                        toDateText.setText(dialog.formatSelectedDate(dateFormat));
                                    }
                                    dialog.hide();
                                }
                            });
                    }else {
                        dialog.setTitleClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                toDateText.setText(dialog.formatSelectedDate(dateFormat));
                                fromDateText.setVisibility(View.VISIBLE);
                                toDateText.setVisibility(View.VISIBLE);
                                dialog.hide();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sets one kind of extra, tested in this order: time_delta for a checked preset, or both date
     * strings when custom is checked. With nothing checked, the intent carries no extras.
     */
    public Intent buildResultIntent() {
        Intent intent = new Intent();

        // Store the selection
        if (last7DaysRadio.isChecked()) {
            intent.putExtra("time_delta", 7);
        }
        else if (last30DaysRadio.isChecked()) {
            intent.putExtra("time_delta", 30);
        }
        else if (last60DaysRadio.isChecked()) {
            intent.putExtra("time_delta", 60);
        }
        else if (customDaysRadio.isChecked() ) {
            intent.putExtra("from_date", fromDateText.getText().toString());
            intent.putExtra("to_date", toDateText.getText().toString());
        }
        return intent;
    }

    /**
     * Returns false, with a toast, when no radio is checked, or, for custom, when the from date is
     * empty or falls after the to date. Equal dates pass because Date.after is strict.
     */
    public boolean validateSelection() {
        if ((last7DaysRadio.isChecked() == false) &&
                (last30DaysRadio.isChecked() == false) &&
                (last60DaysRadio.isChecked() == false) &&
                (customDaysRadio.isChecked() == false)) {
            Toast.makeText(getApplicationContext(), R.string.select_date_range, Toast.LENGTH_LONG).show();
            return false;
        }
        else if ((customDaysRadio.isChecked()) ) {
            try {
                if (fromDateText.getText().toString().equals("")){
                    Toast.makeText(getApplicationContext(), R.string.select_from_date, Toast.LENGTH_LONG).show();
                    return false;
                }
                Date fromDate = dateFormat.parse(fromDateText.getText().toString());
                // An empty or malformed to date makes parse throw ParseException, which is handled
                // below by returning false without a toast.
                Date toDate = dateFormat.parse(toDateText.getText().toString());
                if (fromDate.after(toDate)) {
                    Toast.makeText(getApplicationContext(), R.string.from_date_should_be_before_to_date, Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    /**
     * Order matters here. Views must be found before applyTimeDeltaSelection writes to them, and
     * the custom radio's listener is attached after that call, so restoring a custom range does
     * not go through the listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_range);
        fromDateSection = (LinearLayout) findViewById(R.id.fromDateSection);
        fromToDateSection = (LinearLayout) findViewById(R.id.fromToDateSection);
        toDateSection = (LinearLayout) findViewById(R.id.toDateSection);
        fromDateText = (TextView) findViewById(R.id.tvFromDate);
        toDateText = (TextView ) findViewById(R.id.tvToDate);
        backButton = (ImageView) findViewById(R.id.backBtn);
        titleText = (TextView) findViewById(R.id.title);
        doneButton = (TextView) findViewById(R.id.doneBtn);
        last7DaysRadio = (RadioButton) findViewById(R.id.last7days);
        last30DaysRadio = (RadioButton) findViewById(R.id.last30days);
        last60DaysRadio = (RadioButton) findViewById(R.id.last60days);
        customDaysRadio = (RadioButton) findViewById(R.id.customDays);
        RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);

        titleText.setText(R.string.date_range);

        applyTimeDeltaSelection();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateSelection()) {
                    // The caller receives result code 1 together with the built intent. The back
                    // button finishes without setting a result here.
                    setResult(1, buildResultIntent());
                    finish();
                }
            }
        });
        // Tags must be in place before any click, because the shared listener reads them to tell
        // the sections apart. Each section gets its own listener instance.
        fromDateSection.setTag("from");
        toDateSection.setTag("to");
        fromDateSection.setOnClickListener(createDateClickListener());
        toDateSection.setOnClickListener(createDateClickListener());
        customDaysRadio.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking custom hides the date section but keeps its texts. buildResultIntent
                // ignores those texts unless custom is checked.
                if (isChecked) {
                    // Show the from and to
                    fromToDateSection.setVisibility(View.VISIBLE);
                }
                else {
                    fromToDateSection.setVisibility(View.GONE);
                }
            }
        });

    }

}
