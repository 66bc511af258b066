/*
 * Leave card holding leaves as a raw JSONArray, plus a package-private app code and count.
 */
package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

public class MyDayLeaveModel extends MyDayBaseModel {
    public JSONArray leaves;
    String app_code;
    int total_count;
}
