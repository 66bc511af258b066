/*
 * Turns a dashboard push payload into notification text and a tap intent. The constructor records
 * the widget count from the raw JSON and uses the action as the notification type. buildMessage,
 * which getBody also calls, starts the text with who acted and then adds a phrase about widgets or
 * a deleted dashboard, depending on the action. getIntent opens the landing activity and adds the
 * dashboard payload only when widgets were not removed. The context and data fields it reads are
 * inherited from NotificationContent.
 */
package mobi.calrono.app.misdashboard.notification;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.gcm.notification.NotificationContent;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardMessage extends NotificationContent {

    private final ArrayList<String> knownActions = new ArrayList<>();
    /**
     * Read from the top-level payload rather than from data; optInt yields 0 when widget_count is
     * absent.
     */
    private int widgetCount = 0;
    private JSONObject currentUser;
    private JSONObject actor;

    public DashboardMessage(Context context, JSONObject jsonObject, boolean allowIntent) {
        super(context, "dashboard", jsonObject, allowIntent);
        knownActions.add("widgets_added");
        widgetCount = jsonObject.optInt("widget_count");
        type = data.optString("action");
    }

    /**
     * Appends a space and one sentence for the three widget actions; any other action appends only
     * the space. With one widget the singular string names it. Otherwise the plural string names
     * the first widget and passes the remaining count, so widget_count 4 gives the first name plus
     * 3.
     */
    private SpannableStringBuilder appendWidgetText(String action, SpannableStringBuilder text) {
        JSONArray widgetNames = data.optJSONArray("widget_names");
        text.append(" ");
        switch (action){
            case "widgets_added":
                if(widgetCount == 1){
                    text.append(context.getString(R.string.widget_added, widgetNames.optString(0), data.optString("dashboard_name")));
                }else {
                    text.append(context.getString(R.string.widgets_added, widgetNames.optString(0), (widgetCount - 1), data.optString("dashboard_name")));
                }
                break;
            case "widgets_updated":
                if(widgetCount == 1){
                    text.append(context.getString(R.string.widget_updated, widgetNames.optString(0), data.optString("dashboard_name")));
                }else {
                    text.append(context.getString(R.string.widgets_updated, widgetNames.optString(0), (widgetCount - 1), data.optString("dashboard_name")));
                }
                break;
            case "widgets_removed":
                if(widgetCount == 1){
                    text.append(context.getString(R.string.widget_removed, widgetNames.optString(0), data.optString("dashboard_name")));
                }else {
                    text.append(context.getString(R.string.widgets_removed, widgetNames.optString(0), (widgetCount - 1), data.optString("dashboard_name")));
                }
                break;

        }
        return text;
    }

    /**
     * Rebuilds the text on every call, so the cached user and the actor are read again each time.
     */
    @Override
    public SpannableStringBuilder getBody() {
        return buildMessage();
    }

    @Override
    public Intent getIntent() {
        // Built even for widgets_removed, where it is then left out of the intent.
        JSONObject accountDetailsDto = CalronoHelper.buildAccountJson(context, data.optString("accountId"));
        Intent intent = new Intent(context, CalronoLandingFragmentActivity.class);
        // For widgets_removed the intent carries no extras or flags and only names the landing
        // activity.
        if(!data.optString("action").equals("widgets_removed")) {
            intent.putExtra("accountDetailsDto", accountDetailsDto.toString());
            // NEW_TASK lets the activity start from a context that is not an activity; CLEAR_TOP
            // removes activities above an existing landing instance instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", "dashboard");
            intent.putExtra("notification_data", data.toString());
            intent.putExtra("calronoLandingPage", true);
        }
        return intent;    }

    @Override
    public SpannableStringBuilder buildMessage() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The signed-in user's details are cached per account under userDetails_ followed by the
        // account id.
        currentUser = CacheStore.getJsonObject(context, "userDetails_" + data.optString("accountId"));
        actor = data.optJSONObject("by");
        String subject = "";
        // When the actor's _id matches the cached userid, the you_have string is used instead of
        // the actor's name followed by the has string.
        if(actor.optString("_id").equals(currentUser.optString("userid"))){
            subject = context.getString(R.string.you_have);
        } else {
            subject = actor.optString("name") + " " + context.getString(R.string.has);
        }
        text.append(subject);
        // The deleted action names the first entry of dashboard_names; every other action goes
        // through appendWidgetText, which appends no sentence for actions it does not list.
        if(!data.optString("action").equals("deleted")) {
            text = appendWidgetText(data.optString("action"), text);
        } else {
            JSONArray dashboardNames = data.optJSONArray("dashboard_names");
            text.append(" ");
            text.append(context.getString(R.string.dashboard_deleted, dashboardNames.optString(0)));
        }

        return text;
    }

    @Override
    public String getTitle() {
        return "dashboard";
    }
}
