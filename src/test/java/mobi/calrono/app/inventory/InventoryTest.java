/*
 * Exercises InventoryActivity opened as the app grid opens it. Each test seeds products or
 * transactions in StubServer's store, moves between the fragments shown in R.id.holder, and checks
 * either the views or the records the app writes back. signIn runs before every test and saves the
 * inventory metadata, including the gst18 tax at 18 percent that every seeded product names.
 * Helpers create single-batch products, lay out a RecyclerView to reach a row, and click toolbar
 * action views after idling the main looper. Each step awaits the next fragment and its content
 * before acting.
 */
package mobi.calrono.app.inventory;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.HashMap;

import backend.StubServer;
import backend.Store;

import mobi.calrono.app.R;
import mobi.calrono.app.SignedInMember;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.invoice.InvoiceFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static backend.StubServer.json;

/** The inventory app as the app grid opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Both store and account are set in signIn before each test, and the product helper and the
     * transaction seeds read them.
     */
    private Store store;
    private String account;

    @Before
    public void signIn() throws Exception {
        store = StubServer.store();
        account = SignedInMember.signIn(app, "Asha").getString("account");
        // The inventory app's settings as the sync keeps them: GST at 18% and the seller's address.
        JSONObject settings = json("app_code", "inventory",
                "configuration", json("taxComponents", new JSONArray().put(json("_id", "gst18",
                        "components", new JSONArray().put(json("type", "gst", "name", "GST", "value", 18)))),
                        "billingDetails", new JSONArray().put(json("address", "1 Mill Road", "gstn", "29ABCDE1234F1Z5"))),
                "customer", json("display_fields", new JSONArray()));
        // saveAppMetaData takes a map with _id inventory and the settings as a JSON string, saved
        // under the signed-in account.
        HashMap<String, String> row = new HashMap<>();
        row.put("_id", "inventory");
        row.put("metaData", settings.toString());
        AppDatabase.getInstance(app).saveAppMetaData(row, account);
    }

    /**
     * Inserts a product with one batch B1 holding the given stock, with purchaseCost at half the
     * selling cost (100 gives 50) and sku as the upper-cased name. sequence is the current product
     * count plus one, so products are numbered 1, 2 and so on in insertion order.
     */
    private JSONObject product(String name, String category, double stock, double sellingCost) {
        return store.insert("inventory_products", json("account", account, "name", name, "sku", name.toUpperCase(),
                "sequence", store.count("inventory_products", p -> true) + 1, "category", json("_id", category, "name", category),
                "tax", json("_id", "gst18"),
                "batches", new JSONArray().put(json("_id", name + "-b1", "lbl", "B1", "stock", stock,
                        "purchaseCost", sellingCost / 2, "sellingCost", sellingCost))));
    }

    /** InventoryActivity as the app grid starts it for the organisation's inventory app. */
    private InventoryActivity openFromAppGrid() {
        Intent intent = new Intent(app, InventoryActivity.class);
        // appId inventory matches the _id under which signIn saved the metadata.
        intent.putExtra("appId", "inventory");
        intent.putExtra("source", "inventory");
        intent.putExtra("standardApp", true);
        return Robolectric.buildActivity(InventoryActivity.class, intent).setup().get();
    }

    /**
     * The fragment currently in R.id.holder, or null if nothing is there.
     */
    private static Fragment shown(InventoryActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.holder);
    }

    /** The row the list shows at a position, laid out the way a screen would. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at 1080 by 1920 makes the list bind view holders. Without
        // layout, findViewHolderForAdapterPosition has no holder to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void menuAction(InventoryActivity activity, int itemId) {
        // Invalidating and idling rebuilds the toolbar menu for the current fragment, so the item
        // exists before its action view is clicked. The second idle runs whatever the click
        // posted.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        activity.toolbar.getMenu().findItem(itemId).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardCountsStockAndShowsLowStock() throws Exception {
        // Rice holds 40 and Salt 0, in two categories, so the dashboard must count 2 products and
        // 2 categories and list only Salt as low.
        product("Rice", "grains", 40, 60);
        product("Salt", "spices", 0, 20);
        InventoryActivity activity = openFromAppGrid();

        // totalProduct reaching 2 shows that the dashboard has loaded both products.
        await(() -> shown(activity) instanceof InventoryMonitorFragment
                && "2".equals(((TextView) shown(activity).getView().findViewById(R.id.totalProduct)).getText().toString()));
        View monitor = shown(activity).getView();
        assertEquals("2", ((TextView) monitor.findViewById(R.id.categoryCount)).getText().toString());
        RecyclerView low = monitor.findViewById(R.id.lowProducts);
        assertEquals(1, low.getAdapter().getItemCount());
        // row lays the list out first, so the first low-stock row's productName can be read.
        assertEquals("Salt", ((TextView) row(low, 0).findViewById(R.id.productName)).getText().toString());
    }

    /**
     * On the small w360dp-h640dp screen, the tax rows and the amount to pay must still fit.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void saleThroughTheCartPostsTaxedInvoiceAndTakesStock() throws Exception {
        // Rice sells at 100, so three cost 300. GST at 18% on 300 is 54, split into CGST and SGST
        // of 27 each, for a total of 354, and stock falls from 40 to 37.
        JSONObject rice = product("Rice", "grains", 40, 100);
        InventoryActivity activity = openFromAppGrid();
        threeOfTheOnlyProductInTheCart(activity);
        // The cart quantity can read 3.0, so .0 is stripped before comparing with 3.
        assertEquals("3", ((TextView) shown(activity).getView().findViewById(R.id.carQtyTotal)).getText().toString().replace(".0", ""));

        ((BottomNavigationView) shown(activity).getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.addItem);
        // addItem on the cart's bottom navigation moves on to the invoice page, CartFragment2.
        await(() -> shown(activity) instanceof CartFragment2);
        CartFragment2 invoicePage = (CartFragment2) shown(activity);
        await(() -> invoicePage.invoiceFragment.getView() != null);
        // The customer picker answers with the chosen customer's record.
        Intent picked = new Intent().putExtra("report", json("_id", "cust-1", "name", "Ravi Stores").toString());
        // Request code 1 with result code 1 hands the picked customer back as the report extra,
        // and cust-1 is later expected as the sale's customer.
        invoicePage.invoiceFragment.onActivityResult(1, 1, picked);
        // The tax rows and the amount to pay, each on one line, all on one screen.
        View screen = activity.getWindow().getDecorView();
        await(() -> shows(screen, "CGST") && shows(screen, "SGST") && shows(screen, "Amount to pay"));
        // Each label's top plus its height must not go past the window's height, so the whole
        // label lies on screen.
        for (String text : new String[] {"CGST", "SGST", "Amount to pay"}) {
            int[] at = new int[2];
            find(screen, text).getLocationInWindow(at);
            assertTrue(text + " at y=" + at[1], at[1] + find(screen, text).getHeight() <= screen.getHeight());
        }
        ((BottomNavigationView) invoicePage.getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.addItem);

        // The second addItem, on the invoice page, submits the sale, which is stored as the one
        // consume transaction.
        await(() -> store.count("inventory_transactions", t -> t.optString("type").equals("consume")) == 1);
        JSONObject sale = store.findBy("inventory_transactions", "type", "consume");
        assertEquals("cust-1", sale.getString("customer"));
        // 300 for three Rice plus 54 GST.
        assertEquals(300 + 54, sale.getDouble("total"), 0.01);
        JSONArray taxes = sale.getJSONObject("tax").getJSONArray("components");
        assertEquals(2, taxes.length());
        // The first of the two components is 27, half of the 54.
        assertEquals(27, taxes.getJSONObject(0).getDouble("tax"), 0.01);
        assertEquals(37, store.find("inventory_products", rice.getString("_id")).getJSONArray("batches").getJSONObject(0).getDouble("stock"), 0.01);
    }

    @Test
    public void anAmountDiscountStaysAnAmountAfterTheSellerAddressIsPicked() throws Exception {
        // The same cart of three Rice at 100, a subtotal of 300.
        product("Rice", "grains", 40, 100);
        InventoryActivity activity = openFromAppGrid();
        threeOfTheOnlyProductInTheCart(activity);
        ((BottomNavigationView) shown(activity).getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.addItem);
        await(() -> shown(activity) instanceof CartFragment2);
        CartFragment2 invoicePage = (CartFragment2) shown(activity);
        await(() -> invoicePage.invoiceFragment.getView() != null);
        InvoiceFragment invoice = invoicePage.invoiceFragment;
        // A customer is picked first, as in the sale test.
        invoice.onActivityResult(1, 1, new Intent().putExtra("report", json("_id", "cust-1", "name", "Ravi Stores").toString()));

        // 50 off the 300, then the seller's address picked again.
        invoice.amountRadio.setChecked(true);
        invoice.discountInput.setText("50");
        // Request code 5 with a selected extra hands back a billing address, here the same one
        // signIn saved. discountAmount must then be (300 - 50) * 1.18 = 295, with tax applied
        // after the 50 off.
        invoice.onActivityResult(5, 1, new Intent().putExtra("selected",
                json("address", "1 Mill Road", "gstn", "29ABCDE1234F1Z5").toString()));
        // The amount to pay, which the sale sends as its total.
        assertEquals((300 - 50) * 1.18, invoice.discountAmount, 0.01);
    }

    /** From the monitor's Sell, three of the only product go to the cart, which opens. */
    private static void threeOfTheOnlyProductInTheCart(InventoryActivity activity) throws Exception {
        // The activity must have just opened, since the flow starts from the monitor's Sell
        // button.
        await(() -> shown(activity) instanceof InventoryMonitorFragment);
        shown(activity).getView().findViewById(R.id.sell).performClick();
        // The list must hold exactly one product, the one that row 0 then opens.
        await(() -> shown(activity) instanceof InventoryListFragment
                && ((RecyclerView) shown(activity).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        row(shown(activity).getView().findViewById(R.id.recyclerView), 0).performClick();
        // One batch row is expected, since the product helper gives each product one batch.
        await(() -> shown(activity) instanceof ConsumeProductFragment
                && ((LinearLayout) shown(activity).getView().findViewById(R.id.batchItemHolder)).getChildCount() == 1);
        View batch = ((LinearLayout) shown(activity).getView().findViewById(R.id.batchItemHolder)).getChildAt(0);
        ((EditText) batch.findViewById(R.id.quantity)).setText("3");
        // done is a toolbar action view, so menuAction rebuilds the menu before clicking it; the
        // list then shows again.
        menuAction(activity, R.id.done);
        await(() -> shown(activity) instanceof InventoryListFragment);
        // The cart action opens CartFragment, where the callers continue.
        menuAction(activity, R.id.menu_item_cart);
        await(() -> shown(activity) instanceof CartFragment);
    }

    @Test
    public void purchaseOrderRowsShowOnlyTheirOwnCustomer() throws Exception {
        // Ten open orders; only the newest, shown first, is for a customer.
        for (int i = 1; i <= 10; i++) {
            // orderName and sequence number the orders 1 to 10, and only order hH10 gets a
            // toAddress with customer_name.
            JSONObject order = json("account", account, "type", "po", "status", "open", "orderName", "hH" + i,
                    "sequence", i, "date", "01-02-2024 10:00:00", "total", 100);
            store.insert("inventory_transactions", i == 10 ? order.put("toAddress", json("customer_name", "Ravi Stores")) : order);
        }
        InventoryActivity activity = openFromAppGrid();
        // poCount reading 10 shows that all the open orders were counted.
        await(() -> shown(activity) instanceof InventoryMonitorFragment
                && "10".equals(((TextView) shown(activity).getView().findViewById(R.id.poCount)).getText().toString()));
        shown(activity).getView().findViewById(R.id.poView).performClick();
        await(() -> shown(activity) instanceof PoListFragment
                && ((RecyclerView) shown(activity).getView().findViewById(R.id.poList)).getAdapter().getItemCount() == 10);
        // A short list, so that scrolling down reuses the rows of orders already scrolled past.
        RecyclerView list = shown(activity).getView().findViewById(R.id.poList);
        // At 300 pixels tall only a few rows fit, so scrolling reuses row views that once showed
        // other orders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 300);
        for (int step = 0; step < 5; step++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                String name = ((TextView) list.getChildAt(c).findViewById(R.id.poName)).getText().toString();
                // companyName must be Ravi Stores on hH10's row and empty on every other row,
                // whichever order the reused view showed before.
                assertEquals(name, name.equals("hH10") ? "Ravi Stores" : "",
                        ((TextView) list.getChildAt(c).findViewById(R.id.companyName)).getText().toString());
            }
            // Each of the five steps scrolls by one row's height.
            list.scrollBy(0, list.getChildAt(0).getHeight());
        }
    }

    @Test
    public void purchaseOrderFulfilmentAddsStockAndClosesTheOrder() throws Exception {
        // Oil starts with stock 5 in batch Oil-b1.
        JSONObject oil = product("Oil", "liquids", 5, 200);
        // The order asks for 10 of Oil-b1, so fulfilling it should bring the stock to 15 and close
        // the order.
        JSONObject order = store.insert("inventory_transactions", json("account", account, "type", "po", "status", "open",
                "orderName", "PO-1", "sequence", 1, "date", "01-02-2024 10:00:00", "total", 1000,
                "products", new JSONArray().put(json("_id", oil.getString("_id"), "name", "Oil",
                        "batches", new JSONArray().put(json("_id", "Oil-b1", "quantity", 10, "purchaseCost", 100))))));
        InventoryActivity activity = openFromAppGrid();
        await(() -> shown(activity) instanceof InventoryMonitorFragment
                && "1".equals(((TextView) shown(activity).getView().findViewById(R.id.poCount)).getText().toString()));

        shown(activity).getView().findViewById(R.id.poView).performClick();
        await(() -> shown(activity) instanceof PoListFragment
                && ((RecyclerView) shown(activity).getView().findViewById(R.id.poList)).getAdapter().getItemCount() == 1);
        row(shown(activity).getView().findViewById(R.id.poList), 0).performClick();
        await(() -> shown(activity) instanceof TransactionsFragment
                && ((RecyclerView) shown(activity).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= 1);
        // fulfillBtn on the first transaction row starts fulfilment, which opens the cart.
        row(shown(activity).getView().findViewById(R.id.recyclerView), 0).findViewById(R.id.fulfillBtn).performClick();
        await(() -> shown(activity) instanceof CartFragment);
        ((BottomNavigationView) shown(activity).getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.addItem);
        await(() -> shown(activity) instanceof CartFragment2);
        await(() -> ((CartFragment2) shown(activity)).invoiceFragment.getView() != null);
        ((BottomNavigationView) shown(activity).getView().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.addItem);

        String orderId = order.getString("_id");
        // Submitting from the invoice page must set the order's status to closed.
        await(() -> "closed".equals(store.find("inventory_transactions", orderId).optString("status")));
        assertEquals(15, store.find("inventory_products", oil.getString("_id")).getJSONArray("batches").getJSONObject(0).getDouble("stock"), 0.01);
        // The add transaction that fulfilment writes points back at the order through orderId.
        assertEquals(order.getString("_id"), store.findBy("inventory_transactions", "type", "add").getString("orderId"));
    }
}
