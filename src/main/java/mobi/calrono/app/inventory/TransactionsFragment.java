/*
 * Loads transaction or invoice rows from the inventory transactions endpoint and shows them
 * through the adapter stored on the hosting InventoryActivity2, so the list lives on the activity
 * and is shared with it. The first request builds a new list. Each later request appends a page
 * keyed by the last row's sequence, and starts when the last row scrolls into view. The loading
 * flag stops the scroll listener from starting another page while one is pending. A placeholder
 * row stands for the pending page.
 */
package mobi.calrono.app.inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.ResponseBody;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists transactions in activity.inventoryAdapter: the first page loads on creation or pull to refresh,
 * later pages on scroll. The view is built once and reused.
 */
public class TransactionsFragment extends Fragment {

    View rootView;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    LinearLayoutManager layoutManager;
    InventoryActivity2 activity;

    /**
     * Set while a page request started by scrolling, or by a long first page, is pending. It is
     * cleared when a scroll-page response arrives or a scroll load fails.
     */
    boolean loading = false;
    /**
     * The action read from the arguments; it is put back on the activity whenever the kept view is
     * reused.
     */
    String action;
    /**
     * The activity's selected product at creation time; addHeader builds the header row from it.
     */
    JSONObject order;

    /**
     * Replaces the whole adapter list with a single header row. The row is a copy of order made by
     * a string round trip, tagged with type "orderHeader" and the given label, so order itself is
     * not changed. Without an order the list is left as it is.
     */
    private void addHeader(String title) {
        if (order == null) {
            return;
        }

        JSONObject jsonObject = CalronoHelper.parseJson(order.toString());
        CalronoHelper.putSafe(jsonObject, "type", "orderHeader");
        CalronoHelper.putSafe(jsonObject, "lbl", title);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        activity.inventoryAdapter.setOrders(jsonArray);
    }

    private void setupListeners() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Compares the adapter's total row count with the last visible position. With 12
                // rows and position 11 visible, 12 <= 12 holds, so the last row is on screen.
                int firstVisiblePosition = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                JSONArray orders = activity.inventoryAdapter.orders;
                JSONObject lastOrder = orders.optJSONObject(orders.length() - 1);

                // load more
                if (lastOrder != null && !loading && firstVisiblePosition <= lastVisiblePosition + 1 &&
                        !lastOrder.optString("action").equals("ended") && !lastOrder.optString("type").equals("orderHeader")) {
                    // Set before the request so that further scroll events do not start duplicate
                    // requests.
                    loading = true;

                    // load on scroll
                    activity.inventoryAdapter.orders.put(activity.createLoadOnScrollItem());
                    activity.inventoryAdapter.notifyDataSetChanged();

                    // load page
                    loadTransactions(true);
                }

            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull to refresh reloads the first page, sent without a sequence.
                loadTransactions(false);
            }
        });
    }

    /**
     * Runs after findViews, since it reads activity.selectedProduct.
     */
    private void readArguments() {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            action = bundle.getString("action");
            order = activity.selectedProduct;
        }
    }

    /**
     * Builds the request JSON from the account and user ids, plus the last row's sequence for
     * scroll loads only. For a selected order it also adds the order id and a type of "po" or
     * "orderForm" chosen from the activity action; other actions get no type. The JSON is sent as
     * the "bulkData" part of a multipart form.
     */
    private void loadTransactions(final boolean loadOnScroll) {
        JSONObject jsonObject = new JSONObject();
        CalronoHelper.putSafe(jsonObject, "accountId", activity.getAccountId());
        CalronoHelper.putSafe(jsonObject, "userId", activity.getUserId());
        if (loadOnScroll) {
            CalronoHelper.putSafe(jsonObject, "sequence", activity.getLastSequence(activity.inventoryAdapter.orders));
        }
        JSONObject selectedOrder = activity.selectedProduct;
        if (selectedOrder != null) {
            CalronoHelper.putSafe(jsonObject, "orderId", selectedOrder.optString("_id"));
            if (activity.action.equals("inventoryPOFulfill")) {
                CalronoHelper.putSafe(jsonObject, "type", "po");
            } else if (activity.action.equals("inventoryOrderFormFulfill")) {
                CalronoHelper.putSafe(jsonObject, "type", "orderForm");
            }
        }

        MultipartBody.Builder postBody = new MultipartBody.Builder();
        postBody.setType(MultipartBody.FORM);
        postBody.addFormDataPart("bulkData", jsonObject.toString());
        MultipartBody requestBody = postBody.build();
        InventoryApi service = RetrofitFactory.createRetrofit(activity.getApplicationContext()).create(InventoryApi.class);
        // Every failure path stops the refresh spinner. For scroll loads it also drops the
        // placeholder and clears loading.
        service.transactions(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                swipeRefresh.setRefreshing(false);
                endFailedLoadOnScroll(loadOnScroll);
            }

            @Override
            public void onFailure(Throwable t) {
                swipeRefresh.setRefreshing(false);
                endFailedLoadOnScroll(loadOnScroll);
            }

            @Override
            public void onError(String msg) {
                swipeRefresh.setRefreshing(false);
                endFailedLoadOnScroll(loadOnScroll);
            }

            @Override
            public void onSuccess(ResponseBody response) {
                swipeRefresh.setRefreshing(false);
                JSONObject jsonObject = null;
                try {
                    // An unreadable body becomes an empty object, so "success" reads false and
                    // no rows are added.
                    jsonObject = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                    jsonObject = new JSONObject();
                }

                // The response's own "loadOnScroll" flag, not the parameter, decides whether rows
                // are appended or the list is rebuilt. If the fragment is no longer added, a
                // successful response changes nothing.
                if (isAdded() && jsonObject.optBoolean("success")) {
                    // Load on scroll
                    if (jsonObject.optBoolean("loadOnScroll")) {
                        loading = false;
                        // append results
                        activity.inventoryAdapter.orders = activity.appendPage(activity.inventoryAdapter.orders, jsonObject.optJSONArray("result"));
                        // loaded items succeeded
                        if (jsonObject.optJSONArray("result") != null && jsonObject.optJSONArray("result").length() == 0) {
                            if (activity.inventoryAdapter.orders.length() > 10) {
                                activity.markEndOfList(activity.inventoryAdapter.orders);
                            } else {
                                activity.appendLoadOnScroll(activity.inventoryAdapter.orders);
                            }
                        }
                    } else {
                        // Load when open ui
                        if (activity.selectedProduct != null) {
                            // add header
                            if (jsonObject.optJSONArray("result").length() == 0) {
                                addHeader(getString(R.string.no_invoice_yet));
                            } else {
                                addHeader(getString(R.string.invoices));
                            }
                            activity.inventoryAdapter.orders = activity.appendPage(activity.inventoryAdapter.orders, jsonObject.optJSONArray("result"));
                        } else {
                            activity.inventoryAdapter.setOrders(jsonObject.optJSONArray("result"));
                        }

                        // A first page of more than 8 rows (for example 9) leads to an immediate
                        // request for the next page, with a placeholder appended.
                        if (jsonObject.optJSONArray("result") != null && jsonObject.optJSONArray("result").length() > 8) {
                            loading = true;
                            loadTransactions(true);
                            activity.inventoryAdapter.orders.put(activity.createLoadOnScrollItem());
                        }
                    }
                    activity.inventoryAdapter.notifyDataSetChanged();
                } else if (!jsonObject.optBoolean("success")) {
                    endFailedLoadOnScroll(loadOnScroll);
                }
            }
        });
    }

    /**
     * Does nothing for first-page loads. Otherwise it clears loading, and refreshes the adapter
     * only if the activity actually removed a placeholder row.
     */
    private void endFailedLoadOnScroll(boolean loadOnScroll) {
        if (!loadOnScroll) {
            return;
        }
        loading = false;
        if (activity.removeLoadOnScroll(activity.inventoryAdapter.orders)) {
            activity.inventoryAdapter.notifyDataSetChanged();
        }
    }

    private void findViews() {
        setHasOptionsMenu(true);
        activity = (InventoryActivity2) getActivity();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    }

    /**
     * Creates a fresh adapter and stores it on the activity, replacing any earlier one. The
     * invoice header is shown until the first response arrives.
     */
    private void setupRecyclerView() {
        RecyclerView.ItemAnimator animator = new androidx.recyclerview.widget.DefaultItemAnimator();
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);
        layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        activity.inventoryAdapter = new InventoryAdapter(activity);
        recyclerView.setAdapter(activity.inventoryAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(animator);
        addHeader(getString(R.string.invoice));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // appearance
        activity.applyStatusBarStyle(activity.inventoryTheme.statusBarStyle);
        activity.getContentHelper().setToolbarBackgroundColor(activity.inventoryTheme.toolbarColor);
        activity.getContentHelper().tintMenuIconsWithColor(menu, activity.inventoryTheme.textColor);
        activity.applyStatusBarStyle(activity.inventoryTheme.statusBarStyle);
        activity.getToolbar().setBackgroundColor(activity.inventoryTheme.toolbarColor);
        // Orders of type "po" or "orderForm" get the order-detail title. Everything else,
        // including no selection, gets the transactions title.
        if (activity.selectedProduct != null && (activity.selectedProduct.optString("type").equals("po") || activity.selectedProduct.optString("type").equals("orderForm"))) {
            activity.getContentHelper().setTitle(getContext().getString(R.string.order_detail));
        } else {
            activity.getContentHelper().setTitle(getContext().getString(R.string.transactions));
        }
        // back button
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.nav_back));
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.getSupportFragmentManager().popBackStack();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // The view and its state are kept across returns from the back stack. The first build sets
        // the fragment up in dependency order and starts the first load with the spinner showing.
        // A reuse only restores this screen's action on the activity.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.inventory_activity_fragment, null, false);
            findViews();
            readArguments();
            setupRecyclerView();
            setupListeners();
            swipeRefresh.setRefreshing(true);
            loadTransactions(false);
        } else {
            activity.action = action;
        }

        return rootView;
    }
}
