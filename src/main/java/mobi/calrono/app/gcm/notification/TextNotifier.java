/*
 * Handles plain-text pushes. Each push first builds a sync payload of account snapshots plus
 * network device info. Unless the message sets sync_data to false, it sends that payload to the
 * cache update endpoint through SyncRequestTask. A non-empty "text" then becomes a notification
 * whose title puts the app name into a string resource and whose tap opens ResumeActivity. An
 * empty text instead disables this notifier, so canHandle returns false afterwards.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.ResumeActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CommonHelper;
import mobi.calrono.app.sync.SyncManager;
import mobi.calrono.app.sync.SyncRequestTask;
import mobi.calrono.app.util.DeviceInfoUtil;

import org.json.JSONObject;

public class TextNotifier extends AbstractNotifier {
    public TextNotifier(Context context) {
        super(context);
    }

    public static JSONObject buildSyncPayload(Context context) {
        JSONObject data = CommonHelper.buildJson("accounts", new SyncManager(context).getAccountSnapshotsList());

        CommonHelper.putSafe(data, "deviceInfo", DeviceInfoUtil.collectNetworkInfo(context));
        return data;
    }

    @Override
    public void handle(long id, Bundle bundle) {
        // The payload is built on every push, even when the message then turns sync off.
        JSONObject data = buildSyncPayload(context);
        JSONObject message = CommonHelper.parseJson(bundle.getString("message"));
        final String text = message.optString("text");
        // sync_data defaults to true, so a message without the flag still triggers a sync.
        boolean shouldSyncData = message.optBoolean("sync_data", true);

        if (shouldSyncData) {
            // The payload goes both to the task constructor and, as its JSON string, to execute
            // along with the cache update URL.
            new SyncRequestTask(context, 1, data).execute(AppConstants.updateCacheUrl, data.toString());
        }

        if (! CommonHelper.isEmpty(text)) {
            new PushNotification(id, context, bundle) {

                @Override
                protected String buildTitle() {
                    String fmt = CalronoApplication.getInstance().getString(R.string.updates_notification);
                    String name = CalronoApplication.getInstance().getString(R.string.app_name);
                    return String.format(fmt, name);
                }

                @Override
                protected SpannableStringBuilder buildText() {
                    return new SpannableStringBuilder(text);
                }

                @Override
                protected SpannableStringBuilder buildBody() {
                    return new SpannableStringBuilder(text);
                }

                @Override
                protected Intent buildIntent() {
                    return new Intent(context, ResumeActivity.class);
                }
            }.send();
        } else {
            // Nothing in these classes sets the flag back to true, so this instance keeps
            // reporting that it cannot handle.
            enabled = false;
        }
    }
}
