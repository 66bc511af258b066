package mobi.calrono.app.database;

import android.content.Context;

import org.json.JSONObject;

/**
 * Reads a stored report for the report form: from an offline app's table, or from the saved
 * reports.
 */
public class ReportDatabase {

    private final AppDatabase database;

    private ReportDatabase(AppDatabase database) {
        this.database = database;
    }

    public static ReportDatabase getInstance(Context context) {
        return new ReportDatabase(AppDatabase.getInstance(context));
    }

    public JSONObject getReport(boolean offlineApp, String appId, String accountId, String reportId, String temporaryReportId) {
        return database.getMetaJson(offlineApp, appId, accountId, reportId, temporaryReportId);
    }
}
