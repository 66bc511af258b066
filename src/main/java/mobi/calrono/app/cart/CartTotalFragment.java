/*
 * Shows the cart inside the hosting InventoryActivity2 as one flat RecyclerView list. Each group
 * in the activity's filter state gets a header row with computed totals, followed by the product
 * rows whose "filterKey" matches that group's key. Product data and the overall quantity come from
 * the activity's adapter, and this fragment only regroups and displays them. onCreate must capture
 * the activity before the view is built, and refreshCart rebuilds the list, including after a
 * request-code-3 result returns RESULT_OK.
 */
package mobi.calrono.app.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;
import mobi.calrono.app.cartdata.adapters.CartAdapter;
import mobi.calrono.app.cartdata.CartRow;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.inventory.InventoryActivity2;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartTotalFragment extends Fragment {
    CartAdapter adapter;

    /**
     * The same list instance is handed to CartAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    ArrayList<CartRow> cartItems = new ArrayList<>();
    RecyclerView recyclerView;
    View rootView;
    Button doneButton;
    public JSONArray offlineFilters;
    ImageView addMoreView;
    /**
     * Set from the "viewMode" argument; when true, the done button and add-more control are
     * hidden.
     */
    public boolean viewMode = false;

    TextView quantityView;
    InventoryActivity2 activity;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 3 with RESULT_OK rebuilds the cart; every other result reaches super
        // only.
        if (requestCode == 3) {

            if (resultCode == Activity.RESULT_OK) {

                refreshCart();

            }
        }
    }


    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    private void onDoneClicked(View view) {
        activity.showDetailPage(new Bundle());
    }

    private void onAddMoreClicked(View view) {
        activity.showTargetPage(null, this);
    }


    private void loadFiltersIfEmpty() {

        // When the product map is null or empty, the target page opens with an empty bundle so
        // products can be chosen first.
        if (activity.adapter.getProductMap() == null || activity.adapter.getProductMap().size() == 0) {
            activity.showTargetPage(new Bundle(), this);
        }
    }

    private void applyViewMode() {
        if (viewMode) {

            doneButton.setVisibility(View.GONE);
            addMoreView.setVisibility(View.GONE);

        }
    }

    /**
     * Reads quantity and sellingCost only from the first "batches" entry of each row. For example,
     * rows with quantity 2 at 1.5 and quantity 1 at 4.0 give quantity "3.0", items "2.0" and cost
     * formatted from 7.0. The ".0" appears because the counts are doubles. A missing sellingCost
     * counts as 0.
     */
    private JSONObject buildTotals(ArrayList<CartRow> rows) {

        double num = rows.size();
        double quantity = 0d;
        double price = 0d;


        for (int i = 0; i < rows.size(); i++) {

            int itemQuantity = rows.get(i).getItem().optJSONArray("batches").optJSONObject(0).optInt("quantity");
            quantity += itemQuantity;

            double sellingCost = rows.get(i).getItem().optJSONArray("batches").optJSONObject(0).optDouble("sellingCost", 0d);
            price += sellingCost * itemQuantity;

        }


        JSONObject totals = new JSONObject();
        AppHelper.putSafe(totals, "quantity", quantity + "");
        AppHelper.putSafe(totals, "items", num + "");
        AppHelper.putSafe(totals, "cost", AppUtils.formatOneDecimal(price));

        return totals;

    }


    private void readArguments() {

        Bundle bundle = getArguments();

        if (bundle != null) {

            bundle.getString("mode");

            // Reads the flag through getArguments() again; it is the same bundle that was
            // null-checked above.
            viewMode = getArguments().getBoolean("viewMode", false);
        }
    }

    private void setupRecyclerView() {

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new CartAdapter(getActivity(), cartItems, CartTotalFragment.this);

        recyclerView.setAdapter(adapter);


    }

    private void bindViews(View view) {

        doneButton = (Button) view.findViewById(R.id.done);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        addMoreView = (ImageView) view.findViewById(R.id.add_more);
        quantityView = (TextView) view.findViewById(R.id.quantity);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        activity = (InventoryActivity2) getActivity();


        offlineFilters = activity.orderDetails.optJSONArray("offline_filters");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once per fragment instance; later calls return the cached view and
        // skip this setup and listener binding.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_cart_total, container, false);
            setHasOptionsMenu(true);

            readArguments();

            // Order matters: views must be bound before the adapter is attached to recyclerView,
            // and refreshCart needs both the adapter and quantityView.
            cartItems.clear();
            bindViews(rootView);

            setupRecyclerView();

            refreshCart();


            loadFiltersIfEmpty();

            applyViewMode();

            quantityView.setText(AppUtils.formatOneDecimal(activity.adapter.getTotalQuantity()));


            doneButton.setOnClickListener(view -> {

                onDoneClicked(view);

            });


            addMoreView.setOnClickListener(view -> {

                onAddMoreClicked(view);

            });
        }

        return rootView;
    }

    public void refreshCart() {

        cartItems.clear();


        // Totals are recalculated first so that getTotalQuantity, read at the end of this method,
        // reflects the current products.
        activity.adapter.recalculateTotals();


        // one header row per group, followed by that group's item rows
        for (Map.Entry<String, JSONObject> entry : activity.filterState.getItems().entrySet()) {
            String key = entry.getKey();
            JSONObject object = entry.getValue();



            CartRow header = new CartRow();
            header.setItem(object);
            // View type 1 marks a group header and 2 marks a product row; the adapter presumably
            // tells them apart by this value.
            header.setViewType(1);


            // Each group rescans the whole product map, so products whose filterKey matches no
            // group never appear in the list.
            ArrayList<CartRow> listByKey = getItemsForFilter(key);
            header.setDetails(buildTotals(listByKey));


            cartItems.add(header);
            cartItems.addAll(listByKey);

        }


        // The whole list is rebuilt, so the entire data set is reported as changed.
        adapter.notifyDataSetChanged();


        quantityView.setText(AppUtils.formatOneDecimal(activity.adapter.getTotalQuantity()));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        activity.getContentHelper().setTitle(getString(R.string.cart));
        activity.getContentHelper().setNavigationClickListener(v -> onBackClicked(v));
    }



    /**
     * Keeps the LinkedHashMap's insertion order and returns an empty list when nothing matches.
     * The product map must be non-null here.
     */
    public ArrayList<CartRow> getItemsForFilter(String key) {

        ArrayList<CartRow> listByFilterKey = new ArrayList<>();

        LinkedHashMap<String, JSONObject> keyPairs = activity.adapter.getProductMap();
        for (Map.Entry<String, JSONObject> entry : keyPairs.entrySet()) {

            CartRow row = new CartRow();
            row.setItem(entry.getValue());
            row.setViewType(2);

            if (row.getItem().optString("filterKey").equals(key)) {
                listByFilterKey.add(row);
            }
        }

        return listByFilterKey;
    }

    /**
     * Exposes the same product map that getItemsForFilter groups from.
     */
    public LinkedHashMap<String, JSONObject> getFilterMap() {
        return activity.adapter.getProductMap();
    }



}
