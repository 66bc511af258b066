/*
 * Shows up to three holidays in three fixed row views, or a no-data layout when there are none.
 * bindData copies the incoming models into the holidays field and calls updateVisibility. That
 * method toggles the rows against the no-data layout and has bindRows fill each row with a name, a
 * date range and an optional-holiday tag. The "view all" text sets the activity title and switches
 * to the full holidays screen.
 */
package mobi.calrono.app.leavemanagement;

import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.HolidayObj;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.app.views.SemiBoldTextView;

class HolidayViewHolder extends BaseViewHolder {

    /**
     * Index 0, 1 and 2 of the holidays list are drawn into row1, row2 and row3.
     */
    View row1, row2,row3;
    View noDataLayout;
    List<HolidayObj> holidays = new ArrayList<>();
    CalronoTextView viewAllHolidaysText;

    public HolidayViewHolder(View v, LeaveLandingActivity activity) {
        super(v);
        noDataLayout = v.findViewById(R.id.no_data_layout);
        new Gson();

        row1 = v.findViewById(R.id.uh_rowitem1);
        row2 = v.findViewById(R.id.uh_rowitem2);
        row3 = v.findViewById(R.id.uh_rowitem3);

        viewAllHolidaysText = (CalronoTextView) v.findViewById(R.id.txt_view_all_holidays);
        viewAllHolidaysText.setOnClickListener(view -> {
            activity.contentHelper.setTitle(activity.getString(R.string.holidays));
            activity.switchScreen("holidays", null);
        });

    }

    /**
     * Parses fromDate as dd-MM-yyyy and prints it as day, short month and bracketed short weekday.
     * The to date is appended after " - " only when it is present and parses to a different day,
     * so a one-day holiday whose to date equals its from date shows a single date.
     */
    private String formatDateRange(HolidayObj holiday) {
        Date startDate = CalronoHelper.parseDate(holiday.getFromDate(), "dd-MM-yyyy");
        String startDateFormatted = CalronoHelper.formatDate(startDate, "dd MMM (EE)");
        if (holiday.getToDate() != null) {
            Date endDate = CalronoHelper.parseDate(holiday.getToDate(), "dd-MM-yyyy");
            if (startDate.compareTo(endDate) != 0)
                startDateFormatted += " - " + CalronoHelper.formatDate(endDate, "dd MMM (EE)");
        }

        return startDateFormatted;
    }

    private void setRowsHidden(boolean flag) {
        if (flag) {
            row1.setVisibility(View.GONE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
        } else {
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.VISIBLE);
            row3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true as soon as any type entry reports itself optional; a null or empty type list
     * gives false.
     */
    private boolean isOptionalHoliday(HolidayObj holiday) {

        boolean isOptionalHoliday = false;
        if (holiday.getType() != null && !holiday.getType().isEmpty()) {
            for (final HolidayObj.Type type : holiday.getType()) {
                if (type.isOptionalHoliday()) {
                    isOptionalHoliday = true;
                    break;
                }
            }
        }

        return isOptionalHoliday;
    }

    private void bindRows() {
        // Binds at most three rows: five holidays bind rows one to three, two holidays bind rows
        // one and two.
        int rowCount = Math.min(3, this.holidays.size());
        for(int item=0;item<rowCount;item++) {
            bindRow(item, this.holidays.get(item));
        }
    }

    private void updateVisibility() {
        if (this.holidays.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            setRowsHidden(true);
        } else {
            // All rows are shown first, but bindRow for index 0 hides row2 and row3, and indexes 1
            // and 2 show them again. So one holiday leaves only row1 visible, and two leave row1
            // and row2. This depends on index 0 being bound before the others.
            setRowsHidden(false);
            noDataLayout.setVisibility(View.GONE);
            bindRows();
        }
    }

    private void bindRow(int rowIndex, HolidayObj holiday) {
        if (rowIndex == 0) {
            row1.setVisibility(View.VISIBLE);
            row2.setVisibility(View.GONE);
            row3.setVisibility(View.GONE);
            TextView txtDate = (TextView) row1.findViewById(R.id.txt_leave_date);
            TextView txtSubTitle = (TextView) row1.findViewById(R.id.txt_subtitle);
            TextView optionalHolidayText = (TextView) row1.findViewById(R.id.optionalTag);
            // The tag is set in both directions on every bind, so a row never keeps the tag of an
            // earlier holiday.
            if(isOptionalHoliday(holiday)) {
                optionalHolidayText.setVisibility(View.VISIBLE);
            } else {
                optionalHolidayText.setVisibility(View.GONE);
            }
            txtSubTitle.setText(holiday.getName());
            txtDate.setText(formatDateRange(holiday));
        }
        if (rowIndex == 1) {
            row2.setVisibility(View.VISIBLE);
            TextView txtDate = (SemiBoldTextView) row2.findViewById(R.id.txt_leave_date);
            TextView txtSubTitle = (CalronoTextView) row2.findViewById(R.id.txt_subtitle);
            TextView optionalHolidayText = (TextView) row2.findViewById(R.id.optionalTag);
            if(isOptionalHoliday(holiday)) {
                optionalHolidayText.setVisibility(View.VISIBLE);
            } else {
                optionalHolidayText.setVisibility(View.GONE);
            }
            txtSubTitle.setText(holiday.getName());
            txtDate.setText(formatDateRange(holiday));
        }

        if (rowIndex == 2) {
            row3.setVisibility(View.VISIBLE);
            TextView txtDate = (SemiBoldTextView) row3.findViewById(R.id.txt_leave_date);
            TextView txtSubTitle = (CalronoTextView) row3.findViewById(R.id.txt_subtitle);
            TextView optionalHolidayText = (TextView) row3.findViewById(R.id.optionalTag);
            if(isOptionalHoliday(holiday)) {
                optionalHolidayText.setVisibility(View.VISIBLE);
            } else {
                optionalHolidayText.setVisibility(View.GONE);
            }
            txtSubTitle.setText(holiday.getName());
            txtDate.setText(formatDateRange(holiday));
        }


    }

    @Override
    public void bindData(ArrayList<BaseData> models) {

        // An empty list returns early and leaves the previous rows on screen instead of showing
        // the no-data layout.
        if (models.size() == 0) {
            return;
        }
        // Only the first element's type is checked, but toArray into a HolidayObj array needs
        // every element to be a HolidayObj; the result is a fixed-size list backed by that array.
        if (models.get(0) instanceof HolidayObj) {
            HolidayObj[] l = new HolidayObj[models.size()];
            this.holidays = Arrays.asList(models.toArray(l));
            updateVisibility();
        }

    }


}
