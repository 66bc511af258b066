/*
 * Checks DateFormatter's relative labels at the minute, calendar-day and absolute scales, and the
 * empty string for a null date, under a plain Application.
 */
package mobi.calrono.app.dates;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import java.util.Calendar;
import java.util.Date;

import mobi.calrono.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The relative times that feeds, messages and leaves show under each item. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateFormatterTest {

    @Test
    public void relativeTimeCountsMinutesHoursAndCalendarDays() {
        // Confirms that app resources resolve under the plain Application configuration.
        assertEquals("Calrono", ApplicationProvider.getApplicationContext().getString(R.string.app_name));
        long now = System.currentTimeMillis();
        assertEquals("Just now", DateFormatter.formatOrEmpty(new Date(now)));
        // 5 * 60000 ms is five minutes, which should format as "5m ago".
        assertEquals("5m ago", DateFormatter.formatRelative(new Date(now - 5 * 60000), true));
        Calendar yesterday = Calendar.getInstance();
        // Steps back one calendar day rather than subtracting 24 hours of milliseconds.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("Yesterday", DateFormatter.formatRelative(yesterday.getTime(), true));
        assertEquals("", DateFormatter.formatOrEmpty(null));
        // The twelve o'clock hour reads 12, not 00.
        Calendar noon = Calendar.getInstance();
        // With the relative flag false, 12:30 on 5 March 2020 prints as an absolute date on a
        // 12-hour clock.
        noon.set(2020, Calendar.MARCH, 5, 12, 30, 0);
        assertEquals("5 Mar, 2020 at 12:30pm", DateFormatter.formatRelative(noon.getTime(), false));
    }
}
