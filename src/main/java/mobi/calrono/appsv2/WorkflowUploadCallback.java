package mobi.calrono.appsv2;

import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Answer to submitAllPages, which sends every page of the record for the server to match a
 * serverCondition rule. Closes the cancel dialog; the matched rule, if any, goes back to the
 * listener together with the button pressed.
 */
public class WorkflowUploadCallback implements PostCallback {
    private final WorkflowActivity activity;
    private final PageConfig pageConfig;
    private final SubmitListener listener;

    public WorkflowUploadCallback(WorkflowActivity activity, PageConfig pageConfig, SubmitListener listener, boolean openEdit) {
        this.activity = activity;
        this.pageConfig = pageConfig;
        this.listener = listener;
    }

    @Override
    public void onResult(String result, int statusCode) {
        if (FeedViewUtils.currentDialog != null && !activity.isFinishing()) {
            FeedViewUtils.currentDialog.dismiss();
        }
        JSONObject response = CalronoHelper.parseJson(result);
        JSONObject rule = statusCode == 200 && response != null && response.optBoolean("success") && response.optJSONObject("result") != null
                ? response.optJSONObject("result").optJSONObject("rule") : null;
        if (rule == null) {
            Toast.makeText(activity.getApplicationContext(), R.string.couldnt_match_a_rule, Toast.LENGTH_LONG).show();
            return;
        }
        CalronoHelper.putSafe(activity.getCurrentNode(), "stageId", pageConfig.getStageId());
        listener.setAction(rule);
        listener.runActions(rule, rule.optString("button_id"));
    }
}
