/*
 * Lets the user pick inventory filter options grouped under headers and hands the chosen set back
 * to the screen that opened it. Selections start from the JSON array in the "filters" extra and
 * are kept in selectedFilters, keyed by header id. Every header fetch sends the current
 * selections, with the account and user ids, in a multipart "bulkData" form part. The returned
 * headers fill one list, and the options of the header passed to showHeaderItems fill the other.
 * toggleFilterOption edits the selections for that shown header, Apply returns them in the
 * "filter" extra, and reset clears them and fetches again.
 */
package mobi.calrono.app.inventory;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.InventoryTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryFilterActivity extends BaseActivity 
{
    Toolbar         toolbar;
    RecyclerView    headerList,
                    itemList;

    TextView        closeButton,
                    applyButton;

    InventoryTheme  styleHelper;

    ProgressBar     loader;

    FilterHeaderAdapter headerAdapter;

    FilterOptionsAdapter itemAdapter;

    MyCall<ResponseBody>   pendingCall;
    /**
     * Header whose options are on screen; set only by showHeaderItems, and toggleFilterOption
     * reads its "_id" to pick which selection list to change.
     */
    JSONObject      selectedHeader;
    /**
     * Set by selectHeader only when a non-restoring fetch shows the first header; the reset action
     * sets it back to null.
     */
    public String   selectedHeaderId;
    public ArrayList<String> selectedOptions;
    /**
     * True from the moment a fetch is enqueued until any one of its four callbacks runs.
     */
    private Boolean requestInFlight = false;

    
    /**
     * Maps header id to chosen option ids, keeping insertion order so the JSON built from it lists
     * headers in the order they were first added. Lists loaded from the intent may be empty, while
     * toggling removes a header once its list empties.
     */
    public LinkedHashMap<String, ArrayList<String>> selectedFilters
        = new LinkedHashMap<>();

    public boolean isRequestInFlight() 
    {
        return requestInFlight;
    }

    /**
     * Null lists match only each other; otherwise the sizes must agree and every element of b must
     * be in a, so order is ignored: [x, y] against [y, x] gives true, while [x] against [x, y]
     * stops at the size check.
     */
    public boolean sameOptions(ArrayList<String> a, ArrayList<String> b) 
    {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        return a.containsAll(b);
    }

    /**
     * Builds the array sent to the server and returned on Apply, skipping headers with no options:
     * {h1: [o1, o2], h2: []} becomes [{"_id": "h1", "options": ["o1", "o2"]}].
     */
    private JSONArray buildFilterJson() 
    {
        JSONArray result = new JSONArray();

        for (Map.Entry<String, ArrayList<String>> entry : selectedFilters.entrySet()) 
        {
            ArrayList<String> optionIds = entry.getValue();

            if (optionIds.size() > 0) 
            {
                JSONObject item = new JSONObject();

                CalronoHelper.putSafe(item, "_id", entry.getKey());
                CalronoHelper.putSafe(item, "options", new JSONArray(optionIds));

                result.put(item);
            }
        }

        return result;
    }

    /**
     * Returns the first header whose "_id" equals id, or null when none matches.
     */
    private JSONObject findHeaderById(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optJSONObject(i).optString("_id").equals(id)) {
                return array.optJSONObject(i);
            }
        }
        return null;
    }

    private void bindViews() 
    {
        headerList  = (RecyclerView)findViewById(R.id.filterHeaders);
        itemList    = (RecyclerView)findViewById(R.id.filterItems);
        toolbar     = (Toolbar)findViewById(R.id.tool_bar);
        applyButton = (TextView)findViewById(R.id.applyBtn);
        closeButton = (TextView)findViewById(R.id.closeBtn);
        loader      = (ProgressBar)findViewById(R.id.loader);
    }

    private void setUpLists() 
    {
        //header list
        headerList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        headerAdapter = new FilterHeaderAdapter(this);
        headerList.setAdapter(headerAdapter);

        //list of options
        itemList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        itemAdapter = new FilterOptionsAdapter(this);
        itemList.setAdapter(itemAdapter);
    }

    /**
     * Seeds selectedFilters before the first fetch, so the first request already carries the
     * incoming selections.
     */
    private void loadFiltersFromIntent() {
        String filtersJson = getIntent().getStringExtra("filters");

        JSONArray filterArray = CalronoHelper.parseJsonArray(filtersJson);

        // A null or empty parsed array leaves the map empty, which the first fetch then sends
        // without a "filters" key.
        if (filterArray == null || filterArray.length() == 0) {
            return;
        }

        for (int i = 0; i < filterArray.length(); i++) {

            JSONObject filter = filterArray.optJSONObject(i);
            if (filter == null) continue;

            ArrayList<String> optionIds = new ArrayList<>();

            JSONArray options = filter.optJSONArray("options");

            for (int j = 0; j < options.length(); j++) {
                optionIds.add(options.optString(j));
            }

            // If the same header id appears twice, the later entry replaces the earlier one.
            selectedFilters.put(
                    filter.optString("_id"),
                    optionIds
            );
        }
    }

    /**
     * Copies each entry of the header's "options" array as a string into a new selectedOptions
     * list, replacing the previous list rather than editing it.
     */
    private void selectHeader(JSONObject headerJson) {
        selectedHeaderId = headerJson.optString("_id");

        ArrayList<String> options = new ArrayList<>();
        JSONArray array = headerJson.optJSONArray("options");

        for (int j = 0; j < array.length(); j++) {
            options.add(array.optString(j));
        }

        selectedOptions = options;
    }

    private void setUpButtons() 
    {
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) 
            {
                finish();
            }
        });

        applyButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
                // Headers whose option lists are empty do not appear in the result.
                JSONArray filterJson = buildFilterJson();

                Intent resultIntent = new Intent();
                resultIntent.putExtra("filter", filterJson.toString());

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    public void setUpToolbar()
    {
        styleHelper = new InventoryTheme(getApplicationContext());
        contentHelper = new ToolbarStyler(this.toolbar, styleHelper);
        setSupportActionBar(toolbar);
        applyStatusBarStyle(styleHelper.statusBarColor);
    }

    /**
     * Adds the option's id to the shown header's list or removes it if present. With h1 at [o1],
     * toggling o1 empties the list and drops h1 from the map; toggling o2 on a header with no
     * entry creates [o2].
     */
    public void toggleFilterOption(JSONObject option) 
    {
        ArrayList<String> existingOptions = selectedFilters.get(selectedHeader.optString("_id"));

        if (existingOptions != null) 
        {
            if (existingOptions.contains(option.optString("_id"))) 
            {
                existingOptions.remove(option.optString("_id"));

                if (existingOptions.size() == 0) 
                {
                    selectedFilters.remove(selectedHeader.optString("_id"));
                }
            } 
            else  
                existingOptions.add(option.optString("_id"));
        } 
        else 
        {
            ArrayList<String> newOptions = new ArrayList<>();
            newOptions.add(option.optString("_id"));
            selectedFilters.put(
                    selectedHeader.optString("_id"),
                    newOptions
            );
        }

        // Only the header adapter is refreshed here; the options adapter is left as it is.
        headerAdapter.notifyDataSetChanged();
    }

    /**
     * With restoreSelection false the first returned header is shown and recorded through
     * selectHeader. With true, the header whose id equals restoreHeaderId is shown, falling back
     * to the first, and selectHeader is not called.
     */
    public void fetchInventoryFilters(final boolean restoreSelection, final String restoreHeaderId) {
        JSONObject obj = new JSONObject();
        CalronoHelper.putSafe(obj, "accountId", getAccountId());
        CalronoHelper.putSafe(obj, "userId", getUserId());

        JSONArray filterArray = buildFilterJson();
        // buildFilterJson never returns null, so the key is left out only when no header has a
        // chosen option.
        if (filterArray != null && filterArray.length() > 0) {
            CalronoHelper.putSafe(obj, "filters", filterArray);
        }

        // Build requestBody
        MultipartBody.Builder mpartEntity = new MultipartBody.Builder();
        mpartEntity.setType(MultipartBody.FORM);
        mpartEntity.addFormDataPart("bulkData", obj.toString());
        final MultipartBody requestBody = mpartEntity.build();

        // Cancel previous call
        if (pendingCall != null) {
            // The earlier request is cancelled before the reference is replaced, so pendingCall
            // only ever tracks the latest fetch.
            pendingCall.cancel();
        }
        requestInFlight = true;
        // Make new API call
        InventoryApi api = RetrofitFactory.createRetrofit(getApplicationContext()).create(InventoryApi.class);
        pendingCall = api.filtersMeta(requestBody);
        pendingCall.enqueue(new Callback<ResponseBody>() {
                 @Override
                 public void onNetworkError(IOException exp) {
                     loader.setVisibility(View.GONE);
                     requestInFlight = false;
                 }

                 @Override
                 public void onFailure(final Throwable exp) {
                     loader.setVisibility(View.GONE);
                     requestInFlight = false;
                 }

                 @Override
                 public void onError(final String error) {
                     loader.setVisibility(View.GONE);
                     requestInFlight = false;
                 }

                 @Override
                 public void onSuccess(ResponseBody responseBody) {

                     loader.setVisibility(View.GONE);
                     requestInFlight = false;

                     JSONObject obj;
                     try {
                         // An unreadable body becomes an empty object, whose "success" reads
                         // false, so nothing but the loader changes.
                         obj = CalronoHelper.parseJson(responseBody.string());
                     } catch (Exception exp) {
                         obj = new JSONObject();
                     }

                     if (obj.optBoolean("success")) {

                         JSONArray headers = obj.optJSONArray("result");

                         // A response with "success" false changes nothing else, while a
                         // successful one with no headers shows the empty-filter toast.
                         if (headers != null && headers.length() > 0) {

                             headerAdapter.setHeaderItems(headers);
                             headerAdapter.notifyDataSetChanged();

                             if (!restoreSelection) {
                                 showHeaderItems(headers.optJSONObject(0));
                                 selectHeader(headers.optJSONObject(0));
                             } else {
                                 JSONObject matchedHeader = findHeaderById(headers, restoreHeaderId);

                                 if (matchedHeader != null) {
                                     showHeaderItems(matchedHeader);
                                 } else {
                                     showHeaderItems(headers.optJSONObject(0));
                                 }
                             }
                         } else {
                             Toast.makeText(getApplicationContext(), R.string.empty_inventory_filter,
                                     Toast.LENGTH_LONG).show();
                         }
                     }
                 }
             }
        );

        // The loader is shown after the request is enqueued; each callback hides it again.
        loader.setVisibility(View.VISIBLE);
    }

    public void showHeaderItems(JSONObject headerObject)
    {
        // Storing the header here is what lets later option toggles update the right entry of
        // selectedFilters.
        selectedHeader = headerObject;
        itemAdapter.loadOptions(headerObject);
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: intent filters are loaded before the fetch so they are sent, and the
        // adapters exist before the fetch so its callback can fill them. setUpToolbar also runs
        // before the options menu reads styleHelper.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inventory_filter);
        bindViews();
        loadFiltersFromIntent();

        setUpToolbar();
        setUpLists();

        //Load headers
        fetchInventoryFilters(
                false,
                null
        );

        setUpButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        TextView actionFilter = (TextView)menu.findItem(R.id.action_done)
                .getActionView()
                .findViewById(R.id.menuItemText);
        actionFilter.setTextSize(18);
        actionFilter.setText(getString(R.string.reset_all));
        // styleHelper is only assigned in setUpToolbar, which onCreate runs before this menu is
        // built.
        actionFilter.setTextColor(styleHelper.textColor);
        actionFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Reset empties every selection and fetches again with no filters, so the first
                // header is shown and recorded anew.
                selectedFilters.clear();
                if (selectedOptions != null) {
                    selectedOptions.clear();
                }
                selectedHeaderId = null;
                fetchInventoryFilters(
                        false,
                        null
                );

                headerAdapter.notifyDataSetChanged();
                itemAdapter.notifyDataSetChanged();
            }
        });

        getContentHelper().setNavigationIcon(
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_arrow_back_24px));
        getContentHelper().setStyledTitle(
                getString(R.string.filter));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a request still pending before the activity is torn down.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public String getScreenName() 
    {
        return null;
    }
}
