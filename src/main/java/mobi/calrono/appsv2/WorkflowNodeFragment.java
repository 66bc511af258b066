/*
 * Builds and shows the trail of a workflow report: a vertical list of its nodes, highest sNo
 * first, followed by a start marker, plus a comment-count badge in the toolbar. onCreateView takes
 * the report either from the database or from the hosting activity, shows a loading dialog, and
 * then runs a background task. That task sorts the nodes, records the targets of combo actions in
 * groupedNodeIds, and turns each node into one or two display entries. The helper methods enrich
 * those entries with a display label, tags, reassign detail, an inherited parent action and a
 * due-date flag. The finished entries go to TrailAdapter, while the badge is filled from the
 * report's comments_count and refreshed from FeedCommentsActivity results.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import mobi.calrono.app.R;
import mobi.calrono.app.TaskExecutor;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.workflowmeta.WorkflowUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited dataSource, the hosting AppFormActivity, and on itemList. onCreateView
 * and its loading task assign both before the helpers below read them.
 */
public class WorkflowNodeFragment extends RecordDetailFragment {
    View rootView;
    TextView commentCountLabel;
    RelativeLayout commentCountHolder;
    /**
     * Holds the ids of nodes named in the to list of any combo action, meaning an action that
     * carries AppConstants.actionButtonsSummaryKey. Such nodes appear only inside their grouped
     * entry, never as entries of their own. getSortedNodes fills this list before the display
     * loop, and mergeGroupedNode adds to it again.
     */
    ArrayList groupedNodeIds = new ArrayList();
    /**
     * Holds the entries handed to TrailAdapter, in the order the loading task builds them; a start
     * marker is appended last.
     */
    ArrayList<JSONObject> displayNodes = new ArrayList<JSONObject>();
    /**
     * Holds the id of node entries added by the loading task, falling back to temporary_node_id
     * when _id is empty.
     */
    ArrayList<String> nodeIds = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Provides lookups into the app's stage configuration (buttons, rules, actions); onCreateView
     * builds it from dataSource.getAppJson().
     */
    PageConfig stageLookup;
    /**
     * Holds the report whose nodes are shown; it is set before the loading task runs and is read
     * by the helpers below.
     */
    JSONObject report;
    /**
     * Holds the loading dialog from showLoadingDialog; it is dismissed when the trail is built or
     * the database load fails.
     */
    AlertDialog dialog;
    TrailAdapter adapter;
    ImageView closeIcon;

    /**
     * Must run after rootView is inflated, since both views are looked up inside it.
     */
    private void bindViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        closeIcon = rootView.findViewById(R.id.closeIcon);
    }


    /**
     * Returns true when the parent action that created this node resolves to an action whose
     * due-date rule is enabled and has defaultValueDisabled set. The parent action is the one
     * matched by the node's sourceStageActionId. The chain runs from the parent node in itemList,
     * to the parent's stage action, to its button (by the parent's stageId and buttonId), to the
     * rule (by ruleId), to the action (by actionId). Any missing link leaves the result false.
     */
    private boolean isDefaultValueDisabled(JSONObject nodeItem) {
        boolean isDefaultValueDisabled = false;
        JSONArray parents = nodeItem.optJSONArray("parents");
        if (parents!=null && parents.length()>0){
            // itemList is set by the loading task; until then nothing can match and the result
            // stays false.
            if (itemList!=null){
                outerloop:
                for (int i = 0; i < parents.length(); i++) {
                    for (int j = 0; j < itemList.size(); j++) {
                        if (itemList.get(j).optString("_id").equals(parents.optString(i))){
                            JSONArray sactions = itemList.get(j).optJSONArray("stageActions");
                            if (sactions!=null && sactions.length()>0){
                                for (int k = 0; k < sactions.length(); k++) {
                                    if (sactions.optJSONObject(k).optString("_id").equals(nodeItem.optString("sourceStageActionId"))){
                                        JSONObject stageAction = sactions.optJSONObject(k);
                                        JSONObject buttonLookup = stageLookup.findButton(itemList.get(j).optString("stageId"), stageAction.optString("buttonId"));
                                        if (buttonLookup!=null && buttonLookup.optJSONArray("rules")!=null){
                                            JSONObject ruleLookup =  stageLookup.findById(buttonLookup.optJSONArray("rules"), stageAction.optString("ruleId"));
                                            if (ruleLookup!=null && ruleLookup.optJSONArray("actions")!=null) {
                                                JSONObject action = stageLookup.findStageById(ruleLookup.optJSONArray("actions"), stageAction.optString("actionId"));
                                                if (action!=null){
                                                    JSONObject dueDateRule = action.optJSONObject(AppConstants.dueDateAlternateKey);
                                                    if (dueDateRule!=null){
                                                        if(dueDateRule.optBoolean("enabled") && dueDateRule.optBoolean("defaultValueDisabled", false)){
                                                            isDefaultValueDisabled = true;
                                                            // The labelled break leaves all three loops on the
                                                            // first match, so later parents are not checked.
                                                            break outerloop;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        return isDefaultValueDisabled;
    }



    /**
     * LinearLayoutManager gives a vertical list by default; the adapter is attached only in
     * onPostExecute, once the entries are built.
     */
    private void setupRecyclerView() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(dataSource.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }



    /**
     * Rebuilds stageActions without any action whose actionType is assign. Example: [a1 assign, a2
     * submit] becomes [a2]. A node with no stageActions ends up with an empty array rather than
     * none, so addParentActions, which runs after it, still finds an array to prepend into.
     */
    private void removeAssignActions(JSONObject updatedNodeItem) {
        JSONArray stageActions = new JSONArray();
        if (updatedNodeItem != null && updatedNodeItem.optJSONArray("stageActions") != null) {
            for (int i = 0; i < updatedNodeItem.optJSONArray("stageActions").length(); i++) {
                JSONObject item = updatedNodeItem.optJSONArray("stageActions").optJSONObject(i);
                if (!item.optString("actionType").equals("assign")) {
                    stageActions.put(item);
                }
            }
        }
        CalronoHelper.putSafe(updatedNodeItem, "stageActions", stageActions);
    }

    /**
     * Shows the report's comments_count in the toolbar badge, or hides the badge when the count is
     * zero or missing. It is called both when the menu views are created and when a database
     * report arrives. Whichever happens first returns without effect, because the other part is
     * still null.
     */
    private void updateCommentCount() {
        if (report != null && commentCountHolder != null && commentCountLabel != null) {
            int totalComments = report.optInt("comments_count",0);

            if (totalComments > 0) {
                commentCountHolder.setVisibility(View.VISIBLE);
                commentCountLabel.setText(String.valueOf(totalComments));
            } else {
                commentCountHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets displayAction to the buttonLbl of the node's last stage action; a node with no actions
     * keeps whatever displayAction it already had.
     */
    private void setDisplayAction(JSONObject updatedNodeItem) {
        if (updatedNodeItem != null) {
            JSONArray stageActions = updatedNodeItem.optJSONArray("stageActions");
            if (stageActions != null && stageActions.length()>0) {
                JSONObject lastAction = stageActions.optJSONObject(stageActions.length()-1);
                if (lastAction!=null){
                    CalronoHelper.putSafe(updatedNodeItem, "displayAction", lastAction.optString("buttonLbl"));
                }
            }
        }
    }


    /**
     * For each parent holding the stage action this node came from (its sourceStageActionId),
     * prepends a copy of that action. The copy is marked parentAction and enableAction, and its
     * userBy is a copy of the parent's user. Example: parents [p1], p1 has action a7, and
     * sourceStageActionId is a7, so stageActions [x] becomes [a7 copy, x]. A node without a
     * stageActions array is left unchanged.
     */
    private void addParentActions(JSONObject updatedNodeItem, ArrayList<JSONObject> itemList) {
        JSONArray parents = updatedNodeItem.optJSONArray("parents");
        if (parents != null) {
            for (int h = 0; h < parents.length(); h++) {
                for (int j = 0; j < itemList.size(); j++) {
                    if (itemList.get(j).optString("_id").equals(parents.optString(h))) {
                        JSONArray sactions = itemList.get(j).optJSONArray("stageActions");
                        if (sactions != null) {
                            for (int k = 0; k < sactions.length(); k++) {
                                if (sactions.optJSONObject(k).optString("_id").equals(updatedNodeItem.optString("sourceStageActionId"))) {

                                    if (updatedNodeItem.optJSONArray("stageActions") != null) {
                                        JSONObject action = CalronoHelper.parseJson(sactions.optJSONObject(k).toString());
                                        CalronoHelper.putSafe(action, "userBy", CalronoHelper.parseJson(itemList.get(j).optJSONObject("user").toString()));
                                        CalronoHelper.putSafe(action, "enableAction", true);
                                        CalronoHelper.putSafe(action, "parentAction", true);
                                        JSONArray activeStageActions = new JSONArray();
                                        activeStageActions.put(action);
                                        JSONArray stopStageActions = updatedNodeItem.optJSONArray("stageActions");
                                        for (int l = 0; l < stopStageActions.length(); l++) {
                                            activeStageActions.put(stopStageActions.optJSONObject(l));
                                        }
                                        CalronoHelper.putSafe(updatedNodeItem, "stageActions", activeStageActions);
                                        // The copy is already inside the array, so clearing
                                        // actionType here still changes the stored entry. With an
                                        // empty type it matches neither the assign nor the submit
                                        // checks in this class.
                                        CalronoHelper.putSafe(action, "actionType", "");
                                    }
                                    // Leaves only the action scan for this parent entry; other
                                    // parents are still checked and can each prepend an action.
                                    break;
                                }

                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Adds reassignButtonDetail, holding the button's lbl, when four conditions hold. An assign
     * action must exist, and the node must be the current user's with a leaf child. The button,
     * found by the node's stageId and the action's buttonId, must have allowReassign set.
     */
    private void setReassignDetail(JSONObject assignAction, JSONObject updatedNodeItem) {
        if (assignAction != null) {

            if (isOwnedLeafNode(updatedNodeItem)) {
                JSONObject buttonLookup = stageLookup.findButton(updatedNodeItem.optString("stageId"), assignAction.optString("buttonId"));
                if (buttonLookup != null && buttonLookup.optBoolean("allowReassign")) {
                    JSONObject reassignButtonDetail = new JSONObject();
                    CalronoHelper.putSafe(reassignButtonDetail, "lbl", buttonLookup.optString("lbl"));
                    CalronoHelper.putSafe(updatedNodeItem, "reassignButtonDetail", reassignButtonDetail);
                }
            }


        }
    }

    /**
     * Returns the tags of the node's last stage action. It returns null when the last action has
     * no tags or the array is empty, because optJSONObject(-1) yields null.
     */
    private JSONArray getLastActionTags(JSONObject nodeItem) {
        JSONArray tags = null;
        JSONArray nodeActions = nodeItem.optJSONArray("stageActions");
        if (nodeActions != null) {
            JSONObject rareNodeTestAction = nodeActions.optJSONObject(nodeActions.length() - 1);
            if (rareNodeTestAction!=null && rareNodeTestAction.optJSONArray("tags") != null)
                tags = rareNodeTestAction.optJSONArray("tags");
        }
        return tags;
    }


    /**
     * Turns a copied node into a grouped entry for one combo action, and each id in the action's
     * to list names a target node in the report. Each target's user joins assignedUsers and its id
     * joins groupedNodeIds. The node's stageId, displyTag, parents and nodeStatus are overwritten
     * per target, so the last target wins. Example: to [n5, n6] gives assignedUsers [user of n5,
     * user of n6] and the stageId of n6.
     */
    private JSONObject mergeGroupedNode(JSONObject node, JSONObject action) {
        JSONArray to = action.optJSONArray("to");
        JSONArray tags = new JSONArray();
        JSONArray assignedUsers = new JSONArray();

        if (to != null) {

            for (int i = 0; i < to.length(); i++) {

                assignedUsers.put(report.optJSONObject("nodes").optJSONObject(to.optString(i)).optJSONObject("user"));
                CalronoHelper.putSafe(node, "stageId", report.optJSONObject("nodes").optJSONObject(to.optString(i)).optString("stageId"));
                JSONArray toNodeTags = getLastActionTags(report.optJSONObject("nodes").optJSONObject(to.optString(i)));
                if (toNodeTags != null)
                    CalronoHelper.putSafe(node, "displyTag", toNodeTags);

                CalronoHelper.putSafe(node, "parents", report.optJSONObject("nodes").optJSONObject(to.optString(i)).optJSONArray("parents"));
                CalronoHelper.putSafe(node, "nodeStatus", report.optJSONObject("nodes").optJSONObject(to.optString(i)).optString("status"));
                groupedNodeIds.add(to.optString(i));
            }

            CalronoHelper.putSafe(node, "assignedUsers", assignedUsers);
            CalronoHelper.putSafe(node, "status", "grouped");
        }
        // The action object comes from the original node's array, not from the copy, so userBy is
        // set on that shared object too.
        CalronoHelper.putSafe(action, "userBy", node.optJSONObject("user"));
        CalronoHelper.putSafe(node, "comboActions", action.optJSONObject(AppConstants.actionButtonsSummaryKey).optJSONArray("actions"));
        // Copies the due date as given, and also stores it under actualDueDateKey, formatted as
        // dd-MM-yyyy HH:mm:ss and lower-cased.
        if (!action.optString(AppConstants.dueDateAlternateKey).equals("")) {
            CalronoHelper.putSafe(node, AppConstants.dueDateAlternateKey, action.optString(AppConstants.dueDateAlternateKey));
            CalronoHelper.putSafe(node, AppConstants.actualDueDateKey, DateUtils2.parseAndFormat(action.optString(AppConstants.dueDateAlternateKey), "dd-MM-yyyy HH:mm:ss").toLowerCase());

        }
        // The grouped entry's stageActions become just this one combo action.
        JSONArray stageActions = new JSONArray();
        stageActions.put(action);
        node.remove("stageActions");
        CalronoHelper.putSafe(node, "stageActions", stageActions);
        CalronoHelper.putSafe(node, "groupedNode", true);
        return node;
    }

    /**
     * Scans from the first action and returns the first assign action, unless a submit action
     * comes before any assign, in which case it returns null. Example: [assign, submit] gives the
     * assign action; [submit, assign] gives null.
     */
    private JSONObject findAssignAction(JSONArray nodeActions) {
        if (nodeActions != null) {
            for (int i = 0; i < nodeActions.length(); i++) {
                if (nodeActions.optJSONObject(i).optString("actionType").equals("assign"))
                    return nodeActions.optJSONObject(i);
                else if (nodeActions.optJSONObject(i).optString("actionType").equals("submit"))
                    return null;
            }
        }
        return null;
    }

    /**
     * Returns true when any action carries an action-buttons summary; nodeActions must not be
     * null.
     */
    private boolean hasComboAction(JSONArray nodeActions) {
        boolean hasComboAction = false;
        for (int i = nodeActions.length()-1; i >= 0; i--) {
            JSONObject noded = nodeActions.optJSONObject(i);
            if (noded.optJSONObject(AppConstants.actionButtonsSummaryKey) != null) {
                hasComboAction = true;
                break;
            }
        }
        return hasComboAction;
    }

    /**
     * Returns true only when the node belongs to the current user and at least one of its children
     * qualifies. A qualifying child is listed in the report's leafNodes and still exists under
     * report.nodes. Empty or missing leafNodes or children give false.
     */
    private boolean isOwnedLeafNode(JSONObject nodeItem) {
        if (dataSource.getUserId().equals(nodeItem.optJSONObject("user").optString("_id"))) {
            if(report==null)
                return false;
            ArrayList<String> leafNodes = new ArrayList<>();
            JSONArray nodeLeafNodes = report.optJSONArray("leafNodes");
            JSONArray childrenNodes = nodeItem.optJSONArray("children");
            if (nodeLeafNodes!=null && nodeLeafNodes.length()>0 && childrenNodes!=null && childrenNodes.length()>0) {
                for (int i = 0; i < nodeLeafNodes.length(); i++) {
                    leafNodes.add(nodeLeafNodes.optString(i));
                }

                for (int i = 0; i < childrenNodes.length(); i++) {
                    if (leafNodes.contains(childrenNodes.optString(i)) && report.optJSONObject("nodes")!=null && report.optJSONObject("nodes").optJSONObject(childrenNodes.optString(i))!=null)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Request code 11 routes the result to the comment branch of onActivityResult.
     */
    public void openComments(String appId, String reportId, boolean closed) {
        Intent intent = new Intent(dataSource, FeedCommentsActivity.class);
        intent.putExtra("appComment", true);
        intent.putExtra("appId", appId);
        intent.putExtra("reportId", reportId);
        intent.putExtra("closed", closed);
        startActivityForResult(intent, 11);
    }

    /**
     * Stores the dialog in a field so the loading task, or a failed database load, can dismiss it.
     */
    public void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(dataSource);
        View dialogView = dataSource.getLayoutInflater()
                .inflate(R.layout.trail_dialog, null);

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 carries the updated count; a missing comment_count reads as -1 and hides
        // the badge the same way zero does.
        if (requestCode == 11) {
            if (resultCode == 1) {
                int total_comments = data.getIntExtra("comment_count", -1);

                if(total_comments > 0) {
                    String appId = data.getStringExtra("appId");
                    String reportId = data.getStringExtra("reportId");

                    if (commentCountLabel != null)
                        commentCountLabel.setText(String.valueOf(total_comments));

                    if (commentCountHolder != null)
                        commentCountHolder.setVisibility(View.VISIBLE);

                    // Also passes the new count to the hosting activity, keyed by the returned
                    // report id.
                    dataSource.updateCommentCount(total_comments,reportId);
                }else{
                    if(commentCountHolder!=null){
                        commentCountHolder.setVisibility(View.GONE);
                    }
                }

            }
        } else if (requestCode == RecordDetailFragment.VIEW_TYPE_19) {
            // RecordDetailFragment.VIEW_TYPE_19 is used as a request code here. On success, the
            // returned actions are parsed and submitted through dataSource.submitForm for the
            // returned temp_location_id.
            if (resultCode == Activity.RESULT_OK) {
                String tempReportId = data.getStringExtra("temp_location_id");
                JSONArray actions = CalronoHelper.parseJsonArray(data.getStringExtra("all_actions"));
                dataSource.submitForm(tempReportId, "", actions, true);
            }
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.workflow_trail, menu);

        // Forces the comment item visible, whatever its default in the menu resource.
        menu.findItem(R.id.menu_item_comment).setVisible(true);

        dataSource.getContentHelper().setupMenu(menu);

        // Sets the title to the app name followed by " trail".
        dataSource.getContentHelper().setTitle(dataSource.getAppJson().optString("appname") + " trail");
        dataSource.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(dataSource, R.drawable.ic_arrow_back_24px));

        // The back arrow hands control to the activity's handleBack.
        dataSource.getToolbar().setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dataSource.handleBack();
                    }
                });

        // The comment item uses a custom action view. Its label and holder are kept in fields so
        // updateCommentCount and onActivityResult can change them later.
        View actionView = menu.findItem(R.id.menu_item_comment).getActionView();
        if (actionView != null) {

            commentCountLabel = actionView.findViewById(R.id.lbl);
            commentCountHolder = actionView.findViewById(R.id.countHolder);

            ImageView commentIcon = actionView.findViewById(R.id.icon);
            if (commentIcon != null)
                commentIcon.setColorFilter(dataSource.theme.getColor());

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Comments open only once the report is loaded and has a non-empty _id. The
                    // closed extra carries WorkflowUtils.isWorkflowClosed for that report.
                    if (report != null && !report.optString("_id").equals(""))
                        openComments(dataSource.getAppId(), report.optString("_id"), WorkflowUtils.isWorkflowClosed(report));
                }
            });

            // Covers the case where the report loaded before the menu was created.
            updateCommentCount();
        }
        noOp();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its load are built only once per fragment instance; when the view is
        // recreated, the cached rootView is returned with its existing entries.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.workflow_node, (ViewGroup) null, false);
            // Must be set before setupRecyclerView, the stage lookup and the loading dialog, all
            // of which read from dataSource.
            dataSource = (AppFormActivity) getActivity();

            bindViews();

            setHasOptionsMenu(true);

            stageLookup = new PageConfig(dataSource.getAppJson());

            setupRecyclerView();

            noOp();
            // The dialog stays up until onPostExecute, or onError of the database load, dismisses
            // it.
            showLoadingDialog();
            AsyncTask loadingTask = new AsyncTask<JSONObject, Void, String>() {
                @Override
                protected String doInBackground(JSONObject... jsonObjects) {
                    // Sorting also fills groupedNodeIds, so it must finish before the loop checks
                    // any node against it. The list holds the report's own node objects, so
                    // in-place edits to nodeItem change the report's nodes as well.
                    itemList = getSortedNodes();
                    boolean hasComboAction = false;
                    for (int i = 0; i < itemList.size(); i++) {
                        JSONObject nodeItem = itemList.get(i);

                        // A node with a combo action is split into a grouped node holding that action
                        // and the node itself with the combo action removed.
                        JSONArray nodeActions = nodeItem.optJSONArray("stageActions");
                        if (nodeActions != null && nodeActions.length()>0) {
                            // Recomputed for each node, so only this node's actions decide which
                            // branch runs.
                            hasComboAction = hasComboAction(nodeActions);
                            // Walks the actions from last to first, so the latest action carrying
                            // a summary becomes the grouped entry.
                            for (int j = nodeActions.length()-1; j >= 0; j--) {

                                JSONObject nodeAction = nodeActions.optJSONObject(j);
                                ArrayList<String> actionId = new ArrayList<String>();
                                if (hasComboAction) {
                                    if (nodeAction.optJSONObject(AppConstants.actionButtonsSummaryKey) != null) {
                                        // Runs on the original node before it is copied, so both
                                        // the grouped entry and the node carry displayAction.
                                        setDisplayAction(nodeItem);

                                        actionId.add(nodeAction.optString("_id"));
                                        JSONObject updatedNodeItem = CalronoHelper.parseJson(nodeItem.toString());
                                        // The grouped entry is added before the node's own entry,
                                        // so it appears above it in the list.
                                        updatedNodeItem = mergeGroupedNode(updatedNodeItem, nodeAction);

                                        displayNodes.add(updatedNodeItem);
                                        nodeIds.add(updatedNodeItem.optString("_id").equals("") ? updatedNodeItem.optString("temporary_node_id") : updatedNodeItem.optString("_id"));

                                        // A node that is itself a combo target is shown only
                                        // through its grouped entry. Otherwise it is also shown on
                                        // its own, with the combo action filtered out by _id.
                                        if (!groupedNodeIds.contains(nodeItem.optString("_id"))) {
                                            JSONArray updatedNodeActions = nodeItem.optJSONArray("stageActions");
                                            if (updatedNodeActions != null) {
                                                JSONArray stageActions = new JSONArray();
                                                for (int k = 0; k < updatedNodeActions.length(); k++) {
                                                    if (!actionId.contains(updatedNodeActions.optJSONObject(k).optString("_id")))
                                                        stageActions.put(updatedNodeActions.optJSONObject(k));
                                                }
                                               CalronoHelper.putSafe(nodeItem, "stageActions", stageActions);
                                            }

                                            JSONArray groupedTrailtags = getLastActionTags(nodeItem);
                                            if (groupedTrailtags != null)
                                                CalronoHelper.putSafe(nodeItem, "displyTag", groupedTrailtags);

                                            // Searches the unfiltered nodeActions array, since
                                            // assign actions are removed from the node on the next
                                            // line.
                                            setReassignDetail(findAssignAction(nodeActions), nodeItem);
                                            removeAssignActions(nodeItem);
                                            addParentActions(nodeItem, itemList);
                                            displayNodes.add(nodeItem);
                                        }

                                        // Only one combo action per node becomes a grouped entry.
                                        break;
                                    }
                                } else {
                                    // Without combo actions this check depends only on the node.
                                    // The first pass either adds the node and breaks, or, for a
                                    // grouped node, no pass adds anything.
                                    if (!groupedNodeIds.contains(nodeItem.optString("_id"))) {
                                        // Works on a copy, so the report's node keeps its assign
                                        // actions.
                                        JSONObject updatedNodeItem = CalronoHelper.parseJson(nodeItem.toString());
                                        setDisplayAction(updatedNodeItem);
                                        removeAssignActions(updatedNodeItem);
                                        addParentActions(updatedNodeItem, itemList);
                                        displayNodes.add(updatedNodeItem);
                                        nodeIds.add(updatedNodeItem.optString("_id").equals("") ? updatedNodeItem.optString("temporary_node_id") : updatedNodeItem.optString("_id"));

                                        // Tags are read after assign actions are removed, so a
                                        // trailing assign action does not supply them.
                                        JSONArray stageActionTags = getLastActionTags(updatedNodeItem);
                                        if (stageActionTags != null)
                                            CalronoHelper.putSafe(updatedNodeItem, "displyTag", stageActionTags);
                                        // Looks up the assign action in the original actions,
                                        // because the copy no longer has any.
                                        setReassignDetail(findAssignAction(nodeActions), updatedNodeItem);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Nodes without actions are edited in place, since there is nothing to
                            // split.
                            if (!groupedNodeIds.contains(nodeItem.optString("_id"))){
                                setDisplayAction(nodeItem);
                                removeAssignActions(nodeItem);
                                // defaultValueDisabled is computed only when the node has a
                                // non-empty due date.
                                if (!nodeItem.optString(AppConstants.dueDateAlternateKey).equals(""))
                                    CalronoHelper.putSafe(nodeItem, "defaultValueDisabled", isDefaultValueDisabled(nodeItem));
                                setReassignDetail(findAssignAction(nodeActions), nodeItem);
                                addParentActions(nodeItem, itemList);
                                JSONArray stageActionTags = getLastActionTags(nodeItem);
                                if (stageActionTags != null)
                                    CalronoHelper.putSafe(nodeItem, "displyTag", stageActionTags);
                                displayNodes.add(nodeItem);
                                nodeIds.add(nodeItem.optString("_id").equals("") ? nodeItem.optString("temporary_node_id") : nodeItem.optString("_id"));
                            }


                        }

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {

                    super.onPostExecute(s);

                    // Appended after every node entry, so the start marker sits below the node
                    // with the lowest sNo.
                    JSONObject startJunction = new JSONObject();

                    CalronoHelper.putSafe(startJunction, "displyType", "start");
                    displayNodes.add(startJunction);

                    // The close icon follows the report's status at the time it was loaded.
                    if (report.optString("status").equals("closed")) {
                        closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        closeIcon.setVisibility(View.GONE);
                    }
                    adapter = new TrailAdapter(dataSource, displayNodes, stageLookup, false, WorkflowNodeFragment.this);
                    recyclerView.setAdapter(adapter);
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                }
            };

            // The report comes from the database only when get_report_from_db is true. When it is
            // absent or false, the activity's current report is used.
            if (getArguments()!=null && getArguments().getBoolean("get_report_from_db", false)) {
                // These arguments identify the report for getMetaJson: by _id or
                // temporary_report_id, and by whether the app is offline.
                Bundle args = getArguments();
                String _id = args.getString("_id");
                String temporaryReportId = args.getString("temporary_report_id");
                boolean isOffline = args.getBoolean("is_offline_app");
                new AsyncRunner().execute(new TaskCallback<JSONObject, Void>() {
                    @Override
                    public void onResult(JSONObject result) {
                        // The loaded report is set on the activity and pushed onto its pageStack
                        // before the trail is built.
                        report = CalronoHelper.parseJson(result.toString());
                        dataSource.setReport(report);
                        dataSource.pageStack.add(report);
                        updateCommentCount();
                        // The loading task starts only after report is assigned, because
                        // getSortedNodes reads it.
                        TaskExecutor.executeJson(loadingTask, new JSONObject(), true);
                    }

                    @Override
                    public JSONObject runInBackground(Void... params) {
                        return AppDatabase.getInstance(dataSource.getApplicationContext()).getMetaJson(isOffline, dataSource.getAppId(), dataSource.getAccountId(), _id, temporaryReportId);
                    }

                    @Override
                    public void onError(Throwable error) {
                        // On failure only the dialog is closed; no adapter is set, so the list
                        // stays empty.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }, new Void[0]);
            }else{
                // Re-parses the activity's current report from its JSON text and uses it directly.
                report = CalronoHelper.parseJson(dataSource.getReport().toString());
                TaskExecutor.executeJson(loadingTask, new JSONObject(), true);
            }
        }

        return rootView;
    }

    /**
     * Orders nodes by sNo from highest to lowest; a missing sNo counts as 0. Example: sNo 1, 3, 2
     * sorts as 3, 2, 1.
     */
    class SNoComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject first, JSONObject second) {

            Integer firstNo = first.optInt("sNo");
            Integer secondNo = second.optInt("sNo");
            return secondNo.compareTo(firstNo);
        }
    }

    /**
     * Collects every node under report.nodes, then sorts them with SNoComparator; the sort is
     * stable, so ties keep key order. While walking, it adds to groupedNodeIds each id in the to
     * list of any action carrying an action-buttons summary. With no nodes object it returns an
     * empty list and leaves groupedNodeIds unchanged.
     */
    public ArrayList<JSONObject> getSortedNodes() {

        ArrayList nodes = new ArrayList<JSONObject>();
        // report must already be set; the loading task calls this only after assigning it.
        if(report.optJSONObject("nodes") == null){
            return nodes;
        }

        Iterator<String> iterator = report.optJSONObject("nodes").keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONObject returnValue = report.optJSONObject("nodes").optJSONObject(key);
            nodes.add(returnValue);
            JSONArray sactions = returnValue.optJSONArray("stageActions");
            if (sactions != null && sactions.length()>0){
                for(int i=0; i<sactions.length(); i++ ){
                    JSONObject action = sactions.optJSONObject(i);
                    if(action.optJSONObject(AppConstants.actionButtonsSummaryKey) != null){
                        for(int j=0; j<action.optJSONArray("to").length(); j++){
                            groupedNodeIds.add(action.optJSONArray("to").optString(j));
                        }
                    }
                }
            }
        }
        Collections.sort(nodes, new WorkflowNodeFragment.SNoComparator());
        return nodes;
    }

    private void noOp() {

    }

}
