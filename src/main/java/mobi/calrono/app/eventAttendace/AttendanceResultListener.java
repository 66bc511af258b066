/*
 * Callback that receives an attendance status string when a result is available.
 */
package mobi.calrono.app.eventAttendace;

public interface AttendanceResultListener {
    void onResult(String attendanceStatus);
}
