/*
 * Lists purchase orders or order forms from the transactions endpoint, with pull-to-refresh and
 * load-more on scroll. On first creation the fragment saves host.action as mode and restores it on
 * later returns, because other pages change the host's action and adapter mode. To load more, the
 * scroll listener appends a loader row, sets loadingMore and requests the page after the last
 * row's sequence. The response's own loadOnScroll flag decides whether the page is appended or
 * replaces the list. Every failure clears loadingMore and removes the loader row, so scrolling can
 * try again.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoListFragment extends Fragment {
    FloatingActionButton addButton;
    InventoryActivity2 host;
    View rootView;
    PoListAdapter adapter;
    RecyclerView poRecyclerView;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    /**
     * mode is the host action saved on first creation; source comes from the fragment arguments.
     */
    String source, mode;
    /**
     * Stays true from the start of a page request until any of its callbacks runs, which stops
     * further scrolls from starting more requests.
     */
    boolean loadingMore;

    private void bindListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showProductsPage();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPoList(false);
            }
        });

        poRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Despite its name, firstVisible holds the total row count. The test firstVisible
                // <= lastVisible + 1 is true when the last row is on screen. For example, with 20
                // rows and last visible index 19, 20 <= 20 passes.
                int firstVisible = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                JSONObject lastProduct = adapter.items == null ? null : adapter.items.optJSONObject(adapter.items.length() - 1);

                // A page is requested only when there are rows, no request is running, the last
                // row is visible, and the last row's "action" is not "ended".
                if (lastProduct != null && loadingMore == false && ((firstVisible <= (lastVisible + 1))) && !lastProduct.optString("action").equals("ended")) {
                    loadingMore = true;
                    // The loader row is added before the request so the spinner shows while it
                    // runs. removeLoaderRow takes it out again when a page load fails.
                    adapter.items.put(host.createLoadOnScrollItem());
                    adapter.notifyDataSetChanged();

                    loadPoList(true);
                }
            }
        });
    }

    /**
     * Leaves the add button visible while the host has loadOnScrollPending set. Otherwise the
     * button is hidden when the last entry of productData's "mode" array is "po" or "orderForm". A
     * missing or empty array keeps the button.
     */
    private void hideFabForMode() {
        if (host.loadOnScrollPending) return;

        JSONArray mode = host.productData.optJSONArray("mode");

        if (mode != null && mode.length() > 0) {
            if (mode.optString(mode.length() - 1).equals("po") || mode.optString(mode.length() - 1).equals("orderForm")) {
                addButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must run after bindViews, because it reads host and may hide addButton. Only source
     * "workflowActionOrderList" hides the button here.
     */
    private void readArguments() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            source = bundle.getString("source");
        }

        mode = host.action;

        if (source != null && source.equals("workflowActionOrderList")) {
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the current host.action, not the saved mode. For inventoryPoType, the result is
     * "orderForm" only when productData's "mode" array ends with "orderForm"; a null productData
     * or a missing or empty array gives "po". "inventoryPOFulfill" gives "po", and any other
     * action gives "orderForm".
     */
    private String resolveMode() {
        if (host.action.equals(AppConstants.inventoryPoType)) {
            if (host.productData == null || host.productData.optJSONArray("mode") == null || host.productData.optJSONArray("mode").length() <= 0
                    || !host.productData.optJSONArray("mode").optString(host.productData.optJSONArray("mode").length() - 1).equals("orderForm")) {
                return "po";
            }
            return "orderForm";
        } else if (host.action.equals("inventoryPOFulfill")) {
            return "po";
        } else {
            return "orderForm";

        }
    }

    private void bindViews() {
        host = (InventoryActivity2) getActivity();

        addButton = (FloatingActionButton) rootView.findViewById(R.id.fab_btn);
        poRecyclerView = (RecyclerView) rootView.findViewById(R.id.poList);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
    }

    private void setupRecyclerView() {
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(300);
        itemAnimator.setRemoveDuration(300);

        // layoutManager is kept in a field because the scroll listener reads its item count and
        // last visible position.
        layoutManager =  new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        poRecyclerView.setLayoutManager(layoutManager);
        poRecyclerView.setItemAnimator(itemAnimator);

        // Must run after readArguments, because the adapter is given source.
        adapter =  new PoListAdapter(host, source);
        poRecyclerView.setAdapter(adapter);
    }

    /**
     * Acts only for page loads. The list is redrawn only when the host reports that it removed a
     * loader row.
     */
    private void removeLoaderRow(boolean isLoadingMore) {
        if (isLoadingMore && adapter.items != null && host.removeLoadOnScroll(adapter.items)) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A refresh sends just the "type" and shows the pull-to-refresh spinner. A page load adds the
     * last row's "sequence" and skips that spinner, because the loader row is already showing.
     */
    private void loadPoList(final boolean isLoadingMore) {
        final JSONObject jsonObject = new JSONObject();
        JsonHelper.putSafe(jsonObject, "type", resolveMode());

        if (isLoadingMore) {
            JsonHelper.putSafe(jsonObject, "sequence", host.getLastSequence(adapter.items));
        } else {
            refreshLayout.setRefreshing(true);
        }

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
        requestBuilder.setType(MultipartBody.FORM);
        requestBuilder.addFormDataPart("bulkData", jsonObject.toString());

        MultipartBody request = requestBuilder.build();

        RetrofitFactory.createRetrofit(getContext())
                .create(InventoryApi.class)
                .transactions(request).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        removeLoaderRow(isLoadingMore);
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        removeLoaderRow(isLoadingMore);
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(String msg) {
                        removeLoaderRow(isLoadingMore);
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        loadingMore = false;
                        refreshLayout.setRefreshing(false);
                        JSONObject parsed;
                        try {
                            parsed = JsonHelper.parseJson(responseBody.string());
                        } catch (Exception e) {
                            parsed = new JSONObject();
                        }

                        // On success, the response's loadOnScroll flag chooses between appending
                        // the result through the host and replacing the whole list. It does not
                        // depend on which kind of request was sent.
                        if (parsed.optBoolean("success")) {
                            if (parsed.optBoolean("loadOnScroll")) {
                                adapter.items = host.appendPage(adapter.items, parsed.optJSONArray("result"));

                                // The end is marked only when a page comes back empty and more
                                // than 10 rows are loaded. With 10 or fewer rows, an empty page
                                // leaves no mark, so the next scroll to the bottom requests again.
                                if (parsed.optJSONArray("result") != null && parsed.optJSONArray("result").length() == 0 && adapter.items.length() > 10) {
                                    host.markEndOfList(adapter.items);
                                }
                            } else {
                                adapter.setItems(parsed.optJSONArray("result"));
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // success false leaves the list as it was, apart from removing the
                            // loader row of a page load.
                            removeLoaderRow(isLoadingMore);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflator.inflate(R.layout.inventory_po_list_fragment, container, false);

            setHasOptionsMenu(true);

            bindViews();
            readArguments();
            bindListeners();
            hideFabForMode();
            setupRecyclerView();
            loadPoList(false);
        } else {
            host.adapter.clearProducts();
            host.action = mode;
            host.adapter.setMode(mode);
        }



        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        host.applyStatusBarStyle(host.inventoryTheme.statusBarStyle);

        if (mode != null && (mode.equals(AppConstants.inventoryPoType) || mode.equals("inventoryPOFulfill"))) {
            host.getContentHelper().setTitle(getContext().getString(R.string.po_list_title));
        } else {
            host.getContentHelper().setTitle(getContext().getString(R.string.of_list_title));
        }

        host.getContentHelper().setToolbarBackgroundColor(host.inventoryTheme.toolbarStyle);
        host.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(getContext(), R.drawable.back_button));

        host.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty back stack means this list is the activity's first page, so back closes
                // the activity; otherwise back returns to the previous fragment.
                if (host.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    host.finish();
                } else {
                    host.getSupportFragmentManager().popBackStack();
                }
            }
        });
    }
}
