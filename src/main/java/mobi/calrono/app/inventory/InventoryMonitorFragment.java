/*
 * Shows an inventory dashboard built from one summary request. loadInventory posts the account and
 * user ids to the dashboard endpoint and stores the result on the host activity as
 * transactionState; showSummary and updateLowStock then render counts, the latest transaction and
 * the low-stock strip from that shared object. The tiles and buttons set the host's action,
 * productData and adapter mode before asking the host to switch pages, because the next page reads
 * those fields. The inflated root view is kept across onCreateView calls, so returning to this
 * page redraws from the cached state and only refetches when the host's isLoading flag is set.
 */
package mobi.calrono.app.inventory;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.DateUtils2;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryMonitorFragment extends Fragment {
    TextView sellButton, purchaseButton, totalProductView, transactionDetailView, transactionDateView;
    TextView categoryCountView, poCountView, ofCountView;
    View activityView, poView, ofView;
    InventoryActivity2 host;
    View rootView;
    RecyclerView lowProductsList;
    LowStockAdapter lowProductsAdapter;
    LinearLayout lowStockSection;
    SwipeRefreshLayout refreshLayout;
    /**
     * Reads back the normalized "dd-MM-yyyy HH:mm:ss" string of the latest transaction;
     * displayDateFormat then shows it in 12-hour form with an AM/PM marker. Locale.US keeps month
     * names and the marker in English on every device.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);

    private void initLowProductsList() {
        // The false argument keeps left-to-right order, so the first low-stock product in the
        // array is shown first.
        LinearLayoutManager horizontalLayout = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        lowProductsList.setLayoutManager(horizontalLayout);

        lowProductsAdapter = new LowStockAdapter();
        lowProductsList.setAdapter(lowProductsAdapter);
    }

    /**
     * Shows the refresh spinner, then sends accountId and userId as one JSON string in the
     * multipart form field "bulkData". Every callback turns the spinner off, and only a successful
     * response with a "result" object changes what is shown.
     */
    private void loadInventory() {
        refreshLayout.setRefreshing(true);
        JSONObject jsonObject = new JSONObject();
        JsonHelper.putSafe(jsonObject, "accountId", host.getAccountId());
        JsonHelper.putSafe(jsonObject, "userId", host.getUserId());

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
        requestBuilder.setType(MultipartBody.FORM);
        requestBuilder.addFormDataPart("bulkData", jsonObject.toString());

        MultipartBody request = requestBuilder.build();

        RetrofitFactory.createRetrofit(host.getApplicationContext())
                .create(InventoryApi.class)
                .dashboard(request).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(String msg) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        refreshLayout.setRefreshing(false);
                        JSONObject parsed;
                        try {
                            // An unreadable body or a parse exception falls back to an empty
                            // object, which fails the success check below, so the page keeps its
                            // previous data.
                            parsed = JsonHelper.parseJson(responseBody.string());
                        } catch (Exception e) {
                            parsed = new JSONObject();
                        }

                        // Both checks are needed: optBoolean gives false when "success" is
                        // missing, and the summary must be an object. The result is kept on the
                        // host so onCreateView can redraw it later without a network call.
                        if (parsed.optBoolean("success") && parsed.optJSONObject("result") != null) {
                            host.transactionState = parsed.optJSONObject("result");
                            showSummary(host.transactionState);
                            // updateLowStock reads host.transactionState rather than taking a
                            // parameter, so it must run after the assignment above.
                            updateLowStock();
                        }
                    }
                });
    }

    /**
     * Does nothing for null state. optString gives an empty string for a missing key, so any
     * absent count blanks its view. If latestTransaction is absent, the detail and date views keep
     * whatever text they already had.
     */
    private void showSummary(JSONObject transactionState) {
        if (transactionState != null) {
            totalProductView.setText(transactionState.optString("productsCount"));

            categoryCountView.setText(transactionState.optString("categoriesCount"));
            poCountView.setText(transactionState.optString("openPoCount"));
            ofCountView.setText(transactionState.optString("openOrderFormCount"));

            if (transactionState.optJSONObject("latestTransaction") != null) {
                transactionDetailView.setText(buildTransactionText(transactionState.optJSONObject("latestTransaction")));

                try {
                    // Source and target patterns are the same, so this step only normalizes the
                    // string. Any parse failure is logged and leaves the date view unchanged.
                    String parsedDateString = DateUtils2.convertDateFormat(transactionState.optJSONObject("latestTransaction").optString("date"), "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
                    Date dateTimeConverted = dateTimeFormat.parse(parsedDateString);
                    transactionDateView.setText(displayDateFormat.format(dateTimeConverted));
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each handler writes host.action and host.productData first, because the page it opens builds
     * its request and title from them. The sell and purchase buttons also load productData into
     * the host adapter. The PO and order-form tiles only set the adapter mode.
     */
    private void setClickListeners() {
        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.action = AppConstants.sellType;
                host.productData = InventoryNavigator.sellDirectFilter();
                host.adapter.setInventory(host.productData);
                host.adapter.setMode(host.action);
                host.showProductsPage();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.action = AppConstants.purchaseType;
                host.productData = InventoryNavigator.purchaseDirectFilter();
                host.adapter.setMode(host.action);
                host.adapter.setInventory(host.productData);
                host.showProductsPage();
            }
        });

        activityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.showInventoryPage();
            }
        });

        poView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PO and order-form tiles open the same list page; host.action is what tells
                // them apart, and PoListFragment copies it as its mode.
                host.action = AppConstants.inventoryPoType;
                host.productData = InventoryNavigator.purchaseCartFilter();
                host.adapter.setMode(host.action);
                host.showPoListPage(true, null);
            }
        });

        ofView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.action = AppConstants.inventoryOfType;
                host.productData = InventoryNavigator.sellCartFilter();
                host.adapter.setMode(host.action);
                host.showPoListPage(true, null);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh is a full reload, the same request made on first creation.
                loadInventory();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        host.applyStatusBarStyle(host.inventoryTheme.statusBarStyle);
        host.getContentHelper().setToolbarBackgroundColor(host.inventoryTheme.toolbarStyle);
        host.getContentHelper().tintMenuIconsWithColor(menu, host.inventoryTheme.menuConfig);
        host.getContentHelper().setTitle(getContext().getString(R.string.inventory_app_title));
        host.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getContext(), R.drawable.back_button));

        host.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.finish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflator.inflate(R.layout.inventory_monitor, container, false);

            setHasOptionsMenu(true);

            bindViews();
            setClickListeners();
            initLowProductsList();

            loadInventory();
        } else {
            showSummary(host.transactionState);

            if (host.isLoading) {
                host.isLoading = false;
                loadInventory();
            }
        }

        // Runs on every creation, including returns to this page, so the host's product adapter
        // and selected product are always cleared when the dashboard appears.
        resetState();

        return rootView;
    }

    private void resetState() {
        host.adapter.clearProducts();
        host.selectedProduct = null;
    }

    /**
     * A missing or empty "lowAlertProducts" array hides the whole section. Otherwise the section
     * is shown and the adapter is given the array again and redrawn.
     */
    private void updateLowStock() {
        JSONArray lowProducts = host.transactionState.optJSONArray("lowAlertProducts");

        if (lowProducts != null && lowProducts.length() > 0) {
            lowStockSection.setVisibility(View.VISIBLE);

            lowProductsAdapter.setItems(host.transactionState.optJSONArray("lowAlertProducts"));
            lowProductsAdapter.notifyDataSetChanged();
        } else {
            lowStockSection.setVisibility(View.GONE);
        }
    }

    /**
     * The "type" value "add" builds the added message. Any other value, including a missing type,
     * builds the consumed message. A null activity gives an empty text.
     */
    private SpannableStringBuilder buildTransactionText(JSONObject activity) {
        if (activity != null) {
            SpannableStringBuilder result;
            if (activity.optString("type").equals("add")) {
                result = InventoryAdapter.buildAddedMessage(activity);
            } else {
                result = InventoryAdapter.buildConsumedMessage(activity);
            }

            return result;
        }

        return new SpannableStringBuilder();
    }

    private void bindViews() {
        // host is first set here, and setClickListeners, loadInventory and resetState all use it,
        // so bindViews must run before them in onCreateView.
        host = (InventoryActivity2) getActivity();

        sellButton = (TextView) rootView.findViewById(R.id.sell);
        purchaseButton = (TextView) rootView.findViewById(R.id.purchase);
        activityView = rootView.findViewById(R.id.activity);

        totalProductView = (TextView) rootView.findViewById(R.id.totalProduct);
        transactionDetailView = (TextView) rootView.findViewById(R.id.transactionDetail);
        transactionDateView = (TextView) rootView.findViewById(R.id.transactionDate);
        lowProductsList = (RecyclerView) rootView.findViewById(R.id.lowProducts);
        lowStockSection = (LinearLayout) rootView.findViewById(R.id.lowStockSection);

        categoryCountView = (TextView) rootView.findViewById(R.id.categoryCount);
        poCountView = (TextView) rootView.findViewById(R.id.poCount);
        poView = rootView.findViewById(R.id.poView);
        ofView = rootView.findViewById(R.id.ofView);
        ofCountView = (TextView) rootView.findViewById(R.id.ofCount);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
    }
}
