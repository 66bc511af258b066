/*
 * Shows one record's fields as a read-only list in a RecyclerView inside the form host activity.
 * onCreateView runs a fixed sequence: inflate the layout, find the list, read the arguments into
 * fields, then fill the report, so each step reads state the one before it set. The arguments pick
 * one of three paths. A conflict report loads the app from the offline store for the current
 * account. A repeating-field view builds a passed field array against the working copy. A page
 * view builds the host's fields for fieldId against the node, after gathering one matching stage
 * comment.
 */
package mobi.calrono.appsv2.fieldholders;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.database.OfflineSyncManager;
import mobi.calrono.app.stages.StageRecord;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.FieldListAdapter;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.PageConfig;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFragment extends RecordDetailFragment {

    String appId;
    View rootView;
    public JSONObject app;
    AppFormActivity host;
    FieldListBuilder loader;
    FieldListAdapter adapter6;
    ArrayList<JSONObject> items;
    Activity activity;
    boolean repeatingFieldDisplay = false;
    RecyclerView recyclerView4;
    String fieldId;
    JSONObject nodeJson;
    JSONObject workingCopy;
    boolean conflictReport = false;
    JSONArray allFields;
    /**
     * Filled only by addStageComment, which adds at most one entry per call.
     */
    List<JSONObject> comments = new ArrayList<>();

    /**
     * Finds the stage for fieldId in the app's page config, then scans the node's stageActions in
     * order, skipping any whose action is create, for the first action on that stage with a
     * non-empty comment. For actions [create on S with comment a, approve on S with no comment,
     * approve on S with comment ok], only the third is copied, tagged with type comment and added.
     */
    private void addStageComment() {
        PageConfig page = new PageConfig(host.getAppJson());
        JSONObject stage = page.findStage(this.fieldId);
        // A field with no stage, or a node with no stageActions, ends the call with nothing added.
        if(stage == null) return;
        JSONArray stageActions = nodeJson.optJSONArray("stageActions");
        if(stageActions == null) return;
        for (int i = 0; i < stageActions.length(); i++) {
            JSONObject stageAction = stageActions.optJSONObject(i);
            if(stageAction.optString("action").equals("create")){
                continue;
            }
            // picking only first matched stage
            if(stageAction.optString("stage_id").equals(stage.optString("_id")) && !stageAction.optString("comment").equals("")){
                JSONObject comment = CalronoHelper.parseJson(stageAction.toString());
                CalronoHelper.putSafe(comment,"type","comment");
                comments.add(comment);
                return;
            }
        }
    }

    /**
     * Requires an arguments bundle; copies fieldId, appId and the mode flags, and parses the node
     * and working copy strings, all of which populateReport reads afterwards.
     */
    private void readArguments() {
        Bundle args = getArguments();
        fieldId = args.getString("fieldId");
        conflictReport = args.getBoolean("conflict_report", false);
        repeatingFieldDisplay = args.getBoolean("repeatingFieldDisplay", false);
        boolean parallelWf = args.getBoolean("parallelWF", false);
        appId = args.getString("appId");

        nodeJson = CalronoHelper.parseJson(args.getString("node"));

        workingCopy = CalronoHelper.parseJson(args.getString("workingCopy"));
        // Outside conflict mode the activity is cast unconditionally, so it must be an
        // AppFormActivity or the cast throws.
        if (!conflictReport || getActivity() instanceof AppFormActivity)
            host = (AppFormActivity) getActivity();
        // The builder is switched to read-only before any fields are built from it.
        loader = new FieldListBuilder(host, true, false);
        loader.setReadOnly(true);
        new WorkflowFieldResolver("data_fetch");
    }

    private void findRecyclerView() {
        recyclerView4 = rootView.findViewById(R.id.recyclerView);
    }

    private void populateReport() {
        // Conflict path: sets activity, which setupLayoutManager reads, then loads the app stored
        // under appId for the cached current account.
        if(conflictReport){
            activity= this.getActivity();
            OfflineSyncManager dbHelper = new OfflineSyncManager((FragmentActivity) this.activity);
            StageRecord rec = dbHelper.findApp(appId, CacheStore.getString(activity,"currentAccountId"));
            // With no stored app the user sees a toast and the activity is finished; the rest of
            // this branch does not run.
            if (rec == null) {
                Toast.makeText(activity, R.string.app_not_available, Toast.LENGTH_LONG).show();
                activity.finish();
                return;
            }
            app = rec.getData();

            host.getToolbar().setTitle(app.optString("appname"));
            // This branch sets only the title, the layout manager and back navigation; it builds
            // no items and sets no adapter.
            setupLayoutManager();

            host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
        else if (repeatingFieldDisplay){
            host.getToolbar().setTitle(host.getAppJson().optString("appname"));
            allFields = CalronoHelper.parseJsonArray(getArguments().getString("allFields"));
            // buildFields gets a second array parsed from the text of allFields, separate from the
            // array kept in allFields.
            items = loader.buildFields(CalronoHelper.parseJsonArray(allFields.toString()), workingCopy, "dataFetchSub");
            setupAdapter();
        }
        else {
            host.getToolbar().setTitle(host.getAppJson().optString("appname"));

            // Runs before the fields are built, so comments holds any matching stage comment
            // before the adapter is set.
            addStageComment();

            // The page's fields are looked up by fieldId and re-parsed from text; their values
            // come from nodeJson.
            allFields = CalronoHelper.parseJsonArray(host.getPageFieldsById(fieldId).toString());
            items = loader.buildFields(CalronoHelper.parseJsonArray(allFields.toString()), nodeJson, "dataFetchSub");
            setupAdapter();
        }
    }

    /**
     * Reads activity, which only the conflict path assigns, and that path assigns it just before
     * calling this.
     */
    public void setupLayoutManager() {
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(activity.getApplicationContext());
        layoutManager2.setReverseLayout(false);
        recyclerView4.setLayoutManager(layoutManager2);
        recyclerView4.setItemAnimator(new DefaultItemAnimator());
    }


    /**
     * Binds items to a new adapter that receives this fragment, then replaces any layout manager
     * with a fresh vertical one that has item prefetch turned off.
     */
    public void setupAdapter() {

        recyclerView4.setItemAnimator(new DefaultItemAnimator());
        adapter6 = new FieldListAdapter(this, items);

        recyclerView4.setAdapter(adapter6);
        recyclerView4.setHasFixedSize(true);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(host.getApplicationContext());
        layoutManager2.setItemPrefetchEnabled(false);
        layoutManager2.setReverseLayout(false);
        recyclerView4.setLayoutManager(layoutManager2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.report_view_fragment, container, false);

        setHasOptionsMenu(true);
        findRecyclerView();
        readArguments();
        populateReport();
        host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host, R.drawable.ic_arrow_back_24px));

        return rootView;
    }
}
