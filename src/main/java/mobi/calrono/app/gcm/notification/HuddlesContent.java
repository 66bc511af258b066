/*
 * Interprets a huddles push payload for projects and tasks. The body is the payload's "body" text.
 * getIntent routes by "module" and "action" to a task detail, project detail or projects landing
 * screen, and attaches the account details JSON. A "deleted" action yields no intent.
 */
package mobi.calrono.app.gcm.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.util.Log;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

import org.json.JSONObject;

/**
 * data for huddle notifications
 */

public class HuddlesContent extends NotificationContent {

    public HuddlesContent(Context ctx, JSONObject payload) {
        super(ctx, "huddles", payload, true);
        this.context = ctx;
        this.type = payload.optString("action");
        payload.optJSONObject("data");
        // data is the whole payload, not the nested "data" object, so the lookups below read
        // top-level keys unless they explicitly descend into "data".
        this.data = payload;
    }

    private SpannableStringBuilder buildBody() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // The text is the payload's "body" verbatim, or empty when the key is missing. Each call
        // returns a fresh builder.
        sb.append(data.optString("body"));
        return sb;

    }


    @Override
    public String getTitle() {
        return "Huddles";
    }

    @Override
    public SpannableStringBuilder getBody() {
        return buildBody();
    }

    @Override
    public Intent getIntent() {
        Log.i("HUDDNOT", data.toString());
        JSONObject accountDetailsDto = CalronoHelper.buildAccountJson(context, data.optString("accountId"));
        Intent intent = new Intent();
        intent.putExtra("notification", true);
        // Only "deleted" gets null. Every other action, including a missing one, gets a target
        // chosen below.
        if (!data.optString("action").equals("deleted")) {
            // Module "task" goes to task screens. Any other module, including a missing one, goes
            // to project screens.
            if (data.optString("module").equals("task")) {
                if (data.optString("action").equals("reminder")) {
                    // Task reminders open the landing screen on page 1, and project reminders
                    // below use page 0.
                    intent.putExtra("page", 1);
                    intent.setClass(context, ProjectsLandingActivity.class);
                } else {
                    intent.setClass(context, TaskDetailActivity.class);
                    // The task id comes from the nested "data" object's "docId". optJSONObject
                    // returns null when that object is absent, so this branch requires it.
                    intent.putExtra("tid", data.optJSONObject("data").optString("docId"));
                }
            } else {
                if (data.optString("action").equals("reminder")) {
                    intent.putExtra("page", 0);
                    intent.setClass(context, ProjectsLandingActivity.class);
                } else {
                    intent.setClass(context, ProjectsDetailActivity.class);
                    intent.putExtra("pid", data.optJSONObject("data").optString("docId"));
                }
            }
            // The account details are added only on the non-deleted path, after the target class
            // is set.
            intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
            return intent;
        }
        return null;
    }

    @Override
    public SpannableStringBuilder buildMessage() {
        return buildBody();
    }

}
