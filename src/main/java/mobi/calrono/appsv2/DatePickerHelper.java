/*
 * Sends dates to the device's calendar app through CalendarContract intents: a view intent opens
 * the calendar at a given instant, and an insert intent starts a new event that has only a title.
 * Both go through start, which turns a missing calendar app into a toast.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.util.Calendar;

import mobi.calrono.app.R;

/**
 * Hands dates to the device's calendar app: shows a due date there, or opens a new reminder
 * event with a title for the user to date.
 */
public class DatePickerHelper {

    public static void openCalendar(Activity activity, Calendar calendar) {
        // The "time" path followed by epoch milliseconds is the calendar provider's URI for
        // showing that instant.
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        ContentUris.appendId(builder, calendar.getTimeInMillis());
        start(activity, new Intent(Intent.ACTION_VIEW).setData(builder.build()));
    }

    public static void showDatePicker(Activity activity, Calendar calendar) {
        // No picker is shown; the calendar simply opens at the given date.
        openCalendar(activity, calendar);
    }

    public static void pickReminderDate(Activity activity, String title) {
        // Only the title is filled in; the user sets the event's date in the calendar app.
        start(activity, new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A device with no app for the intent gets a toast rather than a crash.
            Toast.makeText(activity, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
        }
    }
}
