/*
 * Shows a workflow report as a header, holding the app name and report id, above a RecyclerView
 * list built from the report's "stageActions" and the app's "stages". buildItems flattens each
 * stage into a title item followed by one item per recognized action, or a single "pending" item
 * when the stage has no entry, and tags each item with a "displyType" value for
 * WorkflowRecyclerAdapter. onCreateView binds the views, then calls bindHeader before setupList,
 * because buildItems and the adapter read the stages array that bindHeader caches. The back and
 * comment buttons hand control to the hosting AppFormActivity.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.WorkflowRecyclerAdapter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.workflowmeta.WorkflowUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFragment extends Fragment{

    View rootView;
    RecyclerView recyclerView;
    TextView nameView;
    TextView idView;
    ImageView backButton;
    ImageView commentButton;

    AppFormActivity activity;

    WorkflowRecyclerAdapter adapter;

    /**
     * Cached from the app JSON in bindHeader; buildItems uses it for stage labels and for pending
     * items, indexed in the same positions as the report's stageActions.
     */
    JSONArray stages;


    private void bindHeader(){

        Bundle args = getArguments();

        nameView.setText(activity.getAppJson().optString("appname"));
        idView.setText(activity.getReport().optString("repId"));

        stages = activity.getAppJson().optJSONArray("stages");

    }

    /**
     * Adds its tags to the given object in place and returns that object, so callers pass a clone
     * rather than the report's own action.
     */
    private JSONObject subActionJson(String stageName,JSONObject actionObj, boolean lastStage, boolean disableDivider){

        CalronoHelper.putSafe(actionObj,"displyType","wfSubActions");
        CalronoHelper.putSafe(actionObj,"lastStage",lastStage);
        CalronoHelper.putSafe(actionObj,"stageName",stageName);
        CalronoHelper.putSafe(actionObj, "disableDivider", disableDivider);


        return actionObj;
    }

    private JSONObject titleJson(String text, boolean lastStage, boolean isClosed){
        JSONObject jsonObject = new JSONObject();

        CalronoHelper.putSafe(jsonObject,"displyType","wfRepTitle");
        CalronoHelper.putSafe(jsonObject,"name",text);
        // The stage title is stored under both "name" and "status".
        CalronoHelper.putSafe(jsonObject,"status",text);
        CalronoHelper.putSafe(jsonObject,"lastStage",lastStage);
        CalronoHelper.putSafe(jsonObject,"closed",isClosed);

        return jsonObject;
    }

    private JSONObject userJson(JSONObject actionObj, boolean lastStage, boolean disableDivider){

        CalronoHelper.putSafe(actionObj,"displyType","wfUser");
        CalronoHelper.putSafe(actionObj,"lastStage",lastStage);
        CalronoHelper.putSafe(actionObj, "disableDivider", disableDivider);

        return actionObj;
    }

    /**
     * True only for a non-null, non-empty array whose last element has "action" equal to "close";
     * it sets the title item's "closed" flag.
     */
    private boolean lastActionIsClose(JSONArray actionsArr){
        if (actionsArr != null){
            if (actionsArr.length() > 0){
                JSONObject lastAObj = actionsArr.optJSONObject(actionsArr.length()-1);
                String lastAObjStr = lastAObj.optString("action");
                if (lastAObjStr.equals("close")){
                    return true;
                }
            }
        }
        return false;
    }

    private JSONArray buildItems(){

        JSONArray items = new JSONArray();

        // stageActions entries line up by index with the stages array: a present entry becomes a
        // title plus its action items, and an absent one becomes a pending copy of the stage at
        // the same index.
        JSONArray stageActionsArr = activity.getReport().optJSONArray("stageActions");

        for(int i = 0;i < stageActionsArr.length();i++){

            JSONObject stageActionObj = stageActionsArr.optJSONObject(i);

            boolean lastStage = false;

            if (i == stageActionsArr.length()-1){
                lastStage = true;
            }

            if (stageActionObj != null){

                String stageId = stageActionObj.optString("stage_id");
                String stageTitle = WorkflowUtils.getLabelForId(stages,stageId);

                JSONArray actions = stageActionObj.optJSONArray("actions");

                items.put(titleJson(stageTitle, lastStage, lastActionIsClose(actions)));

                if (actions != null) {

                    for (int j = 0; j < actions.length(); j++) {

                        boolean lastEntry = false;

                        // In effect lastEntry is true only for the final action, j == length-1;
                        // for example, with three actions only j = 2 gets it, which is passed as
                        // "disableDivider".
                        if(actions.length() != 1){
                            if (j == actions.length()-1){
                                lastEntry = true;
                            }
                        }else{
                            lastEntry = true;

                        }

                        JSONObject actionObj = actions.optJSONObject(j);

                        String actionMode = actionObj.optString("action");

                        // Each action is copied by serializing and re-parsing it so the added tags
                        // never touch the report JSON. "create", "assign" and "close" become
                        // wfUser items; "submit" and "linkApp" become wfSubActions items that
                        // carry the stage label; any other mode adds no item.
                        switch (actionMode) {

                            case "create":
                                JSONObject clonedJsonObject = CalronoHelper.parseJson(actionObj.toString());
                                userJson(clonedJsonObject,lastStage,lastEntry);
                                items.put(clonedJsonObject);
                                break;
                            case "assign":
                                JSONObject clonedJsonObject1 = CalronoHelper.parseJson(actionObj.toString());
                                userJson(clonedJsonObject1,lastStage,lastEntry);
                                items.put(clonedJsonObject1);
                                break;
                            case "close":

                                JSONObject clonedJsonObject2 = CalronoHelper.parseJson(actionObj.toString());
                                userJson(clonedJsonObject2,lastStage,lastEntry);
                                items.put(clonedJsonObject2);
                                break;
                            case "submit": {
                                String stageTitle1 = WorkflowUtils.getLabelForId(stages,stageActionObj.optString("stage_id"));
                                JSONObject clonedJsonObject3 = CalronoHelper.parseJson(actionObj.toString());
                                subActionJson(stageTitle1,clonedJsonObject3,lastStage,lastEntry);
                                items.put(clonedJsonObject3);
                                break;
                            }
                            case "linkApp": {
                                String stageTitle1 = WorkflowUtils.getLabelForId(stages,stageActionObj.optString("stage_id"));
                                JSONObject clonedJsonObject4 = CalronoHelper.parseJson(actionObj.toString());
                                subActionJson(stageTitle1,clonedJsonObject4,lastStage,lastEntry);
                                items.put(clonedJsonObject4);
                                break;
                            }

                        }

                    }
                } else {
                    // A stage entry without an "actions" array still gets its title item; the
                    // toast only tells the user that actions are missing.
                    Toast.makeText(activity, R.string.action_not_found, Toast.LENGTH_LONG).show();
                }

            }else{
                // Copied before tagging so the cached stages array is not changed.
                JSONObject pendingObj = CalronoHelper.parseJson(stages.optJSONObject(i).toString());
                CalronoHelper.putSafe(pendingObj, "displyType", "pending");
                items.put(pendingObj);
            }

        }

        return items;
    };

    private void setupList(){

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        JSONObject reportJsonObject = CalronoHelper.parseJson(activity.getReport().toString());
        JSONObject appJsonObject = activity.getAppJson();


        // buildItems runs once here, so the list reflects the report as it was when the view was
        // created.
        adapter = new WorkflowRecyclerAdapter(activity, buildItems(), stages);
        recyclerView.setAdapter(adapter);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_workflow_report, container, false);

        // The host must be an AppFormActivity, since every data lookup and both button actions go
        // through it.
        activity = (AppFormActivity) getActivity();

        recyclerView = rootView.findViewById(R.id.recyclerView);
        nameView = rootView.findViewById(R.id.name);
        idView = rootView.findViewById(R.id.id);
        backButton = rootView.findViewById(R.id.imageView1);
        commentButton = rootView.findViewById(R.id.comment);

        bindHeader();

        setupList();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBack();
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the app id, the report's "_id" and whether WorkflowUtils considers the
                // report closed.
                activity.openComments(activity.getAppId(),activity.getReport().optString("_id"), WorkflowUtils.isWorkflowClosed(activity.getReport()));
            }
        });




        return rootView;
    }
}
