package mobi.calrono.appsv2.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filters of an app's report list. Reads the app's filter definitions ("filterMeta"), its id
 * ("appId") and the current choice ("filter"); each row opens a picker that answers with
 * filterId and selectedList (a user row's, request code 3, with selected_users). Apply returns
 * the choice, keyed by filter id, as "data" and "filter".
 */
public class AppReportFilterActvity extends BaseActivity {
    public String appId;
    public ReportFilterAdapter adapter;
    JSONObject selection;

    /** The filter's choice; an empty array while it has none, which the date row adds to and hands to its custom date screen. */
    public JSONArray getFilterArray(String filterId) {
        return selection.has(filterId) ? selection.optJSONArray(filterId) : new JSONArray();
    }

    public void setFilterArray(String filterId, JSONArray values) {
        if (values == null || values.length() == 0) {
            selection.remove(filterId);
        } else {
            CalronoHelper.putSafe(selection, filterId, values);
        }
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.workflowModule;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_filter);
        appId = getIntent().getStringExtra("appId");
        selection = CalronoHelper.parseJson(getIntent().getStringExtra("filter"));
        if (selection == null) {
            selection = new JSONObject();
        }
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        DefaultTheme2 theme = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, theme);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ReportFilterAdapter(this, CalronoHelper.parseJsonArray(getIntent().getStringExtra("filterMeta")));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_filter, menu);
        getContentHelper().styleMenu(menu);
        getContentHelper().setStyledTitle(getString(R.string.filter));
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.baseline_close_24_b));
        getContentHelper().setNavigationClickListener(view -> finish());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.apply) {
            Intent intent = new Intent();
            intent.putExtra("data", selection.toString());
            intent.putExtra("filter", selection.toString());
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1 && data != null) {
            setFilterArray(data.getStringExtra("filterId"), CalronoHelper.parseJsonArray(data.getStringExtra(requestCode == 3 ? "selected_users" : "selectedList")));
            adapter.notifyDataSetChanged();
        }
    }
}
