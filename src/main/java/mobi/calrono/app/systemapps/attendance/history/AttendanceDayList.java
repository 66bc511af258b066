package mobi.calrono.app.systemapps.attendance.history;

import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.systemapps.attendance.Attnd;

import org.json.JSONArray;

/**
 * The "at work" tab: the days worked (month view) or the team members at work (day view).
 */
public class AttendanceDayList extends AttndHistoryFragment {

    /**
     * isCurrent tells whether the shown month or day is the current one; onFinish is false for
     * the cached list shown while the server's answer is awaited.
     */
    public void updateList(JSONArray items, boolean isCurrent, boolean onFinish) {
        if (items == null) items = new JSONArray();
        adapter.updateData(items, viewType, Attnd.MonitorType.AT_WORK);
        showCount(this, activity.atWorkSubLabel, items);
        if (onFinish) stopRefreshing();
    }

    // Shows the count in the tab and the empty message when there is nothing to list
    static void showCount(AttndHistoryFragment fragment, TextView tabLabel, JSONArray items) {
        if (tabLabel != null) tabLabel.setText(String.valueOf(items.length()));
        if (fragment.emptyListLayout != null) {
            fragment.emptyListLayout.setVisibility(items.length() == 0 ? View.VISIBLE : View.GONE);
        }
    }
}
