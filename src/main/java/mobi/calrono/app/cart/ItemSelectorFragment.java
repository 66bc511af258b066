/*
 * Drives a product picker that narrows offline products through five cascading levels: a main
 * value, value1, value2, a header list (value3) and the matching batch items. onCreate copies the
 * activity's current product map into selectedItems and starts an incremental product sync, and
 * onCreateView wires the views and labels and starts the first load. loadItems walks down the
 * levels on a serial background executor, reading each level's choices from AppDatabase with the
 * values chosen above it and publishing each level back to the UI thread. Picks from
 * SearchItemsFragment arrive through onActivityResult and reload the levels below them, and Apply
 * writes selectedItems back to the activity adapter.
 */
package mobi.calrono.app.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.cartdata.InventoryHeader;
import mobi.calrono.app.cartdata.adapters.InventoryDetailAdapter;
import mobi.calrono.app.cartdata.adapters.InventoryHeaderAdapter;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.inventory.InventoryActivity2;
import mobi.calrono.app.inventory.InventoryApi;
import mobi.calrono.app.inventory.InventoryNavigator;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;
import mobi.calrono.app.views.BoldTextView;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.InventoryTheme;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemSelectorFragment extends Fragment {

    View rootView;

    InventoryActivity2 activity;

    SemiBoldAutoHideTextView applyButton;
    CalronoTextView closeButton;

    LinearLayout select1Layout;
    LinearLayout select2Layout;

    /**
     * Chosen value for level 1; value2, the headers and the batches all filter on it.
     */
    public String value1;
    public String value2;
    public String value3;
    /**
     * Top-level choice; every lower database query filters on it.
     */
    public String mainValue;

    BoldTextView selectedItem1;
    BoldTextView selectedItem2;
    BoldTextView selectedItemMain;

    RecyclerView filterHeaders;
    RecyclerView filterItems;

    private TextView mainSelectionText;
    private TextView selection1Text;
    private TextView selection2Text;
    private TextView filterHeaderName;
    private TextView filterSizeName;


    InventoryDetailAdapter itemAdapter;
    InventoryHeaderAdapter headerAdapter;

    /**
     * The activity's "offline_filters" array. Entries 0 to 4 give the label and _id of the five
     * levels in order, and the whole array is passed to AppDatabase when synced products are
     * saved.
     */
    public JSONArray offlineFilters;

    /**
     * Set only when no sync time was stored, meaning the blocking first sync; the end of that
     * sync, success or failure, then runs loadItems(0, true).
     */
    boolean syncing = false;

    /**
     * False while a loadItems task is running and true once it has finished.
     */
    public boolean dataLoaded = false;

    /**
     * Working copy of the cart. onCreate replaces it with a copy of the activity's map, and Apply
     * writes it back.
     */
    public LinkedHashMap<String, JSONObject> selectedItems = new LinkedHashMap<>();


    /**
     * One filter _id per level, in level order: 0 main, 1 value1, 2 value2, 3 header, 4 batch.
     */
    String[] filterIds = new String[5];

    /**
     * Clears the chosen values below level val and empties the lists before that level is
     * reloaded; the value of level val itself is left for storeValue to overwrite. Example: val 1
     * nulls value2 and value3 but keeps mainValue and value1. Levels 0 to 3 empty both adapters,
     * level 4 empties only the batch list, and any other val does nothing.
     */
    private void resetSelection(int val) {
        switch (val) {
            case 0:
                value1 = null;
                value2 = null;
                value3 = null;
                headerAdapter.items = new ArrayList<>();
                headerAdapter.notifyDataSetChanged();
                itemAdapter.items = new ArrayList<>();
                itemAdapter.notifyDataSetChanged();
                break;
            case 1:
                value2 = null;
                value3 = null;
                headerAdapter.items = new ArrayList<>();
                headerAdapter.notifyDataSetChanged();
                itemAdapter.items = new ArrayList<>();
                itemAdapter.notifyDataSetChanged();
                break;
            case 2:
                value3 = null;
                headerAdapter.items = new ArrayList<>();
                headerAdapter.notifyDataSetChanged();
                itemAdapter.items = new ArrayList<>();
                itemAdapter.notifyDataSetChanged();
                break;
            case 3:
                headerAdapter.items = new ArrayList<>();
                headerAdapter.notifyDataSetChanged();
                itemAdapter.items = new ArrayList<>();
                itemAdapter.notifyDataSetChanged();
                break;
            case 4:
                itemAdapter.items = new ArrayList<>();
                itemAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The request codes are the level indexes that openSearchPage gave the search page. Code 0
     * takes value1 from selectedNames and reloads from level 2, code 1 takes value2 from
     * selectedCodes and reloads from level 3, and code 2 takes mainValue from selectedIds and
     * reloads from level 1. The "data" extra is an index into the list the search page showed, so
     * that list must not change in between. Results that are not RESULT_OK are ignored.
     */
    private void handleSelectionResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String name;
            int selectedIndex = data.getIntExtra("data", 0);
            name = activity.selectedNames.get(selectedIndex);
            value1 = name;
            selectedItem1.setText(name);
            // loadNext resets the lower levels and defaults each of them to its first value.
            loadItems(2, true);
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String code;
            code = activity.selectedCodes.get(data.getIntExtra("data", 0));
            value2 = code;
            selectedItem2.setText(code);
            loadItems(3, true);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String id;
            id = activity.selectedIds.get(data.getIntExtra("data", 0));
            mainValue = id;
            selectedItemMain.setText(id);
            loadItems(1, true);
        }
    }

    /**
     * Must run after bindViews, which finds the RecyclerViews, and before any loadItems, whose
     * progress updates write into both adapters.
     */
    private void setupRecyclers() {
        filterHeaders.setLayoutManager(new LinearLayoutManager(getActivity()));
        headerAdapter = new InventoryHeaderAdapter(getActivity(), this);
        filterHeaders.setAdapter(headerAdapter);
        filterItems.setLayoutManager(new LinearLayoutManager(getActivity()));
        itemAdapter = new InventoryDetailAdapter(getActivity(), this);
        filterItems.setAdapter(itemAdapter);
    }

    private void bindViews(View rootView) {
        LinearLayout select_main = rootView.findViewById(R.id.select_main);
        applyButton = rootView.findViewById(R.id.applyBtn);
        closeButton = rootView.findViewById(R.id.closeBtn);
        select1Layout = rootView.findViewById(R.id.select_1);
        select2Layout = rootView.findViewById(R.id.select_2);
        filterHeaders = rootView.findViewById(R.id.filterHeaders);
        filterItems = rootView.findViewById(R.id.filterItems);
        selectedItem2 = rootView.findViewById(R.id.selected_item_2);
        selectedItem1 = rootView.findViewById(R.id.selected_item_1);
        selectedItemMain = rootView.findViewById(R.id.selected_item_main);
        mainSelectionText       = rootView.findViewById(R.id.selection_item_main);
        selection1Text          = rootView.findViewById(R.id.selection_item_1);
        selection2Text          = rootView.findViewById(R.id.selection_item_2);
        filterHeaderName        = rootView.findViewById(R.id.filter_header_name);
        filterSizeName          = rootView.findViewById(R.id.filter_size_name);
    }

    private void onSelect1Click(View v) {
        openSearchPage(0);
    }

    private void onSelect2Click(View v) {
        openSearchPage(1);
    }

    private void onMainSelectClick(View v) {
        openSearchPage(2);

    }

    /**
     * With selected items, the close button asks before discarding them. With none, it finishes
     * the activity if the activity's product map is also empty, and otherwise only pops back.
     */
    private void onCloseClick(View v) {
        if (selectedItems.size() > 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.discard_confirmation_text));
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onDiscardAccepted(dialog, which))
                    .setNegativeButton(getString(R.string.no), null);
            builder.show();
        } else if (activity.adapter.getProductMap().size() == 0) {
            activity.finish();
        } else {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Needs at least one selected item. It replaces the activity adapter's product map with
     * selectedItems, notifies the target fragment with request code 3 and RESULT_OK, then pops
     * this screen.
     */
    private void onApplyClick(View v) {
        if (selectedItems.size() == 0) {
            Toast.makeText(activity, activity.getString(R.string.select_product), Toast.LENGTH_LONG).show();
        } else {
            activity.adapter.setProductMap(selectedItems);
            Fragment fragment = getTargetFragment();
            if (fragment != null)
                fragment.onActivityResult(3, Activity.RESULT_OK, new Intent());
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Runs on "yes" in confirmDiscard's dialog. selectedItems is dropped either way: it pops back
     * if the activity still has products and otherwise finishes the activity.
     */
    private void onDiscardConfirmed(DialogInterface dialog, int which) {
        if (activity.adapter.getProductMap().size() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    /**
     * Runs on "yes" in the close button's dialog and has the same outcome as onDiscardConfirmed.
     */
    private void onDiscardAccepted(DialogInterface dialog, int which) {
        if (activity.adapter.getProductMap().size() > 0) {
            activity.getSupportFragmentManager().popBackStack();
        } else {
            activity.finish();
        }
    }

    private void onBackClick(View v) {
        confirmDiscard();
    }

    /**
     * Replaces the holder container with SearchItemsFragment. i is both its "val" argument, which
     * picks the list shown, and the target request code, so the pick returns to
     * handleSelectionResult with the same i. The back-stack entry lets the search page pop back to
     * this fragment, whose onCreateView then reuses rootView.
     */
    private void openSearchPage(int i) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SearchItemsFragment();
        fragment.setTargetFragment(this, i);
        Bundle bundle = new Bundle();
        bundle.putInt("val", i);
        fragment.setArguments(bundle);
        ft.replace(R.id.holder, fragment);
        ft.addToBackStack("inventory");
        ft.commit();
    }

    /**
     * A "filter" argument restores a saved set of choices without defaulting them; otherwise every
     * level loads from scratch and defaults to its first value.
     */
    private void applyInitialFilter() {
        if (getArguments() != null && getArguments().get("filter") != null) {
            JSONObject json = CalronoHelper.parseJson(getArguments().getString("filter"));
            applyFilterJson(json);
        } else {
            loadItems(0, true);
        }
    }

    /**
     * Needs offlineFilters to hold at least five objects, in level order.
     */
    private void bindFilterLabels() {
        mainSelectionText.setText(offlineFilters.optJSONObject(0).optString("lbl"));
        selection1Text.setText(offlineFilters.optJSONObject(1).optString("lbl"));
        selection2Text.setText(offlineFilters.optJSONObject(2).optString("lbl"));
        filterHeaderName.setText(offlineFilters.optJSONObject(3).optString("lbl"));
        filterSizeName.setText(offlineFilters.optJSONObject(4).optString("lbl"));
    }

    /**
     * When the activity has loadOnScrollPending set, this switches it to sell mode and resets the
     * adapter's inventory to the direct sell filter before anything else is bound.
     */
    private void restoreInventoryState() {
        if (activity.loadOnScrollPending) {
            activity.action = AppConstants.sellType;
            activity.productData = InventoryNavigator.sellDirectFilter();
            activity.adapter.setInventory(activity.productData);
            activity.adapter.setMode(activity.action);
        }
    }

    /**
     * Defaults value3 to the first header name and leaves it unchanged when itemList is empty.
     */
    private void selectFirstValue() {
        if (activity.itemList != null && activity.itemList.size() > 0) {
            value3 = activity.itemList.get(0).getName();
        }
    }

    /**
     * Sets the value of level key (0 mainValue, 1 value1, 2 value2) to the first list entry, or to
     * null for a null or empty list; other keys are ignored. Example: key 1 with ["A","B"] sets
     * value1 to "A".
     */
    private void storeValue(int key, ArrayList<String> list) {
        String value = null;
        if (list != null && list.size() > 0) {
            value = list.get(0);
        }

        switch (key) {
            case 0:
                mainValue = value;
                break;
            case 1:
                value1 = value;
                break;
            case 2:
                value2 = value;
                break;

        }

    }

    /**
     * Shared by every failure path of syncProducts. It always hides the dialog, but only the
     * blocking first sync shows a toast and falls back to loading the local data.
     */
    private void onSyncFailed() {
        activity.dismissSyncDialog();
        if (syncing) {
            Toast.makeText(activity, "Syncing Products failed", Toast.LENGTH_SHORT).show();
            loadItems(0, true);
        }
    }

    /**
     * Asks the server for product changes since the stored KURVZ_sync_time, sent as JSON in the
     * multipart field bulkData. Without a stored time this is the first sync: syncing is set and a
     * dialog is shown. With a stored time the sync runs quietly while onCreateView loads the local
     * data.
     */
    private void syncProducts() {
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(jsonObject, "syncTime", CacheStore.getString(getActivity(), "KURVZ_sync_time"));

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", jsonObject.toString());
        MultipartBody body = builder.build();

        if (CacheStore.getString(getActivity(), "KURVZ_sync_time") == null) {
            syncing = true;
            activity.showSyncDialog("Syncing Products...");
        }

        RetrofitFactory.createRetrofit(getActivity())
                .create(InventoryApi.class)
                .offlineProducts(body)
                .enqueue(new Callback<ResponseBody>() {
                    // A body that cannot be read or parsed becomes an empty object, so it goes to
                    // onSyncFailed just as a false success flag does.
                    @Override
                    public void onSuccess(ResponseBody response) {
                        JSONObject jsonObject;
                        try {
                            jsonObject = CalronoHelper.parseJson(response.string());
                        } catch (Exception e) {
                            jsonObject = new JSONObject();
                        }
                        if (jsonObject.optBoolean("success")) {
                            JSONObject payload = jsonObject;
                            // The database writes run off the UI thread; onResult later runs with
                            // the same payload.
                            new AsyncRunner().execute(new TaskCallback<Boolean, Void>() {
                                @Override
                                public Boolean runInBackground(Void... args) {
                                    JSONArray newProducts = payload.optJSONObject("result").optJSONArray("new");
                                    JSONArray updatedProducts = payload.optJSONObject("result").optJSONArray("updated");
                                    JSONArray deletedProducts = payload.optJSONObject("result").optJSONArray("deleted");

                                    // New products are always written; updated and deleted ones
                                    // are written only when their arrays are not empty. The
                                    // returned syncTime is stored last, so the next call asks only
                                    // for later changes.
                                    AppDatabase.getInstance(getContext()).buildSummaryList(newProducts, offlineFilters);
                                    if (updatedProducts.length() > 0) AppDatabase.getInstance(getContext()).saveProductSummaries(updatedProducts, offlineFilters);
                                    if (deletedProducts.length() > 0) AppDatabase.getInstance(getContext()).deleteProducts(deletedProducts);
                                    CacheStore.put(getActivity(), "KURVZ_sync_time", payload.optJSONObject("result").optString("syncTime"));
                                    return true;
                                }

                                @Override
                                public void onResult(Boolean result) {
                                    try {
                                        if (payload.optJSONObject("result").optJSONArray("updated").length() > 0)
                                            Toast.makeText(getActivity(), payload.optJSONObject("result").optJSONArray("updated").length() + " products Updated", Toast.LENGTH_SHORT).show();
                                        if (payload.optJSONObject("result").optJSONArray("deleted").length() > 0)
                                            Toast.makeText(getActivity(), payload.optJSONObject("result").optJSONArray("deleted").length() + " products Deleted", Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    activity.dismissSyncDialog();

                                    // Only the first sync reloads the screen; later syncs leave
                                    // the current choices as they are.
                                    if (syncing) {
                                        loadItems(0, true);
                                    }
                                }

                                @Override
                                public void onError(Throwable error) {
                                    onSyncFailed();
                                }
                            });
                        } else {
                            onSyncFailed();
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        onSyncFailed();
                    }

                    @Override
                    public void onNetworkError(IOException e) {
                        onSyncFailed();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        onSyncFailed();
                    }
                });
    }


    /**
     * Reads each level's value from filter under that level's _id in filterIds; keys that are
     * missing become "" through optString. loadItems(0, false) then refills every list without
     * resetting or defaulting, so these values stay as given.
     */
    private void applyFilterJson(JSONObject filter) {
        value1 = filter.optString(filterIds[1]);
        String mainValue = filter.optString(filterIds[0]);
        value3 = filter.optString(filterIds[3]);
        value2 = filter.optString(filterIds[2]);
        this.mainValue = mainValue;
        selectedItemMain.setText(mainValue);

        selectedItem1.setText(value1);
        selectedItem2.setText(value2);

        loadItems(0, false);
    }

    /**
     * Wraps each header string in an InventoryHeader and marks it selected when it equals,
     * ignoring case, the activity's inventoryItem field named by the header level's _id. Example:
     * a field value "Red" selects the header "red". onProgressUpdate later also marks the first
     * header selected.
     */
    private Collection<? extends InventoryHeader> toSelectableItems(ArrayList<String> productColumnValues) {
        ArrayList<InventoryHeader> items = new ArrayList<>();

        for (int i = 0; i < productColumnValues.size(); i++) {

            InventoryHeader header = new InventoryHeader();
            header.setName(productColumnValues.get(i));

            if (activity.inventoryItem != null && activity.inventoryItem.optString(filterIds[3]).equalsIgnoreCase(header.getName())) {
                header.setSelected(true);
            } else {
                header.setSelected(false);
            }

            items.add(header);
        }

        return items;
    }

    private void bindClickListeners() {
        select1Layout.setOnClickListener(v -> onSelect1Click(v));

        select2Layout.setOnClickListener(v -> onSelect2Click(v));

        selectedItemMain.setOnClickListener(v -> onMainSelectClick(v));

        closeButton.setOnClickListener(v -> onCloseClick(v));

        applyButton.setOnClickListener(v -> onApplyClick(v));
    }


    /**
     * Picking a header sets value3 from itemList at that position and reloads only the batch list;
     * the higher levels keep their values and nothing is reset.
     */
    public void onItemSelected(int position) {
        value3 = activity.itemList.get(position).getName();
        loadItems(LoadType.BATCHES_ONLY, false);
    }

    /**
     * Names level 4 so that a batch-only reload reads as such at the call site.
     */
    private static class LoadType {
        static final int BATCHES_ONLY = 4;
    }

    /**
     * Reloads level from and every level below it. onPreExecute runs on the UI thread, clears
     * dataLoaded and, when loadNext is set, resets the lower values and lists. doInBackground
     * queries each level, and publishProgress(n) hands level n to onProgressUpdate on the UI
     * thread. SERIAL_EXECUTOR runs overlapping calls one after another, so a later load sees the
     * lists and values an earlier one wrote.
     */
    public void loadItems(int from, boolean loadNext) {

        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                dataLoaded = true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Levels 0 to 2 only refresh the label of the chosen value. Level 3 rebinds the
                // header list and falls into level 4, which rebinds the batch list; in each list
                // the first row is marked selected.
                switch (values[0]) {
                    case 0:
                        selectedItemMain.setText(mainValue);
                        break;
                    case 1:
                        selectedItem1.setText(value1);
                        break;
                    case 2:
                        selectedItem2.setText(value2);
                        break;
                    case 3:
                        // The adapter shares the activity's list object, so the selection flag set
                        // here is also seen through activity.itemList.
                        headerAdapter.items = activity.itemList;
                        if (headerAdapter.items.size() > 0) {
                            headerAdapter.items.get(0).setSelected(true);
                        }
                        headerAdapter.notifyDataSetChanged();
                        // falls through: new headers also refresh the item list
                    case 4:
                        itemAdapter.items = activity.batchItems;
                        if (itemAdapter.items.size() > 0) {
                            itemAdapter.items.get(0).setSelected(true);
                        }
                        itemAdapter.notifyDataSetChanged();
                        break;
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dataLoaded = false;
                if (loadNext) {
                    resetSelection(from);
                }
            }

            @Override
            protected Void doInBackground(Void... args) {
                // each level reloads itself and every level below it
                switch (from) {
                    // Level 0 has no parent, so all main values are read.
                    case 0:
                        activity.selectedIds.clear();
                        activity.selectedIds = AppDatabase.getInstance(getActivity()).getProductColumnValues("main_value", null, null, null, null);

                        if (loadNext) {
                            storeValue(0, activity.selectedIds);
                        }
                        publishProgress(0);
                    case 1:
                        activity.selectedNames.clear();
                        // An empty parent level leaves this level empty instead of querying it;
                        // level 2 follows the same rule.
                        if (activity.selectedIds.size() > 0) {
                            activity.selectedNames = AppDatabase.getInstance(getActivity()).getProductColumnValues("value1", null, null, null, mainValue);
                        }

                        if (loadNext) {
                            storeValue(1, activity.selectedNames);
                        }
                        publishProgress(1);
                    case 2:
                        activity.selectedCodes.clear();

                        if (activity.selectedNames.size() > 0) {
                            activity.selectedCodes = AppDatabase.getInstance(getActivity()).getProductColumnValues("value2", value1, null, null, mainValue);
                        }
                        if (loadNext) {
                            storeValue(2, activity.selectedCodes);
                        }
                        publishProgress(2);
                    case 3:
                        activity.itemList = new ArrayList<>();
                        // Headers filter on value1, value2 and mainValue but not on value3, which
                        // they define.
                        activity.itemList.addAll(toSelectableItems(AppDatabase.getInstance(getActivity()).getProductColumnValues("value3", value1, value2, null, mainValue)));

                        if (loadNext) {
                            selectFirstValue();
                        }
                        publishProgress(3);
                    case 4:
                        // Batches filter on all four values. With loadNext, value3 here is the
                        // first header, as set by selectFirstValue.
                        activity.batchItems = new ArrayList<>(AppDatabase.getInstance(getActivity()).getProductList("value4", value1, value2, value3, mainValue));
                        publishProgress(4);
                        break;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns the live map, so callers that change it change what Apply later writes.
     */
    public LinkedHashMap<String, JSONObject> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Reached from the toolbar back arrow. Unlike the close button, an empty selection here
     * finishes the activity without checking its product map.
     */
    public void confirmDiscard() {
        if (this.getSelectedItems().size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.discard_confirmation_text));
            builder.setPositiveButton(getString(R.string.yes), (dialog, which) -> onDiscardConfirmed(dialog, which))
                    .setNegativeButton(getString(R.string.no), null);
            builder.show();
        } else {
            activity.finish();
        }
    }

    /**
     * Moves to the next batch row by clicking its view. It does nothing for position -1, for the
     * last row, or when the next row has no view holder laid out.
     */
    public void clickNextItem(int position) {

        if (position == -1) {
            return;
        }

        if (itemAdapter.items.size() != position + 1) {
            RecyclerView.ViewHolder viewHolder = this.filterItems.findViewHolderForAdapterPosition(position + 1);
            if (viewHolder != null && viewHolder.itemView != null) {
                viewHolder.itemView.performClick();
            }
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 22) {
            JSONObject json = CalronoHelper.parseJson(data.getStringExtra("filter"));
            applyFilterJson(json);
        } else {
            handleSelectionResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (InventoryActivity2) getActivity();
        selectedItems = (LinkedHashMap<String, JSONObject>) activity.adapter.getProductMap().clone();
        offlineFilters = activity.orderDetails.optJSONArray("offline_filters");

        syncProducts();

        // Fills one slot per filter entry, in the same order as the five levels.
        for (int i = 0; i < offlineFilters.length(); i++) {
            filterIds[i] = offlineFilters.optJSONObject(i).optString("_id");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        InventoryTheme theme = new InventoryTheme(getContext());
        activity.contentHelper = new ToolbarStyler(activity.getToolbar(), theme);

        activity.getContentHelper().setStyledTitle("Select Items");
        activity.getContentHelper().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_arrow_back_white_24dp));
        activity.getContentHelper().setNavigationClickListener(view -> onBackClick(view));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_inventory_item_selector, container, false);
            setHasOptionsMenu(true);
            bindViews(rootView);
            restoreInventoryState();
            setupRecyclers();
            bindClickListeners();
            bindFilterLabels();
            applyInitialFilter();

        } else if (selectedItems.size() == 0) {
            itemAdapter.notifyDataSetChanged();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
