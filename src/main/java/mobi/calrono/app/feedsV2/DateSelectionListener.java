/*
 * Applies a date-time picked in the picker to the event being edited in NewEventActivity, reaching
 * the activity through the DateTimeClickListener that opened the picker. For the start side it
 * accepts only moments after now. It then updates the "from" labels and the event's start string,
 * and moves the end forward when the end no longer follows the new start. For the end side it
 * accepts only moments after the event's current start. A pick that fails its check is dropped
 * without a message, and the labels and event stay unchanged.
 */
package mobi.calrono.app.feedsV2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.DateSelectionCallback;
import mobi.calrono.app.util.DateUtils2;

class DateSelectionListener implements DateSelectionCallback {

    /**
     * The listener that opened the picker: its isStart flag picks which side is being set, and its
     * activity gives access to the labels and the event.
     */
    final DateTimeClickListener dateTimeClickListener;

    DateSelectionListener(DateTimeClickListener dateTimeClickListener) {
        this.dateTimeClickListener = dateTimeClickListener;
    }

    @Override
    public void onDateSelected(Date selectedDate) {
        if (dateTimeClickListener.isStart) {
            // isStartBefore(now, selected) is true only when the selected moment lies strictly
            // after the current one, so a start in the past is ignored.
            if (dateTimeClickListener.activity.isStartBefore(DateUtils2.formatDefault(new Date()), DateUtils2.formatDefault(selectedDate))) {
                dateTimeClickListener.activity.fromDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(selectedDate));
                dateTimeClickListener.activity.fromTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(selectedDate));
                // The start is kept as the formatted string, while the end (below) is stored as
                // the value parseDateToMillis returns, so the two sides use different
                // representations.
                dateTimeClickListener.activity.event.setStart_date(DateUtils2.formatDefault(selectedDate));

                // push the end 30 minutes past the new start when it no longer follows it
                if (!dateTimeClickListener.activity.isStartBefore(DateUtils2.formatDefault(selectedDate), FeedViewUtils.formatDate(dateTimeClickListener.activity.event.getEnd_date()))) {
                    // Example: with the end at 09:45, picking 10:00 as the start fails the check
                    // above and the end becomes 10:30 on the same day.
                    Date newEndDate = new Date(selectedDate.getTime() + TimeUnit.MINUTES.toMillis(30));

                    dateTimeClickListener.activity.toDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(newEndDate));
                    dateTimeClickListener.activity.toTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(newEndDate));
                    dateTimeClickListener.activity.event.setEnd_date(FeedViewUtils.parseDateToMillis(DateUtils2.formatDefault(newEndDate)));
                }
            }
        } else {
            // The end must be strictly after the stored start; picking the same moment as the
            // start is rejected because isStartBefore uses Date.after.
            if (dateTimeClickListener.activity.isStartBefore(dateTimeClickListener.activity.event.getStart_date(), DateUtils2.formatDefault(selectedDate))) {
                dateTimeClickListener.activity.toDateText.setText(new SimpleDateFormat("dd MMM", Locale.US).format(selectedDate));
                dateTimeClickListener.activity.toTimeText.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(selectedDate));
                dateTimeClickListener.activity.event.setEnd_date(FeedViewUtils.parseDateToMillis(DateUtils2.formatDefault(selectedDate)));
            }
        }
    }
}
