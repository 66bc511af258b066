/*
 * Workflow card with raw result JSON and a pending count.
 */
package mobi.calrono.app.myday.data.models;

import org.json.JSONArray;

public class MydayWorkflowModel extends MyDayBaseModel {
    public JSONArray result;
    public int pendingCount;
}
