/*
 * Renders a date filter row with three preset buttons and a custom-range button, all reflecting
 * the selection array the activity stores under this filter's "_id". bind reloads that array and
 * labels and tags the presets from the first three options. It then resets the colors, highlights
 * matches and shows any custom range as text. A preset tap toggles its "type" entry, drops custom
 * ranges, writes the array back through setFilterArray and refreshes the list. The custom button
 * opens FilterCustomDateActivity with request code 2.
 */
package mobi.calrono.appsv2.filter;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFilterDateHolder extends ReportFilterBaseHolder {

    TextView date1View, date2View, date3View, customDateView;
    TextView labelView;
    JSONArray selectedDates;
    AppReportFilterActvity activity5;
    JSONObject item;
    /**
     * isoFormat reads the stored "from" and "to" digits, and displayFormat rewrites them with a
     * three-letter month name for the button text.
     */
    SimpleDateFormat isoFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.US);
    int highlightColor, backgroundColor;

    public ReportFilterDateHolder(View itemView, AppReportFilterActvity activity) {
        super(itemView, activity);
        activity5 = activity;
        date1View = itemView.findViewById(R.id.date1);
        date2View = itemView.findViewById(R.id.date2);
        date3View = itemView.findViewById(R.id.date3);
        labelView = itemView.findViewById(R.id.lbl);
        customDateView = (TextView) itemView.findViewById(R.id.customDate);
        labelView = itemView.findViewById(R.id.lbl);
        highlightColor = ContextCompat.getColor(activity5, R.color.calrono_title);
        backgroundColor = Color.parseColor("#f5f5f5");
    }

    /**
     * Indices are collected first and excluded in one call, so removals don't shift positions
     * mid-loop. Any entry with "from" is treated as a custom range.
     */
    private void removeDateEntries() {
        ArrayList<Integer> itemsToBeRemoved = new ArrayList();
        for (int i = 0; i < selectedDates.length(); i++) {
            if (selectedDates.optJSONObject(i).has("from")) {
                itemsToBeRemoved.add(i);
            }
        }
        if (itemsToBeRemoved.size() > 0) {
            selectedDates = CalronoHelper.excludeIndices(itemsToBeRemoved, selectedDates);
        }
    }



    /**
     * Every button is reset to the unselected look and default custom text before
     * showSelectedDates runs. This clears highlights left by this holder's previous bind.
     */
    private void applyColors() {
        date1View.setBackgroundColor(backgroundColor);
        date2View.setBackgroundColor(backgroundColor);
        date3View.setBackgroundColor(backgroundColor);
        customDateView.setBackgroundColor(backgroundColor);

        date1View.setTextColor(Color.BLACK);
        date2View.setTextColor(Color.BLACK);
        date3View.setTextColor(Color.BLACK);
        customDateView.setTextColor(Color.BLACK);
        customDateView.setText(activity5.getText(R.string.custom_date));
    }


    private View.OnClickListener createTypeClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the tapped preset type and drops any custom range
                String type = view.getTag().toString();
                ArrayList<Integer> itemsToBeRemoved = new ArrayList();
                if (selectedDates != null && type != null) {
                    // Custom ranges are removed first, so a preset tap always replaces a custom
                    // range. Presets themselves can be combined: with [A] selected, tapping B
                    // gives [A, B], and tapping A then gives [B].
                    removeDateEntries();

                    for (int i = 0; i < selectedDates.length(); i++) {
                        if (selectedDates.optJSONObject(i) != null && selectedDates.optJSONObject(i).optString("type").equals(type)) {
                            itemsToBeRemoved.add(i);
                            // Only the first entry of the tapped type is removed.
                            break;
                        }
                    }

                    if (itemsToBeRemoved.size() > 0) {
                        selectedDates = CalronoHelper.excludeIndices(itemsToBeRemoved, selectedDates);
                    } else {
                        JSONObject obj = new JSONObject();
                        CalronoHelper.putSafe(obj, "type", type);
                        selectedDates.put(obj);
                    }
                    // excludeIndices can replace selectedDates with a new array, so the current
                    // array is stored back under this filter's id.
                    activity5.setFilterArray(item.optString("_id"), selectedDates);
                }
                customDateView.setText(activity5.getText(R.string.custom_date));
                // Refreshing the whole adapter rebinds this row from the stored array, which
                // repaints the highlights.
                activity5.adapter.notifyDataSetChanged();
            }
        };
    }

    private void bindClickListeners() {
        date1View.setOnClickListener(createTypeClickListener());
        date2View.setOnClickListener(createTypeClickListener());
        date3View.setOnClickListener(createTypeClickListener());
        customDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity5, FilterCustomDateActivity.class);
                intent.putExtra("filter", item.toString());
                intent.putExtra("selectedDate", selectedDates.toString());
                // The activity's result for request code 2 is handled by the owning activity, not
                // by this holder.
                activity5.startActivityForResult(intent, 2);
            }
        });
    }


    /**
     * Each entry highlights at most one button, checked in preset order. The custom button is
     * highlighted only for a "from" entry whose type matches no preset. Its text is set from any
     * entry with both "from" and "to", and a parse failure leaves the default text.
     */
    private void showSelectedDates() {
        if (selectedDates != null) {
            for (int i = 0; i < selectedDates.length(); i++) {
                if (selectedDates.optJSONObject(i) != null) {
                    if (date1View.getTag().toString().equals(selectedDates.optJSONObject(i).optString("type"))) {
                        date1View.setTextColor(Color.WHITE);
                        date1View.setBackgroundColor(highlightColor);
                    } else if (date2View.getTag().toString().equals(selectedDates.optJSONObject(i).optString("type"))) {
                        date2View.setTextColor(Color.WHITE);
                        date2View.setBackgroundColor(highlightColor);
                    } else if (date3View.getTag().toString().equals(selectedDates.optJSONObject(i).optString("type"))) {
                        date3View.setTextColor(Color.WHITE);
                        date3View.setBackgroundColor(highlightColor);
                    } else if (selectedDates.optJSONObject(i).has("from")) {
                        customDateView.setTextColor(Color.WHITE);
                        customDateView.setBackgroundColor(highlightColor);

                    }
                }
                if (selectedDates.optJSONObject(i).has("from") && selectedDates.optJSONObject(i).has("to")) {
                    try {
                        String from = displayFormat.format(isoFormat.parse(selectedDates.optJSONObject(i).optString("from")));
                        String to = displayFormat.format(isoFormat.parse(selectedDates.optJSONObject(i).optString("to")));
                        customDateView.setText(from + " - " + to);
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    /**
     * Only the first three options are used. Buttons with no matching option keep whatever text
     * and tag they already had.
     */
    private void bindOptions(JSONObject obj) {
        JSONArray options = obj.optJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                switch (i) {
                    case 0:
                        date1View.setText(options.optJSONObject(i).optString("lbl"));
                        date1View.setTag(options.optJSONObject(i).optString("_id"));
                        break;
                    case 1:
                        date2View.setText(options.optJSONObject(i).optString("lbl"));
                        date2View.setTag(options.optJSONObject(i).optString("_id"));
                        break;
                    case 2:
                        date3View.setText(options.optJSONObject(i).optString("lbl"));
                        date3View.setTag(options.optJSONObject(i).optString("_id"));
                        break;
                }
            }
        }
    }

    @Override
    public void bind(JSONObject obj) {
        item = obj;
        // The selection is read fresh from the activity on every bind, so this holder keeps no
        // selection state of its own between binds.
        selectedDates = activity5.getFilterArray(obj.optString("_id"));
        labelView.setText(obj.optString("lbl"));
        bindOptions(obj);
        applyColors();
        showSelectedDates();
        // Listeners are reattached on each bind so they act on the current item and its selection
        // array.
        bindClickListeners();
    }
}
