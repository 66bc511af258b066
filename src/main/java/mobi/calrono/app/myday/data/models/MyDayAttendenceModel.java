/*
 * Attendance card with leave text, a stop time and raw session-breakup JSON.
 */
package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

public class MyDayAttendenceModel extends MyDayBaseModel {
    public String leaveText;
    public String attendanceStopTime;
    public JSONArray lastSessionBreakup;
}
