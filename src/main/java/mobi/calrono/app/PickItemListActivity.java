/*
 * Shows a list of choices passed as a JSON array string in the "source" extra and returns the one
 * the user taps. onCreate sets up the themed toolbar, the list and its click listener, reads the
 * extras, and only then builds the adapter from the items and the action. A tap puts the chosen
 * value and its position into the result intent with code 1 and closes the screen. The toolbar
 * title and close icon are set when the options menu is created.
 */
package mobi.calrono.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.DefaultTheme2;

import org.json.JSONArray;

public class PickItemListActivity extends BaseActivity {

    PickItemAdapter itemsAdapter;
    ListView itemsList;
    Toolbar toolbar;
    DefaultTheme2 themeConfig;
    String action, label;
    JSONArray items;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView lblView = view.findViewById(R.id.listItem);
            Intent result = new Intent();
            // For "address" the caller gets the whole JSON object at that position; for any other
            // action it gets the text shown in the row's listItem view.
            if(action.equals("address")){
               result.putExtra("selected", items.optJSONObject(position).toString());
            }else{
               result.putExtra("selected", lblView.getText().toString());
            }


            result.putExtra("position", position);
            // Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, so the caller must check
            // for 1.
            setResult(1, result);

            finish();
        }
    };

    private void readIntentExtras() {
        Intent intent = getIntent();

        action = intent.getStringExtra("action");
        label = intent.getStringExtra("lbl");
        // The list items, the action that selects how a pick is returned, and the toolbar title
        // all come from the starting intent.
        items = CalronoHelper.parseJsonArray(intent.getStringExtra("source"));
    }

    private void setupAdapter() {
        itemsAdapter = new PickItemAdapter(
                items,
                this,
                action);

        itemsList.setAdapter(itemsAdapter);
    }

    public void setupToolbar() {


        setSupportActionBar(toolbar);

        themeConfig = new DefaultTheme2(getApplicationContext());
        // contentHelper is created here, before the options menu is built, because
        // onCreateOptionsMenu styles the toolbar through it.
        contentHelper = new ToolbarStyler(toolbar, themeConfig);

        applyStatusBarStyle(themeConfig.surfaceColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_item_list);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setupToolbar();

        itemsList = (ListView) findViewById(R.id.itemsList);
        itemsList.setOnItemClickListener(itemClickListener);
        itemsList.setDividerHeight(CalronoHelper.dpToPx(1, this));

        readIntentExtras();

        // Runs after readIntentExtras, because the adapter needs items and action.
        setupAdapter();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The title comes from the "lbl" extra; returning true keeps the menu shown.
        contentHelper.setStyledTitle(label);
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.close_vector));

        contentHelper.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
