/*
 * Seeds a workflow payload for every listed action, shows one tappable row per action, and submits
 * them together. onCreateView fills the activity's shared nodesById map, which
 * WorkflowActionFragment also edits, keyed by each action's _id. A tapped row opens that action's
 * page on the back stack. done checks each payload in list order, writes stageActions and stageId
 * onto the current node, then calls the target fragment's onActivityResult directly, so a target
 * fragment must be set before this fragment is shown.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The actions of the pressed button that need the user (assignee, comment, tags): one row each,
 * opening that action's page. Done checks every action's payload in nodesById and hands the
 * button's actions back to the form page (the target fragment), which submits the stage.
 */
public class ActionsFragment extends Fragment {
    /**
     * Shared with the action pages: its nodesById map holds the payload each action's page edits.
     */
    WorkflowActivity activity;
    JSONArray actions;
    String buttonId;
    /**
     * Child i is the row for action i; done colours a row by that index, so rows must stay in
     * action order.
     */
    LinearLayout actionList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.workflow_actions_fragment, container, false);
        activity = (WorkflowActivity) getActivity();
        // The "actions" and "buttonId" arguments must be present; buttonId is passed to
        // buildActionPayload and to each action's page.
        actions = CalronoHelper.parseJsonArray(getArguments().getString("actions"));
        buttonId = getArguments().getString("buttonId");
        actionList = rootView.findViewById(R.id.actionList);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // The payload is created here as WorkflowActionFragment would, so an action that is
            // never opened is still submitted.
            if (activity.nodesById.get(action.optString("_id")) == null) {
                // Only a missing payload is seeded, so when the view is rebuilt on returning from
                // an action page, the edits made there are kept.
                activity.nodesById.put(action.optString("_id"), activity.buildActionPayload(action, buttonId, null));
            }
            TextView row = (TextView) inflater.inflate(R.layout.workflow_action_row, actionList, false);
            row.setText(label(action));
            row.setOnClickListener(view -> openAction(action));
            actionList.addView(row);
        }
        rootView.findViewById(R.id.btDone).setOnClickListener(view -> done());
        return rootView;
    }

    /** The action's name as WorkflowActionFragment shows it: its title, or for an assign its prompt or assign label. */
    private String label(JSONObject action) {
        // A non-assign action shows the attendance check-in name for "attendanceCheckin" and its
        // raw type string otherwise.
        if (!action.optString("type").equals("assign")) {
            return action.optString("type").equals("attendanceCheckin") ? getString(R.string.attnd_checkin_action_name) : action.optString("type");
        }
        // Any mode other than "auto" is labelled as a user pick.
        if (!action.optString("mode").equals("auto")) return getString(R.string.select_user);
        // Only the first entry of "to" decides the label; a missing array or entry leaves to null,
        // the empty switch key and the group label.
        JSONObject to = action.optJSONArray("to") == null ? null : action.optJSONArray("to").optJSONObject(0);
        switch (to == null ? "" : to.optString("type")) {
            case "creator": return getString(R.string.assign_to_creator);
            case "assigner": return getString(R.string.assign_to_assigner);
            case "manager": return getString(R.string.auto_assign_to_manager);
            case "self": return getString(R.string.self_assign);
            // For example, a first "to" entry with type "user" gives the assign-to-user text, a
            // space, then that entry's name.
            case "user": return getString(R.string.assign_to_user) + " " + to.optString("name");
            default: return getString(R.string.auto_assign_to_group);
        }
    }

    private void openAction(JSONObject action) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action.toString());
        bundle.putString("buttonId", buttonId);
        Fragment fragment = new WorkflowActionFragment();
        fragment.setArguments(bundle);
        // Replacing the layout on the back stack lets Back return here, where onCreateView
        // rebuilds the rows and keeps the stored payloads.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout, fragment, "wfAction")
                .addToBackStack("wfAction")
                .commit();
    }

    /** The error of the first action that still needs the user, or 0 when all are complete. */
    private int missingInput(JSONObject action, JSONObject payload) {
        // Rules run in order (comment, manual assign, tags), so an action missing both a required
        // comment and a user reports only the comment.
        if (action.optJSONObject("comment") != null && action.optJSONObject("comment").optBoolean("required")
                && payload.optString("comment").trim().equals("")) {
            return R.string.comment_required;
        }
        // Only mode "manual" demands a non-empty "to" array here.
        if (action.optString("type").equals("assign") && action.optString("mode").equals("manual")
                && (payload.optJSONArray("to") == null || payload.optJSONArray("to").length() == 0)) {
            return R.string.select_user;
        }
        // A tag pick is demanded only when the action offers more than one tag; with one tag or
        // none, an empty payload passes.
        if (action.optJSONArray("tags") != null && action.optJSONArray("tags").length() > 1
                && (payload.optJSONArray("tags") == null || payload.optJSONArray("tags").length() == 0)) {
            return R.string.select_tag;
        }
        return 0;
    }

    private void done() {
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            // Every action has a payload because onCreateView seeded any that were missing.
            int error = missingInput(action, activity.nodesById.get(action.optString("_id")));
            if (error != 0) {
                ((TextView) actionList.getChildAt(i)).setTextColor(Color.RED);
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                // The first failure stops the submit, so only one row turns red and one toast
                // shows per tap.
                return;
            }
        }
        JSONArray allActions = CalronoHelper.parseJsonArray(getArguments().getString("all_actions"));
        CalronoHelper.putSafe(activity.getCurrentNode(), "stageActions", activity.getNodeList());
        // stage_id is read from the first of all_actions, so that array must not be empty.
        CalronoHelper.putSafe(activity.getCurrentNode(), "stageId", allActions.optJSONObject(0).optString("stage_id"));
        Intent data = new Intent();
        // Only the first of this button's actions goes back as "action"; the full list goes back
        // as all_actions.
        data.putExtra("action", actions.optJSONObject(0).toString());
        data.putExtra("all_actions", allActions.toString());
        data.putExtra("temp_location_id", getArguments().getString("temp_location_id"));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
    }
}
