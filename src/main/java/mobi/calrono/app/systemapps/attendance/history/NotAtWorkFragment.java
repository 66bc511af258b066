package mobi.calrono.app.systemapps.attendance.history;

import mobi.calrono.app.systemapps.attendance.Attnd;

import org.json.JSONArray;

/**
 * The "not at work" tab: working days without attendance, or team members who have not started.
 */
public class NotAtWorkFragment extends AttndHistoryFragment {

    public void updateList(JSONArray items) {
        if (items == null) items = new JSONArray();
        adapter.updateData(items, viewType, Attnd.MonitorType.NOT_AT_WORK);
        AttendanceDayList.showCount(this, activity.notAtWorkSubLabel, items);
        stopRefreshing();
    }
}
