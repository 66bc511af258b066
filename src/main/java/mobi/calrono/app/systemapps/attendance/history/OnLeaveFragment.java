package mobi.calrono.app.systemapps.attendance.history;

import mobi.calrono.app.systemapps.attendance.Attnd;

import org.json.JSONArray;

/**
 * The "on leave" tab: days on leave, or team members on leave.
 */
public class OnLeaveFragment extends AttndHistoryFragment {

    public void updateList(JSONArray items) {
        if (items == null) items = new JSONArray();
        adapter.updateData(items, viewType, Attnd.MonitorType.ON_LEAVE);
        AttendanceDayList.showCount(this, activity.onLeaveSubLabel, items);
        stopRefreshing();
    }
}
