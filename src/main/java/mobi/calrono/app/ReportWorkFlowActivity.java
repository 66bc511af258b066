/*
 * Shows a report's workflow screen: the "name" and "repId" extras fill the header, and the back
 * button closes the screen. The "appData" extra is parsed and wrapped in a PageConfig. The stage
 * actions, the stashed working copy and the parcelled report details are also read from the
 * intent.
 */
package mobi.calrono.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.PageConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportWorkFlowActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    WorkflowRecyclerAdapter adapter;
    TextView nameText;
    TextView idText;
    ImageView backButton;
    public JSONObject appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_report);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        nameText = (TextView) findViewById(R.id.name);
        idText = (TextView) findViewById(R.id.id);

        backButton = (ImageView) findViewById(R.id.imageView1);
        // Two statements share this line: appData is parsed from the "appData" extra, and the
        // list's item animator is created.
        appData = CalronoHelper.parseJson(getIntent().getStringExtra("appData"));   DefaultItemAnimator changeItemAnimator = new DefaultItemAnimator();
        PageConfig config = new PageConfig(appData);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(changeItemAnimator);
        JSONArray stageActions = CalronoHelper.parseJsonArray(getIntent().getStringExtra("stageActions"));
        // The working copy is looked up in ObjectStash under the "workingCopyUUID" extra, the same
        // extra name ReportSearchActivity uses when it stashes a row. The stored object must be a
        // JSONObject for this cast.
        JSONObject fieldData = (JSONObject) ObjectStash.take(getIntent().getStringExtra("workingCopyUUID"));
        String actionString = getIntent().getStringExtra("appId");
        ParcelableJsonPair reportDetails = getIntent().getParcelableExtra("reportDetails");

        recyclerView.setAdapter(adapter);
        nameText.setText(getIntent().getStringExtra("name"));
        idText.setText(getIntent().getStringExtra("repId"));
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                ReportWorkFlowActivity.this.finish();
            }
        });


    }

}
