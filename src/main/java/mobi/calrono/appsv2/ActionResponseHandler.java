/*
 * Handles the server reply to a workflow button action. It closes the shared progress dialog, then
 * does one of two things: if the server matched a rule, it runs that rule's locally configured
 * actions; if not, it hands the returned report to ReportLoadTask. ReportLoadTask reads the
 * activity and the switchToEdit choice back through this handler's fields.
 */
package mobi.calrono.appsv2;

import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

class ActionResponseHandler implements PostCallback{

    final WorkflowActivity workflowActivity;
    final PageConfig pageConfig;
    final WorkflowActionHandler actionHandler;
    final boolean switchToEdit;

    ActionResponseHandler(WorkflowActivity workflowActivity, PageConfig pageConfig, WorkflowActionHandler actionHandler, boolean switchToEdit){
        this.workflowActivity = workflowActivity;
        this.pageConfig = pageConfig;
        this.actionHandler = actionHandler;
        this.switchToEdit = switchToEdit;
    }

    @Override
    public void onResult(String response, int responseCode) {
        // The shared dialog is dismissed on every reply, including error replies, so it does not
        // stay open after a request ends.
        if (FeedViewUtils.currentDialog!= null){
            FeedViewUtils.currentDialog.dismiss();
        }
        if (responseCode == 200) {
            JSONObject resp = CalronoHelper.parseJson(response);

            // A 200 reply whose success flag is false or missing ends here with no message shown.
            if (resp.optBoolean("success")) {

                if (resp.optJSONObject("result").optBoolean("matchRule")) {
                    // A non-empty comboButtonId wins for the rule lookup. For example,
                    // comboButtonId "c2" with buttonId "b1" looks up the rules of "c2" but still
                    // passes "b1" to runActions below.
                    String buttonId = resp.optJSONObject("result").optString("comboButtonId").equals("") ? resp.optJSONObject("result").optString("buttonId") : resp.optJSONObject("result").optString("comboButtonId");

                    // Rules are searched among the buttons of the page's current stage, so
                    // currentStage must be set before the reply arrives.
                    JSONArray rules = pageConfig.getRulesById(pageConfig.currentStage.optJSONArray("buttons"), buttonId);

                    if (rules != null) {
                        actionHandler.setAction(pageConfig.findById(rules, resp.optJSONObject("result").optString("ruleId")));

                        if (actionHandler.getAction() != null) {
                            actionHandler.runActions(actionHandler.getAction(), resp.optJSONObject("result").optString("buttonId"));

                        } else {
                            Toast.makeText(workflowActivity.getApplicationContext(), R.string.no_action_found, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(workflowActivity.getApplicationContext(), R.string.action_not_found, Toast.LENGTH_SHORT).show();
                    }
                } else {

                    // A one-element array lets the background task record whether the report was
                    // already stored, so that its UI-thread step can read that back.
                    final boolean[] saved = new boolean[1];

                    new ReportLoadTask(this,resp,saved).execute();

                }

            }
            // otherwise, status code is not 200 i.e. not OK
        } else {
            Toast.makeText(workflowActivity.getApplicationContext(), workflowActivity.getResources().getString(R.string.network_err), Toast.LENGTH_LONG).show();
        }

    }
}
