/*
 * Lists compensatory-off dates from a JSONArray as checkable rows and tracks which of them are
 * selected. Selection lives in selectedItems, a map keyed by each entry's date string, so rows are
 * matched by date rather than position, and getView derives each checkbox state from it. Dates
 * arrive through setDates or appendDates. addSelectedItems seeds the selection and
 * getSelectedItems returns it. selectedDates is a separate list of date strings, filled by
 * addSelectedDates and appendDates.
 */
package mobi.calrono.app.leavemanagement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

class CompOffDatesAdapter extends BaseAdapter {
    FontProvider fontHelper;
    /**
     * Keyed by the date string, so a second entry with the same date replaces the first.
     */
    Map<String, JSONObject>  selectedItems = new HashMap<>();
    private JSONArray offDates;
    /**
     * Plain date strings. Unlike selectedItems, it keeps duplicates, and nothing removes from it.
     */
    JSONArray selectedDates = new JSONArray();

    public CompOffDatesAdapter(Context context) {
        fontHelper = FontProvider.getInstance(context);

    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                    // toggles the selection of the row's date after a short delay
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The position comes from the checkbox tag set in getView. The lookup
                            // works whether the row or the checkbox itself was tapped, since
                            // findViewById also matches the view it is called on.
                            int position = (Integer) ((CheckBox) view.findViewById(R.id.check)).getTag();
                            JSONObject object = offDates.optJSONObject(position);

                            if(selectedItems.get(object.optString("date")) == null) {
                                selectedItems.put(object.optString("date"), object);
                            } else {
                                selectedItems.remove(object.optString("date"));
                            }
                            notifyDataSetChanged();
                        }
                    }, 100);
            }
        };
    }

    private boolean containsDate(JSONObject newDate) {
        for (int i = 0; i < offDates.length(); i++) {
            if(offDates.optJSONObject(i).optString("date").equals(newDate.optString("date"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null is ignored, and entries are keyed by their date, so repeated dates collapse into one.
     */
    public void addSelectedItems(JSONArray selectedItem) {
        if (selectedItem != null)
            for (int i = 0; i < selectedItem.length(); i++) {
                selectedItems.put(selectedItem.optJSONObject(i).optString("date"), selectedItem.optJSONObject(i));
            }
    }

    /**
     * Records only the date strings, and null is ignored.
     */
    public void addSelectedDates(JSONArray checkDates) {
        if (checkDates != null)
            for (int i = 0; i < checkDates.length(); i++) {
                selectedDates.put(checkDates.optJSONObject(i).optString("date"));
            }
    }

    /**
     * Built fresh from the map on each call, so its order follows HashMap iteration, not list
     * order.
     */
    public JSONArray getSelectedItems() {
        JSONArray selectItem = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : selectedItems.entrySet()) {
            selectItem.put(entry.getValue());
        }
        return selectItem;
    }

    @Override
    public int getCount() {
        if(offDates == null) {
            return 0;
        } else {
            return offDates.length();
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public Object getItem(int i) {
        return offDates.optJSONObject(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        CompOffDateRowHolder holder = null;
        // Views are looked up and fonts applied only when a row is first inflated. Reused rows
        // take their holder from the view tag.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comp_off_dates_list_item, viewGroup, false);
            holder = new CompOffDateRowHolder();
            holder.checkBox = (CheckBox) view.findViewById(R.id.check);
            holder.dateView = (TextView) view.findViewById(R.id.date);
            holder.sessionView =  (TextView) view.findViewById(R.id.session);
            view.setTag(holder);
            holder.dateView.setTypeface(fontHelper.getRegularFont());
            holder.sessionView.setTypeface(fontHelper.getRegularFont());
        } else {
            holder = (CompOffDateRowHolder) view.getTag();
        }
        // The tag gives the click listeners this row's current position. The checked state is
        // recomputed from selectedItems because a reused row may still show another date's state.
        holder.checkBox.setTag(position);
        if(selectedItems.get(offDates.optJSONObject(position).optString("date")) != null) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.dateView.setText(offDates.optJSONObject(position).optString("date"));
        holder.sessionView.setText(offDates.optJSONObject(position).optString("working_time_display"));
        // Both the row and its checkbox get the toggling listener, so a tap on either changes the
        // selection.
        view.setOnClickListener(createClickListener());
        holder.checkBox.setOnClickListener(createClickListener());
        return view;
    }

    /**
     * Replaces the list outright. selectedItems is kept, so selected dates stay checked if they
     * appear again.
     */
    void setDates(JSONArray dates) {
        this.offDates = dates;
        notifyDataSetChanged();
    }

    // adds the dates that are not listed yet; replaces the list when it is empty
    public void appendDates(final JSONArray dates) {

        if (dates != null) {

        // When nothing is listed yet, the incoming array is used as it is, and nothing is added to
        // selectedDates in this case.
        if(offDates == null || offDates.length() == 0) {
            offDates = dates;
            notifyDataSetChanged();
        }  else {

                // Runs on the caller's main thread, where the list reads offDates, so the dates are
                // appended and the list told in one step. Only dates not yet listed are appended,
                // and each appended date is also recorded in selectedDates. offDates grows inside
                // the loop, so repeats within the incoming array are skipped as well.
                for (int i = 0; i < dates.length(); i++) {
                    if (!containsDate(dates.optJSONObject(i))) {
                        offDates.put(dates.optJSONObject(i));
                        selectedDates.put(dates.optJSONObject(i).optString("date"));
                    }
                }
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Per-row view holder, stored in the row's tag by getView.
     */
    class CompOffDateRowHolder {
        CheckBox checkBox;
        TextView dateView;
        TextView sessionView;
    }
}
