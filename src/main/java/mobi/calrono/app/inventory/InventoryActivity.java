/*
 * Hosts the inventory cart screen. onCreate parses the field config, the pending order and any
 * stashed selected product from the intent, builds the cart builder, theme and navigator, then
 * loads inventory metadata from AppDatabase on a background thread. When that load returns,
 * onInventoryLoaded picks a page through InventoryNavigator and either shows the cart totals with
 * restored filters, refetches drafted products or navigates normally. If the fragment manager has
 * already saved state at that moment, the result is parked in inventoryResultPending and replayed
 * from onPostResume. Back presses inspect the topmost fragment and may ask before discarding
 * selections.
 */
package mobi.calrono.app.inventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobi.calrono.app.cart.CartTotalFragment;
import mobi.calrono.app.cart.ItemSelectorFragment;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryActivity extends InventoryActivity2 {

    private void readIntentExtras() {
        this.productData = CalronoHelper.parseJson(getIntent().getStringExtra("field"));
        this.pendingOrder = CalronoHelper.parseJson(getIntent().getStringExtra("action"));
        this.loadOnScrollPending = getIntent().getBooleanExtra("standardApp", false);
        if (getIntent().getStringExtra("sccUUID") != null) {
            // ObjectStash.take hands over the object stored under the UUID passed in the intent.
            this.selectedProduct = (JSONObject) ObjectStash.take(getIntent().getStringExtra("sccUUID"));
        }

        // The customer passed in the intent is used only when the field config has a
        // customerField.
        if (this.productData.optJSONObject("customerField") != null && getIntent().getStringExtra("selectedCustomer") != null) {
            orderData = CalronoHelper.parseJson(getIntent().getStringExtra("selectedCustomer"));
        }
        // Must follow the assignments above, since isViewMode reads productData and
        // selectedProduct.
        readOnly = isViewMode();
    }

    private void initDependencies() {
        filterState = new mobi.calrono.app.cartdata.CartCache();
        this.appDatabase = mobi.calrono.app.database.AppDatabase.getInstance(getApplicationContext());
        inventoryTheme = new mobi.calrono.appsv2.theme.InventoryTheme(getApplicationContext());
        this.contentHelper = new mobi.calrono.appsv2.ToolbarStyler(this.toolbar, inventoryTheme);
        this.adapter = new InventoryCartBuilder(this.productData);
        navigator = new mobi.calrono.app.inventory.InventoryNavigator();
    }

    private void bindViews() {
        this.toolbar = (Toolbar) findViewById(mobi.calrono.app.R.id.tool_bar);
        LinearLayout holder = (LinearLayout) findViewById(mobi.calrono.app.R.id.holder);
        TextView name = (TextView) findViewById(mobi.calrono.app.R.id.name);
        TextView productRef = (TextView) findViewById(mobi.calrono.app.R.id.sku);
        TextView price = (TextView) findViewById(mobi.calrono.app.R.id.price);
        TextView stockLabel = (TextView) findViewById(mobi.calrono.app.R.id.stock);
        ImageView imageView = (ImageView) findViewById(mobi.calrono.app.R.id.icon);
        findViewById(mobi.calrono.app.R.id.toolbarDivider).setVisibility(View.GONE);
        this.toolbar.setTitle("");
    }

    private void onDiscardConfirmed(DialogInterface dialogInterface, int i) {
        // With products already in the cart builder, discarding returns to the previous fragment;
        // an empty cart closes the screen.
        if (this.adapter.getProductMap().size() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void applyOfflineFilters() {
        if (this.selectedProduct != null) {
            applyFilters(this.selectedProduct.optJSONObject("selectedFilters"));
        }
        showEditFragment();
    }

    private void loadProducts() {
        // Seeds the cart builder from the stashed selected product, which also becomes the draft;
        // with no stashed product the builder is left as it was.
        if (this.selectedProduct != null) {
            this.draftData = this.selectedProduct;
            JSONArray products = this.selectedProduct.optJSONArray("products");
            this.adapter.clearProducts();
            this.adapter.addProducts(products);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(this.toolbar);
    }

    private void fetchInventory() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Runs off the main thread; a null result leaves isActiveFlag untouched and later
                // triggers the inventory_app_available toast.
                orderDetails = appDatabase.findAppMetaData("inventory", getApplicationContext(), getAccountId());
                if (orderDetails != null) {
                    indexTaxComponents();
                    if (orderDetails.optJSONObject("products") != null) {
                        // Stock tracking defaults to on when "enableStock" is missing.
                        isActiveFlag = orderDetails.optJSONObject("products").optBoolean("enableStock", true);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void results) {
                super.onPostExecute(results);
                // A fragment transaction committed after state is saved would throw, so navigation
                // is deferred until onPostResume.
                if (getSupportFragmentManager().isStateSaved()) {
                    inventoryResultPending = true;
                    return;
                }
                onInventoryLoaded();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private boolean inventoryResultPending;

    private void onInventoryLoaded() {
        // The resolved page is given to the adapter before loadProducts fills it.
        action = navigator.resolveFulfillPage(productData, selectedProduct);
        adapter.setMode(action);
        loadProducts();
        // Three routes, checked in order: offline filters show the cart totals directly, a drafted
        // transaction refetches its products, and anything else goes to the navigator.
        if (productData.optBoolean("useOfflineFilters")) {
            applyOfflineFilters();
        } else if (getIntent().getBooleanExtra("draftedTransaction", false)) {
            fetchPoProducts(false, selectedProduct, true);
        } else {
            navigator.navigateTo(getSupportFragmentManager(), productData,
                    selectedProduct, action, getIntent().getBooleanExtra("draftedTransaction", false));
        }
        if (orderDetails == null) {
            Toast.makeText(getApplicationContext(), getString(mobi.calrono.app.R.string.inventory_app_available), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (inventoryResultPending) {
            inventoryResultPending = false;
            onInventoryLoaded();
        }
    }

    private void applyFilters(JSONObject selectedFilters) {
        if (selectedFilters != null) {
            Iterator<String> keys = selectedFilters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Each filter value is stored under its own key in the cart cache; a key that
                    // raises JSONException is skipped.
                    filterState.getItems().put(key, (JSONObject) selectedFilters.get(key));
                } catch (JSONException e) {
                }
            }
        }
    }

    private void showEditFragment() {

        boolean viewMode = isViewMode();
        Fragment fragment = new CartTotalFragment();

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putBoolean("viewMode", viewMode);
        // The totals fragment opens in editCart mode, read-only when isViewMode holds, and
        // replaces whatever occupies the holder.
        args.putString("mode", "editCart");
        fragment.setArguments(args);
        fragmentTransaction.replace(mobi.calrono.app.R.id.holder, fragment);

        fragmentTransaction.commit();
    }

    /**
     * View mode holds when the field config sets dataFetchSub, or when a stashed product exists
     * whose "type" is anything other than empty or "cart"; for example, type "order" gives true
     * and "cart" gives false.
     */
    private boolean isViewMode() {
        if (productData != null && productData.optBoolean("dataFetchSub")) {
            return true;
        }

        if (!(selectedProduct == null || selectedProduct.optString("type").equals("") || selectedProduct.optString("type").equals("cart"))) {
            return true;
        }
        return false;
    }

    public List getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        // Returns null when the manager yields no list, which callers must check.
        if (getSupportFragmentManager().getFragments() == null) {
            return null;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                try {
                    fragments.add(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return fragments;
    }

    @Override
    public void reset() {
        super.reset();
        // Reapplies the theme's surface colour to the status bar after the base reset, so
        // inventoryTheme must exist before any reset call.
        applyStatusBarStyle(inventoryTheme.surfaceColor);
    }

    @Override
    public void onBackPressed() {
        // Only the topmost fragment decides. A list fragment handles discard itself. Otherwise,
        // when the standardApp flag is off, a selector with chosen items or a totals fragment with
        // filters asks first and otherwise finishes; with the flag on, or for any other fragment,
        // the default back behaviour runs.
        List<Fragment> fragments = getFragments();
        if (fragments != null && fragments.size() > 0) {
            Fragment fragment = (Fragment) fragments.get(fragments.size() - 1);
            if (fragment instanceof InventoryListFragment) {
                ((InventoryListFragment) fragment).confirmDiscard();
                return;
            }
            // Holds the intent's "standardApp" extra, read in readIntentExtras.
            boolean standard = this.loadOnScrollPending;
            if (!standard && fragment instanceof ItemSelectorFragment) {
                if (((ItemSelectorFragment) fragment).getSelectedItems().size() > 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(getString(mobi.calrono.app.R.string.discard_confirmation_text));
                    alertDialog.setPositiveButton(getString(mobi.calrono.app.R.string.yes), (dialogInterface, i) -> onDiscardConfirmed(dialogInterface, i)).setNegativeButton(getString(mobi.calrono.app.R.string.no), null);
                    alertDialog.show();
                    return;
                }
                finish();
            } else if (!standard && fragment instanceof CartTotalFragment) {
                if (((CartTotalFragment) fragment).getFilterMap().size() > 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setMessage(getApplicationContext().getString(mobi.calrono.app.R.string.discard_confirmation_text));
                    alertDialog.setPositiveButton(getString(mobi.calrono.app.R.string.yes), (dialogInterface, i) -> onExitConfirmed(dialogInterface, i)).setNegativeButton(getString(mobi.calrono.app.R.string.no), null);
                    alertDialog.show();
                    return;
                }
                finish();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the toolbar must be bound before initDependencies builds the toolbar
        // styler, and the field config must be read before the cart builder gets it. reset runs
        // last because it uses inventoryTheme.
        setContentView(mobi.calrono.app.R.layout.activity_inventory);
        bindViews();
        readIntentExtras();
        initDependencies();
        // The load is asynchronous, so setupToolbar and reset below run before onInventoryLoaded.
        fetchInventory();
        setupToolbar();
        reset();
    }
}
