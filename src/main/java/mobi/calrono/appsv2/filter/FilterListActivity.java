/*
 * Presents a filter's options as a multi-select list and returns the chosen option objects.
 * onCreate reads the "filter" and "selectedList" extras, flags the options whose "_id" appears in
 * selectedList, and hands the options to FilterOptionAdapter. Each item tap flips an option's
 * "selected" flag and keeps selectedItems in step. Apply returns the selected objects with the
 * filter's "_id" under result code 1, or shows a toast when nothing is chosen.
 */
package mobi.calrono.appsv2.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterListActivity extends BaseActivity {
    JSONArray options = new JSONArray();
    String title;
    ListView listView;
    Toolbar toolbar;
    JSONObject filterObject;
    FilterOptionAdapter adapter;
    public DefaultTheme2 themeConfig;
    public JSONArray selectedList;
    /**
     * Holds the very option objects the adapter displays, so flag changes made through either one
     * are seen by both.
     */
    ArrayList<JSONObject> selectedItems = new ArrayList<>();

    private void bindViews() {
        // Bind views from layout
        listView = findViewById(R.id.list);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
    }
    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.workflowModule;
    }

    /**
     * Each selected entry is matched to the first option with the same "_id", and entries with no
     * match are ignored. A duplicated id in selectedList adds the same option to selectedItems
     * twice.
     */
    private void markSelectedOptions(){
        if(options != null){
            if(selectedList != null){
                for(int j = 0; j < selectedList.length(); j++){
                    for(int i = 0; i < options.length(); i++){
                        if(options.optJSONObject(i).optString("_id").equals(selectedList.optJSONObject(j).optString("_id"))){
                            CalronoHelper.putSafe(options.optJSONObject(i), "selected", true);
                            selectedItems.add(options.optJSONObject(i));
                            break;
                        }
                    }

                }
            }
        }
    }

    private void setupList(){
        // Filters marked "server" start with an empty adapter and skip marking, so selectedItems
        // begins empty.
        if(filterObject.optBoolean("server")){
            adapter = new FilterOptionAdapter(this, new JSONArray());
        }else{
            options = filterObject.optJSONArray("options");
            markSelectedOptions();
            adapter = new FilterOptionAdapter(this, options);
        }
        listView.setAdapter(adapter);
    }

    private void setupListeners(){
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
               // The item is read from the adapter's own array, so the tap works with whatever
               // list the adapter currently holds.
               JSONObject current = adapter.items.optJSONObject(i);
               // The flag and the list membership flip together, which keeps the two views of the
               // selection consistent.
               CalronoHelper.putSafe(current, "selected", !current.optBoolean("selected"));

                if(selectedItems.contains(current)){
                   selectedItems.remove(current);
               }else{
                   selectedItems.add(current);
               }

               adapter.notifyDataSetChanged();
            }
        });
    }

    public void setupToolbar() {
        themeConfig = new DefaultTheme2(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        getToolbar().setTitleTextColor(themeConfig.primaryTextColor);
        toolbar.setBackgroundColor(themeConfig.backgroundColor);
        applyStatusBarStyle(themeConfig.getSurfaceColor());
    }

    public void readIntentExtras(){
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        } else {
            // When the caller passes no "title", the generic filter string is used.
            title = getString(R.string.filter);
        }

        filterObject = CalronoHelper.parseJson(getIntent().getStringExtra("filter"));

        if(getIntent().getStringExtra("selectedList") != null){
            selectedList = CalronoHelper.parseJsonArray(getIntent().getStringExtra("selectedList"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_list);
        // Order matters here. The toolbar must be found before setupToolbar styles it, and the
        // extras must be read before setupList uses filterObject and selectedList.
        bindViews();
        setupToolbar();
        readIntentExtras();
        setupList();
        setupListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.report_filter, menu);
        getContentHelper().styleMenu(menu);
        getContentHelper().setStyledTitle(title);
        getContentHelper().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.baseline_close_24_b));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.apply:
                // Each selected option object is placed in the output array whole, including its
                // "selected" flag.
                JSONArray selectedArray = new JSONArray(selectedItems);

                if(selectedArray.length() > 0){
                    Intent intent = new Intent();
                    intent.putExtra("selectedList", selectedArray.toString());
                    intent.putExtra("filterId", filterObject.optString("_id"));
                    // Result code 1 is used here, as in FilterCustomDateActivity, rather than
                    // RESULT_OK.
                    setResult(1, intent);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), getString(R.string.filter_error_empty_list), Toast.LENGTH_LONG).show();
                }
                break;
        }
        return true;
    }
}
