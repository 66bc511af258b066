/*
 * Handles a leave push in two steps. First, syncAction reads the id, action, version, reject
 * reason and account from the message JSON. Unless the action is "pending", it starts a
 * BackgroundSyncTask with those values in that order and broadcasts the id under
 * com.leave.LEAVE_ACTION. Then a LeaveNotification is built from the same bundle and sent.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import mobi.calrono.app.gcm.BackgroundSyncTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

public class LeaveActionHandler extends AbstractNotifier {
    public LeaveActionHandler(Context ctx) {
        super(ctx);
    }

    private void broadcastAction(String id) {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.idKey, id);
        intent.setAction("com.leave.LEAVE_ACTION");
        context.sendBroadcast(intent);
    }

    private void syncAction(JSONObject msg) {
        String id = msg.optString("_id");
        String action = msg.optString("action");
        String resourceVersion = msg.optString("version");
        String comment = msg.optString("reject_reason");
        String account = msg.optString("accountId");
        // Pending requests are neither synced nor broadcast, but handle still sends a notification
        // for them.
        if (!action.equals("pending")) {
            String[] params = {id, action, resourceVersion, comment, account};
            new BackgroundSyncTask().execute(params);
            broadcastAction(id);
        }
    }

    @Override
    public void handle(long id, Bundle bundle) {
        // The message is parsed here and parsed again inside LeaveNotification, and the sync step
        // runs first.
        syncAction(CalronoHelper.parseJson(bundle.getString("message")));
        new LeaveNotification(id, context, bundle).send();
    }
}
