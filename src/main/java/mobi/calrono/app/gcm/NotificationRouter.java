package mobi.calrono.app.gcm;

import android.content.Context;

import org.json.JSONObject;

/**
 * The sync payload that pushes, the app list and new posts send to AppConstants.updateCacheUrl:
 * the cached versions of every account's resources and the device's network info.
 */
public class NotificationRouter {

    public static JSONObject buildSyncPayload(Context context) {
        return mobi.calrono.app.gcm.notification.TextNotifier.buildSyncPayload(context);
    }

    public static class TextNotifier {

        public static JSONObject buildSyncPayload(Context context) {
            return NotificationRouter.buildSyncPayload(context);
        }

        public static JSONObject retrieveCachedResourcesOfAllAccounts(Context context) {
            return NotificationRouter.buildSyncPayload(context);
        }
    }
}
