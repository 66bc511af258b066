/*
 * Handles a workflow button press on a record stage. handleButtonRules picks the first rule that
 * is either flagged for the server or whose conditions pass, then stores it as the current rule.
 * runActions then routes the rule's actions: it may download a preview document, open the workflow
 * actions screen for input, resolve a due date and submit directly, save a draft, jump to a linked
 * page, open the invoice screen, or ask for an attendance check-in. The state shared across
 * methods is the current rule, its actions array, the button id and a temporary location id.
 * Helpers that read actions, such as findAttendanceAction, need runActions to have set it first.
 * The activity's current node, nodesById and page lists are changed as side effects.
 */
package mobi.calrono.appsv2;

import static mobi.calrono.app.helpers.CalronoHelper.buildPageFieldMap;
import static mobi.calrono.app.helpers.CalronoHelper.parseJson;
import static mobi.calrono.app.helpers.CalronoHelper.putSafe;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.converters.ResolvedFieldMerger;
import mobi.calrono.app.multipart.FormPartsWriter;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.attendance.LocationData;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.validation.ActionValidator;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself to submitAllPages as the SubmitListener when a rule is decided on the server.
 */
public class WorkflowActionHandler implements SubmitListener {

    /**
     * The rule matched by handleButtonRules or given to setAction. Its "_id" and "button_id"
     * identify the rule in payloads. It is separate from the individual action objects that
     * several methods take as the parameter named Action.
     */
    private JSONObject action;
    private RecordDetailFragment host;
    /**
     * The matched rule's "actions" array, set by runActions. Most type checks here read only
     * element 0 as the action that decides the flow.
     */
    public JSONArray actions;
    /**
     * Id of the pressed button. addCommonFields stamps it into each stage action.
     */
    private String buttonId;
    AppFormActivity activity;
    private PageConfig stage;
    /**
     * Random id created when the button requests location capture. The asynchronous location
     * update and the form submission both carry it, so the two can be matched. It is reset to null
     * on every button press.
     */
    private String tempLocationId = null;
    /**
     * Held in a field so the click listeners built before the dialog exists can still dismiss it.
     */
    AlertDialog dialog;

    public WorkflowActionHandler(RecordDetailFragment host, AppFormActivity activity,
                                 PageConfig stage) {
        this.activity = activity;
        this.stage = stage;
        this.host = host;
    }

    /**
     * Shows a progress dialog and posts this action's report payload to the preview endpoint as a
     * "bulkData" multipart form part. On success, if result.data is present, it downloads the file
     * from result.data.filepath, names it file_name + "." + type, and opens it. Every callback
     * path closes the dialog; only an exception while reading the response also shows a toast.
     */
    private void downloadFile(JSONObject Action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.level_met_dialog, null);
        // The shared dialog layout's cancel button is hidden, so the dialog offers no cancel
        // action while the request runs.
        dialogLayout.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        builder.setView(dialogLayout);
        final AlertDialog downloadAlertDialog = builder.create();
        final TextView messageView = (TextView) dialogLayout.findViewById(R.id.message);

        downloadAlertDialog.show();

        JSONObject previewDocument = buildActionPayload(Action);

        MultipartBody.Builder requestFile = new MultipartBody.Builder();
        requestFile.setType(MultipartBody.FORM);

        requestFile.addFormDataPart("bulkData", previewDocument.toString());


        MultipartBody requestBody = requestFile.build();



        RetrofitFactory.createRetrofit(activity.getApplicationContext())
                .create(ApiService.class)
                .previewAction(requestBody)
                .enqueue(new Callback<ResponseBody>() {


                    @Override
                    public void onSuccess(ResponseBody response) {

                        JSONObject myResponse = null;
                        try {
                            // A failure to read or parse the body lands in the catch below, which
                            // closes the dialog and shows "Unable to download file".
                            myResponse = CalronoHelper.parseJson(response.string());
                            // A response with success false, or one without result.data, only
                            // closes the dialog and shows no message.
                            if (myResponse.optBoolean("success")) {

                                if (myResponse.optJSONObject("result") != null && myResponse.optJSONObject("result").optJSONObject("data") != null) {
                                    if (messageView != null) {
                                        messageView.setText("Downloading file");
                                    }
                                    // The second task argument is the file name. For example,
                                    // file_name "report" with type "pdf" becomes "report.pdf".
                                    new ImageDownloadTask(activity.getApplicationContext(), new FeedCallback() {
                                        @Override
                                        public void notifyResult(boolean success, String message) {
                                            downloadAlertDialog.cancel();

                                            // The download callback's message is used as the local
                                            // path of the file to open.
                                            AppFormActivity.openFileFromPath(activity, message);
                                        }

                                        @Override
                                        public void notifyIndex(int position) {

                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myResponse.optJSONObject("result").optJSONObject("data").optString("filepath"),
                                    myResponse.optJSONObject("result").optJSONObject("data").optString("file_name") + "." + myResponse
                                                    .optJSONObject("result").optJSONObject("data").optString("type"));


                                } else {
                                    downloadAlertDialog.cancel();
                                }
                            } else {
                                downloadAlertDialog.cancel();
                            }

                        } catch (Exception e) {
                            myResponse = new JSONObject();
                            downloadAlertDialog.cancel();
                            Toast.makeText(activity.getApplicationContext(), "Unable to download file", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onNetworkError(IOException e) {
                        downloadAlertDialog.cancel();
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        downloadAlertDialog.cancel();

                    }

                    @Override
                    public void onError(String error) {
                        downloadAlertDialog.cancel();

                    }
                });
    }

    /**
     * Writes the node list as stageActions and the first action's stage_id onto the current node.
     * If that action's type is "close", it clears saved reports and marks the node closed. It then
     * submits the form with the temporary location id and the current stage id.
     */
    private void submitStage() {
        putSafe(activity.getCurrentNode(), "stageActions", activity.getNodeList());
        putSafe(activity.getCurrentNode(), "stageId",actions.optJSONObject(0).optString("stage_id"));
        if (actions.optJSONObject(0).optString("type").equals("close")) {
            activity.clearSavedReports();
            putSafe(activity.getCurrentNode(),"status","close");
        }
        activity.submitForm(tempLocationId,stage.getStageId(),actions,false);
    }

    /**
     * Called only for document-type actions. It resolves the field named by conf.cart against the
     * current node. When that field is a JSON object, ActionValidator decides. Otherwise the
     * result is true, so a missing cart configuration or a non-object value never blocks the
     * action.
     */
    private boolean validateCart() {

        JSONObject ataAction = actions.optJSONObject(0);

        JSONObject cart = null;
        if (ataAction.optJSONObject("conf") != null && ataAction.optJSONObject("conf").optJSONObject("cart") != null) {
            cart = ataAction.optJSONObject("conf").optJSONObject("cart");

            WorkflowFieldResolver fieldResolver = new WorkflowFieldResolver("field_ata");
            Object field = fieldResolver.getFieldValue(cart,activity.getCurrentNode());
            if (field != null && field instanceof JSONObject) {

                ActionValidator validator = new ActionValidator(activity.getApplicationContext());
                return validator.check(cart, (JSONObject) field,ataAction);
            }
        }

        return true;
    }

    /**
     * Clears the previous temporary location id. Only when the button has captureLocation set does
     * it create a new id and start location updates. On each location fix, a background task
     * reverse-geocodes the position and then posts the ids with lat, lon, address components and
     * the formatted address to update-button-location. The form submission does not wait for this
     * post.
     */
    private void captureLocation(JSONObject Action) {
        tempLocationId = null;
        if (Action.optBoolean("captureLocation")) {

            tempLocationId = UUID.randomUUID().toString();
            // Copied into final locals because the location callbacks run later, outside this
            // call.
            final String appId = activity.getAppId();
            final String accountId = activity.accountId;
            final String userId = activity.userId;
            final String locationId = tempLocationId;
            new LocationHelper(activity, new AttendanceLocationCallback() {
                @Override
                public void onLocationChanged(final Location location) {

                    final JSONObject data = new JSONObject();
                    final JSONObject request = new JSONObject();
                    final JSONObject locationJson = new JSONObject();


                    putSafe(data, "accountId", accountId);
                    putSafe(data, "userId", userId);
                    putSafe(data, "appId", appId);
                    putSafe(data, "temp_location_id", locationId);
                    putSafe(request, "url", AppConstants.baseUrl + "calrono/update-button-location/");

                    putSafe(request, "data", data);
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... voids) {

                            // Geocoding runs in doInBackground because it may block. If it returns
                            // null, the location object is sent empty.
                            final JSONObject address = CalronoHelper.getAddress(new Geocoder(activity, Locale.getDefault()), location.getLatitude(), location.getLongitude());
                            if (address != null) {
                                putSafe(locationJson, "lat", location.getLatitude());
                                putSafe(locationJson, "lon", location.getLongitude());
                                putSafe(locationJson, "lon", location.getLongitude());
                                putSafe(locationJson, "components", address);
                                // The formatted address is moved out of the components object, so
                                // components keeps only the remaining parts.
                                putSafe(locationJson, "address", address.optString("address"));
                                address.remove("address");
                            }
                            putSafe(data, "location", locationJson);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            // The post is sent only after doInBackground, so data already holds
                            // the location. Its response is ignored.
                            TaskExecutor.executeJson(new HttpRequestTask(activity, new PostCallback() {
                                @Override
                                public void onResult(String response, int updated) {

                                }

                            }, 2), request, true);


                        }
                    }.execute();
                }

                @Override
                public void onAttendanceChanged(LocationData locationData) {

                }
            }, "WorkflowActionHandler").startLocationUpdates();
        }
    }

    /**
     * Stores a payload for every action into activity.nodesById, keyed by the action's "_id", and
     * returns only the actions that need user input. For example, actions [manual A, automatic B]
     * store payloads for both A and B but return [A].
     */
    private JSONArray collectActions(String buttonId) {
        JSONArray newActions = new JSONArray();


        for (int i = 0; i < actions.length(); i++) {

            JSONObject Action = actions.optJSONObject(i);
            if (needsInteraction(actions.optJSONObject(i))) {
                newActions.put(actions.optJSONObject(i));
            }

            // Payloads are built even for actions that need no input, so the later submission
            // includes every action of the rule.
            activity.nodesById.put(Action.optString("_id"), activity.buildActionPayload(Action, buttonId,null));


        }

        return newActions;
    }

    /**
     * Wraps the full report transaction from buildReportJson with the app id and an action block.
     * That block names the current rule, its button and the given action.
     */
    private JSONObject buildActionPayload(JSONObject Action) {
        JSONObject ruleActionJson = new JSONObject();
        JSONObject previewDocument = buildReportJson();

        putSafe(ruleActionJson, "ruleId", action.optString("_id"));
        putSafe(ruleActionJson, "buttonId", action.optString("button_id"));
        putSafe(ruleActionJson, "actionId", Action.optString("_id"));
        putSafe(previewDocument, "appId", activity.getAppId());
        putSafe(previewDocument, "action", ruleActionJson);

        return previewDocument;
    }

    /**
     * Resets nodesById and collects the actions that need input. If any exist, it opens the
     * workflow actions screen with them and with the attendance check-in action, if present. If
     * none need input, it submits the stage right away, using the same steps as submitStage.
     */
    private void dispatchActions(String buttonId) {

        // A fresh map, so payloads from an earlier button press do not mix into this submission.
        activity.nodesById = new LinkedHashMap<>();
        final JSONArray newActions = collectActions(buttonId);
        final JSONObject attndCheckinAction = findAttendanceAction();

        if (newActions.length() > 0) {
            final Bundle bundle = new Bundle();

            if (tempLocationId != null) {
                bundle.putString("temp_location_id", tempLocationId);
            }
            bundle.putString("buttonId", buttonId);
            bundle.putString("actions", newActions.toString());
            bundle.putString("all_actions", actions.toString());
            if (attndCheckinAction != null) {
                bundle.putString("attndCheckinAction",attndCheckinAction.toString());
            }
            activity.openWorkflowActions(host, bundle);
        }
        else {
            putSafe(activity.getCurrentNode(), "stageActions", activity.getNodeList());
            putSafe(activity.getCurrentNode(), "stageId",actions.optJSONObject(0).optString("stage_id"));
            if (actions.optJSONObject(0).optString("type").equals("close")) {
                activity.clearSavedReports();
                putSafe(activity.getCurrentNode(),"status","close");
            }
            activity.submitForm(tempLocationId,stage.getStageId(),actions,false);
        }

    }

    /**
     * Fills a bundle for the workflow actions screen with the button id, the actions needing
     * input, the full action list, any attendance check-in action, and the temporary location id
     * when one is set.
     */
    private void startActions(JSONArray newActions, String buttonId) {
        final JSONObject attndCheckinAction = findAttendanceAction();
        final Bundle bundle = new Bundle();

        if (tempLocationId != null) {
            bundle.putString("temp_location_id", tempLocationId);
        }
        bundle.putString("buttonId", buttonId);
        bundle.putString("actions", newActions.toString());
        bundle.putString("all_actions", actions.toString());
        if (attndCheckinAction != null) {
            bundle.putString("attndCheckinAction", attndCheckinAction.toString());
        }
        activity.openWorkflowActions(host, bundle);
    }

    private boolean hasPreviewDocument(JSONObject Rule) {
        // The local actions shadows the field, so this check reads the rule passed in, even before
        // runActions assigns the field.
        JSONArray actions = Rule.optJSONArray("actions");
        if (actions != null) { for (int i = 0; i < actions.length(); i++) {
            if (actions.optJSONObject(i).optString("type").equals("generateDocument")
                    && actions.optJSONObject(i).optBoolean("preview")) {
                return true;
            }
        }
        }
        return false;
    }



    /**
     * True for an action whose only reason for input is an enabled due date. That due date must be
     * of type "field" with its default value disabled. The action must also not be manual, must
     * have no enabled comment, and must have no tags. runActions resolves such an action from form
     * data without opening the actions screen.
     */
    private boolean isPlainFieldRule(JSONObject rule) {
        return rule.optJSONObject(AppConstants.dueDateAlternateKey) != null && rule.optJSONObject(AppConstants.dueDateAlternateKey).optBoolean("enabled") && rule
                .optJSONObject(AppConstants.dueDateAlternateKey).optString(AppConstants.dueDateTypeKey).equals("field") &&
                rule.optJSONObject(AppConstants.dueDateAlternateKey).optBoolean("defaultValueDisabled") &&
                !rule.optString("mode").equals("manual") && (rule.optJSONObject("comment") == null ||  !rule.optJSONObject("comment").optBoolean("enabled"))
                && (rule.optJSONArray("tags") == null || rule.optJSONArray("tags").length() == 0);
    }

    /**
     * Reads the newest pending action report for the account from the local database. Returns true
     * only when that report's action is "login".
     */
    private boolean needsLogin() {
        final JSONObject jsonObject = AppDatabase.getInstance(activity.getApplicationContext()).getLatestPendingActionReport(activity.getAccountId());
        return jsonObject != null && jsonObject.optString("action").equals("login");
    }

    /**
     * An action needs the actions screen if any of these holds: it is manual, it has an enabled
     * comment, it has more than one tag, or its due-date block is enabled. A single tag alone does
     * not make an action interactive.
     */
    private boolean needsInteraction(JSONObject Action) {
        return Action.optString("mode").equals("manual") || (Action.optJSONObject("comment") != null && Action.optJSONObject("comment").optBoolean("enabled")) || (Action.optJSONArray("tags") != null &&
                Action.optJSONArray("tags").length() > 1) || (Action.optJSONObject(AppConstants.dueDateAlternateKey) != null && Action.optJSONObject(AppConstants.dueDateAlternateKey).optBoolean("enabled"));
    }

    /**
     * True when the first action's type is one of seven order, quote, purchase-order and inventory
     * types. runActions then checks the cart before going on.
     */
    private boolean isDocumentAction(JSONArray actions) {
        return actions.optJSONObject(0).optString("type").equals("generatePo") || actions.optJSONObject(0).optString("type").equals("addToInventory") ||
                actions.optJSONObject(0).optString("type").equals("executePo") || actions.optJSONObject(0).optString("type").equals("generateQuote") || actions.optJSONObject(0).optString("type").equals("generateOrderForm") || actions.optJSONObject(0).optString("type").equals("consumeFromInventory") ||  actions.optJSONObject(0).optString("type").equals("executeOrderForm");
    }

    /**
     * Like isDocumentAction, this check and the next two look only at the first action's type.
     */
    private boolean isLinkAppAction(JSONArray actions) {
        return actions.optJSONObject(0).optString("type").equals("linkApp");
    }



    private boolean isNextAction(JSONArray actions) {
        return actions.optJSONObject(0).optString("type").equals("next");
    }



    private boolean isSaveAction(JSONArray actions) {
        return actions.optJSONObject(0).optString("type").equals("save");
    }



    /**
     * Opens the attendance screen for this account, marked with "workflow" as its source.
     */
    private void startAttendance() {
        final Intent intent = new Intent(activity, AttendanceMainActivity.class);
        intent.putExtra("accountId", activity.getAccountId());
        intent.putExtra("attndSource", "workflow");
        activity.startActivity(intent);
    }

    /**
     * Opens the invoice screen with the report transaction, the action, and the rule, button,
     * account, user and app ids. Two values are placed in ObjectStash under fresh random keys, and
     * only the keys travel as extras: the latest entry of each page list, and a deep copy of the
     * report.
     */
    private void startInvoice(JSONObject Action) {

        final JSONArray transactions = new JSONArray();
        Map<String, List> lists = activity.getPageLists();
        for (Map.Entry<String, List> entry : lists.entrySet()) {
            List<JSONObject> list = entry.getValue();
            // Each page list must be non-empty; its last entry is taken as that page's current
            // data.
            transactions.put(list.get(list.size() - 1));
        }

        final Intent intent = new Intent(activity, InvoiceActivity.class);
        intent.putExtra("nodes",buildReportJson().toString());
        intent.putExtra("action",Action.toString());
        intent.putExtra("accountId",activity.getAccountId());
        intent.putExtra("userId",activity.getUserId());
        intent.putExtra("ruleId",action.optString("_id"));
        intent.putExtra("actionId",Action.optString("_id"));
        intent.putExtra("button_id",action.optString("button_id"));
        intent.putExtra("appId",activity.getAppId());


        UUID localUUID = UUID.randomUUID();
        intent.putExtra("local", localUUID.toString());
        ObjectStash.put(localUUID.toString(), transactions);

        UUID workingCopyUUID = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", workingCopyUUID.toString());
        ObjectStash.put(workingCopyUUID.toString(), CalronoHelper.parseJson(activity.getReport().toString()));

        // Request code 9 returns the invoice screen's result to the host fragment.
        host.startActivityForResult(intent, 9);
    }

    /**
     * Stamps the given stage action with the button id, rule id, user, current time and current
     * stage id. It records the stage on the current node and appends the action to the node's
     * stageActions. A null action is ignored.
     */
    public void addCommonFields(final JSONObject Action) {
        if (Action != null) {
            putSafe(Action, "buttonId", buttonId);
            putSafe(Action, "ruleId", action.optString("_id"));
            putSafe(Action, "by", activity.getUserId());

            putSafe(Action, "at", activity.dateFormat.format(Calendar.getInstance().getTime()));
            putSafe(Action,"currentStageId",stage.getStageId());
            putSafe(activity.getCurrentNode(), "stageId", stage.getStageId());

            appendStageAction(Action);

        }
    }

    public JSONObject getCurrentRule() {
        return action;
    }

    public void setAction(JSONObject action) {
        this.action = action;

    }

    /**
     * Tells the user a check-in is needed and offers to open the attendance screen. Both buttons
     * close the dialog through the dialog field. That field is assigned before show, so it is set
     * by the time either listener can run.
     */
    public void showAttendanceErrorDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.attnd_checkin_action_error_dialog, null);

        TextView goToAttnd = (TextView) dialogLayout.findViewById(R.id.gotoAttnd);
        TextView cancel = (TextView)dialogLayout.findViewById(R.id.tvCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        goToAttnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAttendance();
                dialog.dismiss();
            }
        });
        builder.setView(dialogLayout);

        dialog = builder.create();

         dialog.show();

    }

    /**
     * Appends to the node's existing stageActions array in place, or creates the array when
     * absent. putSafe then stores that same or new array back on the node.
     */
    public void appendStageAction(JSONObject stageAction) {
        JSONArray existing = activity.getCurrentNode().optJSONArray("stageActions");


        final JSONArray stageActionsArray = appendToArray(existing, stageAction);
        putSafe(activity.getCurrentNode(), "stageActions", stageActionsArray);

    }
    /**
     * Tries the button's rules in order and stops at the first that applies. A serverCondition
     * rule always counts as the match. With network, all pages are submitted with its actions for
     * the server to decide, and a cancel dialog is shown; without network, only a toast appears.
     * Otherwise, the first rule whose conditions pass becomes the current rule and its actions
     * run. If nothing matches, the button's rule_error_msg or a default message is shown.
     */
    public void handleButtonRules(final JSONObject button) {
        final JSONArray rules = stage.getButtonRules(stage.currentStage.optJSONArray("buttons"), button);
        boolean matchedRule = false;
        // Runs before any rule is evaluated, so a location is captured even when no rule matches.
        captureLocation(button);
        if (rules != null) {
            final RuleEvaluator evaluator = new RuleEvaluator(activity.getReport(),activity.pageStack, stage,activity.accountId);

            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);

                // This rule ends the loop whether or not the network was available, so no later
                // rule is tried.
                if (rule.optBoolean("serverCondition")) {
                    if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                        putSafe(activity.getCurrentNode(), "stageId", stage.getStageId());
                        activity.submitAllPages(rule.optJSONArray("actions"), button.optString("_id"), stage,this);
                        activity.showCancelDialog();
                    } else {
                        Toast.makeText(activity.getApplicationContext(), R.string.no_network_available, Toast.LENGTH_LONG).show();
                    }

                    matchedRule = true;
                    break;
                }
                boolean match = evaluator.evaluateRules(rule.optJSONArray("conditions"),rule.optString("type"));
                if (match) {
                    matchedRule = true;
                    action = rule;

                    buttonId = button.optString("_id");
                    // Written into the rule so buildActionPayload and startInvoice can read it
                    // back through action.optString("button_id").
                    putSafe(rule, "button_id", buttonId);
                    runActions(rule, buttonId);
                    break;
                }

            }
        }
        if (rules == null || !matchedRule) {
            if (!button.optString("rule_error_msg").trim().equals("")) {
                Toast.makeText(activity.getApplicationContext(), button.optString("rule_error_msg"), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(activity.getApplicationContext(), R.string.couldnt_match_a_rule, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Routes the rule's actions by fixed priority. First comes a preview document, which needs
     * network and only downloads. Next come any actions needing input. After that, the first
     * action's type decides: save, next, linkApp, or a document type whose cart fails (stop). The
     * final branch covers attendance check-in or direct dispatch.
     */
    public void runActions(final JSONObject Rule, final String buttonId) {
        if (Rule != null) {
            actions = Rule.optJSONArray("actions");
            if (hasPreviewDocument(Rule)) {
                if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    downloadFile(actions.optJSONObject(0));
                } else {
                    Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // collectActions also fills nodesById with payloads for all actions, and the due-date
            // branch below edits one of those payloads.
            final JSONArray newActions = collectActions(buttonId);
            if (newActions.length() > 0) {
                // A single action that needs only a field-derived due date is handled here. If the
                // resolver finds a date, it is formatted into that action's payload and the stage
                // submits without the actions screen. If no date resolves, the resolver's required
                // message is shown and nothing is submitted.
                if (newActions.length() == 1 && isPlainFieldRule(newActions.optJSONObject(0))) {
                    DueDateResolver dueDateResolver = new DueDateResolver(newActions.optJSONObject(0));
                    final Date date = dueDateResolver.resolve(activity.pageStack,activity.getReport());
                    if (date != null) {
                        putSafe(activity.nodesById.get(newActions.optJSONObject(0).optString("_id")), AppConstants.dueDateAlternateKey, DateUtils2.formatDefault(date));
                        submitStage();
                    } else {
                        Toast.makeText(activity.getApplicationContext(),dueDateResolver.getRequiredMessage(),Toast.LENGTH_LONG).show();
                    }


                } else {
                    startActions(newActions, buttonId);
                }
            } else if (isSaveAction(actions)) {
                saveDraft();
                // When the form was opened from a shortcut, the activity closes after the draft is
                // saved.
                if (activity.getIntent().getBooleanExtra("shortcut",false)) {
                    activity.finish();
                }
            } else if (isNextAction(actions)) {
                goToPage(actions.optJSONObject(0));
            }
            else if (isLinkAppAction(actions)) {
                // Clears the payloads collectActions just stored before the invoice screen opens.
                activity.nodesById = new LinkedHashMap<>();
                startInvoice(actions.optJSONObject(0));
            }
            else if (isDocumentAction(actions) && !validateCart()) {
                return;
            }
            else {
                // A check-in action blocks dispatch unless the newest pending report is a login.
                // The error dialog is offered only when an attendance record is stored; otherwise
                // a toast says attendance is unavailable.
                final boolean needsAttendance = needsAttendanceCheckin();
                if (needsAttendance) {
                    if (AppUtils.hasStoredRecord(activity.accountId, activity.getApplicationContext(), "attendance")) {
                        showAttendanceErrorDialog();
                    } else {
                        Toast.makeText(activity.getApplicationContext(),
                                R.string.attendance_app_not_available, Toast.LENGTH_SHORT
                        ).show();
                    }

                } else {
                    dispatchActions(buttonId);
                }
            }


        }
    }

    /**
     * Builds the transaction sent to the server, with one node per page list taken from that
     * list's last entry. Each entry first gets the user block and stage id in place. A deep copy
     * then has form parts and resolved field values applied and becomes the node. Nodes without a
     * real "_id" carry temp_id set to their page key. The transaction carries the report's "_id",
     * or else a temporary_report_id (reused if the report has one, otherwise a random UUID), plus
     * the app, platform, account and user ids.
     */
    public JSONObject buildReportJson() {
        final JSONObject userJson  = new JSONObject();
        JSONObject actionParams = new JSONObject();
        MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
        final JSONArray nodes = new JSONArray();
        final JSONArray ids = new JSONArray();

        Map<String, List> lists = activity.getPageLists();
        for (Map.Entry<String, List> entry : lists.entrySet()) {
            JSONObject contentJson;
            String key = entry.getKey();
            List<JSONObject> list = entry.getValue();
            contentJson = list.get(list.size() - 1);

            ids.put(key);

            // actionParams is keyed by the entry's "_id" when present, otherwise by its page key.
            if (!contentJson.has("_id")) {
                putSafe(actionParams, key, contentJson);
            } else {
                putSafe(actionParams, contentJson.optString("_id"), contentJson);
            }

            // These two writes change the live page entry, not the copy built below.
            putSafe(contentJson,"user", FeedViewUtils.buildUserJson(activity.getApplicationContext(), activity.accountId));
            activity.setStageIdIfMissing(contentJson,stage.getStageId());


            // The copy keeps changes from the resolvers and form parts out of the page data held
            // by the activity.
            final JSONObject clonedContent = parseJson(contentJson.toString());
            FormPartsWriter.addFormParts(clonedContent,buildPageFieldMap(activity.getAppJson(),activity), multiPartEntityBuilder,activity);

            ResolvedFieldMerger.applyResolvers(clonedContent,buildPageFieldMap(activity.getAppJson(),activity));

            // An empty "_id" is removed, so the check below treats the node as new and gives it a
            // temp_id.
            if (clonedContent.optString("_id").equals("")) {
                clonedContent.remove("_id");
            }

            if (!clonedContent.has("_id")) {
                putSafe(clonedContent, "temp_id", key);
            }
            nodes.put(clonedContent);

        }

        final String random = (activity.getReport().optString("temporary_report_id").equals(""))?(UUID.randomUUID().toString()):activity.getReport().optString("temporary_report_id");

        JSONObject transaction = new JSONObject();
        JSONObject conf = new JSONObject();

        if (activity.getReport().optString("_id").equals("")) {
            putSafe(transaction, "temporary_report_id", random);
        } else {
            putSafe(transaction, "_id", activity.getReport().optString("_id"));
        }

        putSafe(transaction, "nodes", nodes);
        putSafe(transaction, "appId", activity.getAppId());
        putSafe(transaction, "type", AppConstants.platformName);
        putSafe(transaction, "accountId", activity.getAccountId());
        putSafe(transaction, "userId", activity.getUserId());

        return transaction;
    }

    public JSONObject getAction() {
        return action;
    }

    /**
     * Appends in place and returns the same array, or returns a new one-element array when given
     * null.
     */
    public JSONArray appendToArray(JSONArray array, JSONObject json) {
        JSONArray target = array;
        if (target == null) {
            target = new JSONArray();
        }
        target.put(json);
        return target;
    }

    /**
     * True when any action is attendanceCheckin, unless the newest pending action report is a
     * login; in that case no check-in is required.
     */
    public boolean needsAttendanceCheckin() {
        for (int i = 0; i < actions.length(); i++) {

            if (actions.optJSONObject(i).optString("type").equals("attendanceCheckin")) {
                return !needsLogin();
            }
        }
        return false;
    }

    /**
     * Returns the first attendanceCheckin action, or null when there is none.
     */
    public JSONObject findAttendanceAction() {
        for (int i = 0; i < actions.length(); i++) {

            if (actions.optJSONObject(i).optString("type").equals("attendanceCheckin")) {
                return actions.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Records a stage action for this step, then opens the stage named by the action's goto in
     * create mode. That stage's linked_page is passed as fieldId.
     */
    public void goToPage(JSONObject Action) {
        // This local stage is a stage-action record, while this.stage is the page configuration.
        final JSONObject stage = new JSONObject();
        putSafe(stage, "action", Action.optString("type"));
        putSafe(stage,"actionId",Action.optString("_id"));
        addCommonFields(stage);

        // linkedToForm is used without a check, so goto must name a stage that findStage returns.
        final JSONObject linkedToForm = this.stage.findStage(Action.optString("goto"));

        final Bundle b = new Bundle();
        b.putString("mode", "create");
        b.putString("fieldId",linkedToForm.optString("linked_page"));
        b.putBoolean("workflowGoToPage",true);
        b.putString("workflowStageId",Action.optString("goto"));
        putSafe(activity.getCurrentNode(), "stageId", this.stage.getStageId());

        activity.openGoToPage(b);
    }

    /**
     * Saves the latest entry of every page into a copy of the report as a draft, then writes it to
     * the database. Each entry gets the current stage id. An entry with no parentId gets the
     * current node's id: its "_id", or else its temporary_node_id. The database row is updated if
     * the report exists and inserted otherwise, the report list is refreshed, and the screen is
     * closed or popped to root.
     */
    public void saveDraft() {
        final List<String> transactionIds = new ArrayList<>();
        String transactionId;
        if (activity.getCurrentNode().optString("_id").equals("")) {
            transactionId = activity.getCurrentNode().optString("temporary_node_id");
        } else {
            transactionId = activity.getCurrentNode().optString("_id");
        }

        final JSONArray transactions = new JSONArray();
        for (Map.Entry<String, List> entry : activity.getPageLists().entrySet()) {
            List<JSONObject> list = entry.getValue();
            JSONObject contentJson = list.get(list.size() - 1);
            putSafe(contentJson,"stageId",stage.getStageId());

            if (contentJson.optString("parentId").equals("")) {
                putSafe(contentJson, "parentId", transactionId);
            }

            transactions.put(contentJson);
            transactionIds.add(contentJson.optString("_id").equals("")?contentJson.optString("temporary_node_id"):contentJson.optString("_id"));
        }

        // Works on a deep copy of the report. That copy is what gets saved and what is passed to
        // refreshReportFragment.
        final JSONObject oldReport = parseJson(activity.getReport().toString());
        final JSONObject savedReports = oldReport.optJSONObject("savedReports");
        if (savedReports == null) {
            putSafe(oldReport, "savedReports", new JSONObject());
        } else {
            // Drafts stored under any saved entry's id are dropped, and those ids are removed from
            // leafNodes. For example, leafNodes [n1, n2] with page n2 being saved becomes [n1]
            // before the new key is added below.
            for (int i = 0; i < transactions.length(); i++) {
                final String id = (transactions.optJSONObject(i).optString("_id").equals(""))?transactions.optJSONObject(i).optString("temporary_node_id"): transactions.optJSONObject(i).optString("_id");
                final JSONArray oldTransaction = oldReport.optJSONObject("savedReports").optJSONArray(id);
                if (oldTransaction != null) {
                    oldReport.optJSONObject("savedReports").remove(id);
                }
            }
            if (oldReport.optJSONArray("leafNodes") != null) {
                final JSONArray newIds = new JSONArray();
                for (int i = 0; i < oldReport.optJSONArray("leafNodes").length(); i++) {
                    if (!transactionIds.contains(oldReport.optJSONArray("leafNodes").optString(i))) {
                        newIds.put(oldReport.optJSONArray("leafNodes").optString(i));
                    }
                }
                putSafe(oldReport,"leafNodes",newIds);
            }
        }

        // The last entry's parentId decides the key. If savedReports already holds a list under
        // that id, the new transactions replace it. Otherwise they are stored under transactionId,
        // which becomes a leaf node.
        final String parentTransactionId = transactions.optJSONObject(transactions.length()-1).optString("parentId");
        final JSONArray someParentTransaction = oldReport.optJSONObject("savedReports").optJSONArray(parentTransactionId);
        if (someParentTransaction == null) { //new parent

            putSafe(oldReport.optJSONObject("savedReports"), transactionId, transactions);
            putSafe(oldReport, "draftReport", true);
            JSONArray ids = null;
            if (oldReport.optJSONArray("leafNodes") != null) {
                boolean exists = false;
                for (int i = 0; i < oldReport.optJSONArray("leafNodes").length(); i++) {
                    if (oldReport.optJSONArray("leafNodes").optString(i).equals(transactionId)) {
                        exists = true;
                        break;
                    }
                }
                // The id is added only when absent, so leafNodes holds no duplicates.
                if (!exists)
                    oldReport.optJSONArray("leafNodes").put(transactionId);
            }
            else {
                ids = new JSONArray();
                ids.put(transactionId);
                putSafe(oldReport,"leafNodes", ids);
            }



        } else {
            putSafe(oldReport.optJSONObject("savedReports"), parentTransactionId, transactions);
        }
        if (!oldReport.has("user")) {
            putSafe(oldReport,"user", FeedViewUtils.buildUserJson(activity, FeedViewUtils.getCurrentAccountId(activity)));
        }
        AppDatabase db = AppDatabase.getInstance(activity.getApplicationContext());

        // Chooses between updating the status of an existing row and inserting a new draft row.
        final boolean hasReport = db.hasReport(oldReport);

        if (hasReport) {
            db.updateAppReportStatus(oldReport,"draft");
        } else {
            db.saveAppReport(oldReport,"draft", activity.getAppId(), activity.getAccountId());
        }

        activity.refreshReportFragment(oldReport, hasReport);

        // A standalone activity returns result code 1 and closes; otherwise navigation goes back
        // to the root page.
        if (activity.standalone) {
            activity.setResult(1, new Intent());
            activity.finish();
        } else {
            activity.popToRoot();
        }

    }
}
