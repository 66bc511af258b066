/*
 * Opens a combined date and time picker for either the start or the end of the event in
 * NewEventActivity and hands the choice to a DateSelectionListener. Before opening, it preselects
 * the stored value and sets a lower bound. createDateListener creates one instance per referenced
 * view of each date group.
 */
package mobi.calrono.app.feedsV2;

import android.view.View;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.DatePickerHelper;
import mobi.calrono.app.util.DateUtils2;

class DateTimeClickListener implements View.OnClickListener {

    final NewEventActivity activity;
    /**
     * true for the start picker, false for the end picker; DateSelectionListener reads it to
     * decide which fields to write.
     */
    final boolean isStart;

    DateTimeClickListener(NewEventActivity activity, boolean isStart) {
        this.activity = activity;
        this.isStart = isStart;
    }

    @Override
    public void onClick(View view) {
        DatePickerHelper dateTimeHelper = new DatePickerHelper();
        // Defaults to the current moment when the side being edited has no stored value yet.
        Calendar initialMoment = Calendar.getInstance();

        if (isStart && activity.event.getStart_date() != null) {
            initialMoment.setTime(DateUtils2.parseDate(activity.event.getStart_date(), "dd-MM-yyyy HH:mm:ss"));
            // The start picker's lower bound is now, whatever the stored start is.
            dateTimeHelper.setMinDateMillis(new Date().getTime());
        } else if (!isStart && activity.event.getEnd_date() != null) {
            // The end is held as the value parseDateToMillis returned, so it is converted back to
            // the dd-MM-yyyy HH:mm:ss string before parsing.
            initialMoment.setTime(DateUtils2.parseDate(FeedViewUtils.formatDate(activity.event.getEnd_date()), "dd-MM-yyyy HH:mm:ss"));
            if (activity.event.getStart_date() != null) {
                // The end picker cannot go earlier than the stored start; without a start no lower
                // bound is set.
                dateTimeHelper.setMinDateMillis(FeedViewUtils.parseDateToMillis(activity.event.getStart_date()));
            }
        }

        dateTimeHelper.showDateTimePicker(activity, initialMoment, new DateSelectionListener(this));
    }
}
