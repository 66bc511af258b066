/*
 * Push notification for task and report updates. The constructor parses the bundle's "message"
 * JSON and picks a TaskNotification or a ReportNotification delegate by the isTask flag, and the
 * delegate supplies the short text, expanded body and intent. The title joins the app name, "Task"
 * or "Report", and a fixed suffix.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CommonHelper;

import org.json.JSONObject;

public class TaskReportUpdateNotification extends PushNotification {

    private boolean isTask;
    private NotificationContent delegate;
    private JSONObject payload;

    public TaskReportUpdateNotification(long id, Context context, Bundle bundle, boolean isTask) {
        super(id, context, bundle);
        payload = CommonHelper.parseJson(bundle.getString("message"));

        this.isTask = isTask;

        if (isTask) {
            delegate = new TaskNotification(context, payload, true);
        } else {
            delegate = new ReportNotification(context, payload, true);
        }
    }

    @Override
    public SpannableStringBuilder buildBody() {
        return delegate.getBody();
    }

    @Override
    public Intent buildIntent() {
        return delegate.getIntent();
    }

    @Override
    protected SpannableStringBuilder buildText() {
        return delegate.buildMessage();
    }

    @Override
    public String buildTitle() {
        String type = (isTask) ? "Task" : "Report";
        // The pieces are joined with no space between the app name and the type word.
        return CalronoApplication.getInstance().getString(R.string.app_name) + type + " Updates!";
    }
}
