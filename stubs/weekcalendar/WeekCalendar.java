// Stand-in for the week calendar strip library (not served by any registry): one week of day cells, the chosen one marked.
package weekcalendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.joda.time.DateTime;

/**
 * Shows the seven days of the week that holds the selected date. Tapping a day reports it to the
 * date listener; a new week shown reports its first day to the week listener.
 */
public class WeekCalendar extends LinearLayout {

    public interface OnDateClickListener {
        void onDateClick(DateTime dateTime);
    }

    public interface OnWeekChangeListener {
        void onWeekChange(DateTime firstDayOfTheWeek, boolean forward);
    }

    private OnDateClickListener dateClickListener;
    private OnWeekChangeListener weekChangeListener;
    private DateTime weekStart;
    private DateTime selected;

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        dateClickListener = listener;
    }

    public void setOnWeekChangeListener(OnWeekChangeListener listener) {
        weekChangeListener = listener;
    }

    // Shows the week (Monday first) that holds date
    public void setStartDate(DateTime date) {
        DateTime start = date.withDayOfWeek(1).withTimeAtStartOfDay();
        boolean forward = weekStart == null || start.isAfter(weekStart);
        weekStart = start;
        draw();
        if (weekChangeListener != null) weekChangeListener.onWeekChange(weekStart, forward);
    }

    public void setSelectedDate(DateTime date) {
        selected = date;
        draw();
    }

    // Drops the listeners, so a closing screen is no longer called back
    public void release() {
        dateClickListener = null;
        weekChangeListener = null;
    }

    private void draw() {
        removeAllViews();
        if (weekStart == null) return;
        for (int i = 0; i < 7; i++) {
            final DateTime day = weekStart.plusDays(i);
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setText(day.dayOfWeek().getAsShortText() + "\n" + day.getDayOfMonth());
            boolean isSelected = selected != null && selected.toLocalDate().equals(day.toLocalDate());
            cell.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
            cell.setBackgroundColor(isSelected ? Color.rgb(25, 118, 210) : Color.TRANSPARENT);
            cell.setOnClickListener(v -> {
                if (dateClickListener != null) dateClickListener.onDateClick(day);
            });
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
