/*
 * Task variant that reuses every ReportNotification behaviour unchanged, including the "task" type
 * and the report wording.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;

import org.json.JSONObject;

public class TaskNotification extends ReportNotification {

    public TaskNotification(Context context, JSONObject data, boolean isResumable) {
        super(context, data, isResumable);
    }
}
