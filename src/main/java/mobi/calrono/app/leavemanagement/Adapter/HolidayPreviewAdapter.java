/*
 * Lists holidays from a JSONArray in a RecyclerView, one holiday_preview_item row each. For each
 * entry it shows the name, a date or date range parsed as dd-MM-yyyy and shown as day, short month
 * and weekday, and an optional-holiday tag when any of the entry's types is flagged optional.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HolidayPreviewAdapter extends RecyclerView.Adapter<HolidayViewHolder> {

    JSONArray holidays;

    public HolidayPreviewAdapter(JSONArray holidays) {
        this.holidays = holidays;
    }

    @Override
    public void onBindViewHolder(HolidayViewHolder holder, int position) {
        JSONObject leave = holidays.optJSONObject(position);
        holder.nameView.setText(leave.optString("name"));


        Date fromDate = CalronoHelper.parseDate(leave.optString("from_date"),"dd-MM-yyyy");
        String dateText = CalronoHelper.formatDate(fromDate,"dd MMM (EE)");
        Date toDate = null;

        // The end date is appended only when to_date exists and differs from from_date, so a
        // one-day holiday whose two dates are equal shows a single date.
        if(leave.has("to_date")) {
            toDate = CalronoHelper.parseDate(leave.optString("to_date"),"dd-MM-yyyy");
            if(fromDate.compareTo(toDate) != 0) {
                dateText += " - "+CalronoHelper.formatDate(toDate,"dd MMM (EE)");
            }
        }
        holder.dateView.setText(dateText);

        // The tag turns on if at least one object in the type array has is_optional_holiday true.
        // A missing or empty array, or entries that are not objects, leave it hidden.
        boolean isOptionalHoliday = false;
        JSONArray leaveTypes = leave.optJSONArray("type");
        if (leaveTypes != null && leaveTypes.length() > 0) {
            for (int i = 0; i < leaveTypes.length(); i++) {
                JSONObject leaveType = leaveTypes.optJSONObject(i);
                if(leaveType != null && leaveType.optBoolean("is_optional_holiday")) {
                    isOptionalHoliday = true;
                }
            }
        }


        // Visibility is set in both branches because a recycled row may still show the tag from an
        // earlier holiday.
        if(isOptionalHoliday) holder.optionalTagView.setVisibility(View.VISIBLE);
        else holder.optionalTagView.setVisibility(View.GONE);
    }

    @Override
    public HolidayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.holiday_preview_item, parent, false);
        return new HolidayViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return holidays.length();
    }
}
