/*
 * Reimbursement card with raw reports JSON; of its package-private fields, only app_id has a
 * public getter.
 */
package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

public class MyDayReimbursementModel extends MyDayBaseModel {
    public JSONArray reports;
    String app_code;
    String app_id;

    public String getApp_id() {
        return app_id;
    }

    int total_count;
}
