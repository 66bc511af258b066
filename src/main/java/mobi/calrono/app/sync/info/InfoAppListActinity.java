/*
 * Shows a list of JSON records for the current account, chosen by the "source" intent extra.
 * "apps" loads app metadata and "offlineApps" loads offline dropdowns. Any other value shows a
 * toast and closes the screen. onCreate wires the toolbar and a SyncInfoAdapter before starting
 * the load. Each load reads the database on a worker thread and fills the adapter on the main
 * thread. The title set in setupToolbar is later replaced in onCreateOptionsMenu by one chosen
 * from source.
 */
package mobi.calrono.app.sync.info;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.sync.SyncCallback;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONObject;

public class InfoAppListActinity extends BaseActivity implements SyncCallback {
    Toolbar toolbar;
    DefaultTheme2 controller;
    SyncInfoAdapter adapter;
    String source;

    @Override
    public String getScreenName() {
        return null;
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void loadApps() {
        // onPostExecute swaps in the new list and redraws every row. setItems only replaces the
        // reference, so the notify call is what refreshes the screen.
        AsyncTask<Void, Void, ArrayList<JSONObject>> task = new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
            @Override
            protected ArrayList<JSONObject> doInBackground(Void... voids) {
                return AppDatabase.getInstance(getApplicationContext()).getAppMetaList(getAccountId());
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> apps) {
                super.onPostExecute(apps);
                adapter.setItems(apps);
                adapter.notifyDataSetChanged();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadOfflineApps() {
        AsyncTask<Void, Void, ArrayList<JSONObject>> task = new AsyncTask<Void, Void, ArrayList<JSONObject>>() {
            @Override
            protected ArrayList<JSONObject> doInBackground(Void... voids) {
                // Same pattern as loadApps, but it reads the account's offline dropdown records.
                return AppDatabase.getInstance(getApplicationContext()).getOfflineDropdowns(getAccountId());
            }

            @Override
            protected void onPostExecute(ArrayList<JSONObject> apps) {
                super.onPostExecute(apps);
                adapter.setItems(apps);
                adapter.notifyDataSetChanged();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadItems() {
        // Calling equals on the literal means a missing extra (null source) falls through to the
        // toast-and-finish branch instead of throwing.
        if ("apps".equals(source)) {
            loadApps();
        } else if ("offlineApps".equals(source)) {
            loadOfflineApps();
        } else {
            Toast.makeText(getApplicationContext(), R.string.unknown_source, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onResult(String data) {

    }

    public void setupToolbar() {
        controller = new DefaultTheme2(InfoAppListActinity.this);
        // contentHelper must be set here, in onCreate, because onCreateOptionsMenu later uses it
        // for the navigation listener and title.
        contentHelper = new ToolbarStyler(toolbar, controller);
        applyStatusBarStyle(controller.getStatusBarStyle());

        contentHelper.setStyledTitle(getString(R.string.info));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_app_list_actinity);

        toolbar = findViewById(R.id.tool_bar);
        // source is read before loadItems and before menu creation, since both branch on it.
        source = getIntent().getStringExtra("source");

        setSupportActionBar(toolbar);
        setupToolbar();

        RecyclerView recyclerView = findViewById(R.id.list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        // The adapter exists before loadItems runs, because the background load writes its result
        // into it.
        adapter = new SyncInfoAdapter(this::onResult);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadItems();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_30);
        toolbar.setNavigationIcon(drawable);
        contentHelper.setNavigationClickListener((v) -> onBackClicked(v));

        // Only "apps" gets the my_apps title. Every other source, including "offlineApps", shows
        // product_info.
        contentHelper.setStyledTitle(getString("apps".equals(source) ? R.string.my_apps : R.string.product_info));
        return super.onCreateOptionsMenu(menu);
    }
}
