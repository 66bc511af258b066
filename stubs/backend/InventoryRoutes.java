// Stand-in for the backend's inventory, invoice-preview and MIS dashboard endpoints (stock, orders, transactions, dashboards).
package backend;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Every request carries its data as the "bulkData" form field; the organisation is the signed-in
 * member's, else the "accountId" sent.
 *
 * Collections:
 *   inventory_products: {account, name, sku, type "product"|"bundle", category {_id, name}, dp,
 *     lowStockAlert, sequence, updated_at, batches [{_id, lbl, stock, purchaseCost, sellingCost}],
 *     totalStock (the sum of the batches' stock)};
 *   inventory_transactions: {account, type "add"|"consume"|"po"|"orderForm", orderName, date
 *     (dd-MM-yyyy HH:mm:ss), sequence, user {_id, name}, products [{_id, name, batches [{_id,
 *     quantity, ...}], quantity, fulfilled}], quantity, total, customer, toAddress, fromAddress,
 *     tax, status "open"|"closed" for orders, orderId for a fulfilment};
 *   dashboards (shared with StartRoutes, which syncs their names to the app): {account, name,
 *     version, app_id, widgets [the dashboard's entries as the app shows them]};
 *   invoice_previews: the invoices rendered for preview.
 *
 * inventory/add/ (purchase) adds each batch's quantity to the product's batch of that _id, or adds
 * the batch when the product has none; inventory/consume/ (sale) takes it away and refuses a sale
 * above the stock. Both record the transaction; with an orderId they fulfil that order, which
 * closes when nothing remains. inventory/po/ and inventory/order-form/ record open orders.
 * inventory/mobile/products/ lists the products (search, category filters, pages of 20 after a
 * "sequence", with the cost range of their batches for the "mode" sent), or with an orderId the order's products with what remains as "orderBatch".
 * inventory/transactions/ lists the sales and purchases, an order's fulfilments (orderId), or the
 * orders of a type ("po", "orderForm"), newest first in pages of 10. inventory/dashboard/ counts
 * products, categories and open orders and lists the latest transaction and the products at or
 * below their lowStockAlert. inventory/filters-meta/ offers the categories of the products left by
 * the filters sent. inventory/mobile/offline-products/ answers the products new or changed since
 * "syncTime".
 *
 * calrono/preview-invoice/ renders the invoice it is sent as a page image (plain, the stand-in
 * draws no text) and its text for the receipt printer: {images: [url], print_text}.
 *
 * mis/dashboard-data/ answers a dashboard's entries ({_id, data: [entries]}) by dashboardId or by
 * the app_id it belongs to; mis/dashboard-data/{widgetId}/ answers that widget with the filter
 * sent: a critical number with a "measure" ({type "count"|"sum", field}) over an app_id is counted
 * again over that app's records (the "reports" collection) that pass the filters. mis/app-fields/
 * {appId}/ lists the app's fields, for the filter screen.
 */
public class InventoryRoutes implements StubServer.Routes {

    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    static final int PRODUCT_PAGE = 20, TRANSACTION_PAGE = 10;
    static final Map<String, byte[]> PREVIEWS = new HashMap<>();

    private Store store;
    private long sequence;

    @Override
    public void register(StubServer server) {
        this.store = server.store;
        server.post("inventory/mobile/products/", this::products);
        server.post("inventory/mobile/offline-products/", this::offlineProducts);
        server.post("inventory/filters-meta/", this::filtersMeta);
        server.post("inventory/add/", req -> stockTransaction(req, "add"));
        server.post("inventory/consume/", req -> stockTransaction(req, "consume"));
        server.post("inventory/po/", req -> order(req, "po"));
        server.post("inventory/order-form/", req -> order(req, "orderForm"));
        server.post("inventory/transactions/", this::transactions);
        server.post("inventory/dashboard/", this::dashboard);
        server.post("calrono/preview-invoice/", this::previewInvoice);
        server.get("inventory/invoice-preview/{id}/", req -> {
            byte[] png = PREVIEWS.get(req.param("id"));
            return png == null ? new StubServer.Reply(404, fail("No such preview")) : new StubServer.Reply(200, "image/png", png);
        });
        server.post("mis/dashboard-data/", this::dashboardData);
        server.post("mis/dashboard-data/{id}/", this::widgetData);
        server.get("mis/app-fields/{appId}/", this::appFields);
    }

    // ---- products ----

    Object products(Request req) {
        JSONObject data = req.json();
        String account = account(req, data);
        if (!data.optString("orderId").isEmpty()) return ok("result", orderProducts(account, data.optString("orderId")));
        String search = data.optString("searchKey").trim().toLowerCase(Locale.US);
        List<String> categories = chosenCategories(data.optJSONArray("filters"));
        long after = data.has("sequence") ? data.optLong("sequence", 0) : -1;
        JSONArray page = new JSONArray();
        for (JSONObject p : sorted(store.list("inventory_products", p -> p.optString("account").equals(account)), false)) {
            if (!search.isEmpty() && !(p.optString("name") + " " + p.optString("sku")).toLowerCase(Locale.US).contains(search)) continue;
            if (!categories.isEmpty() && (p.optJSONObject("category") == null || !categories.contains(p.optJSONObject("category").optString("_id")))) continue;
            if (p.optLong("sequence") <= after) continue;
            if (page.length() == PRODUCT_PAGE) break;
            page.put(withCostRange(withStock(p), data.optString("mode").equals("purchase") ? "purchaseCost" : "sellingCost"));
        }
        return ok("result", page, "loadOnScroll", after >= 0);
    }

    /** The order's products, each with its current batches and what remains to fulfil as "orderBatch". */
    JSONArray orderProducts(String account, String orderId) {
        JSONObject order = store.find("inventory_transactions", orderId);
        JSONArray result = new JSONArray();
        if (order == null || !order.optString("account").equals(account)) return result;
        JSONArray ordered = order.optJSONArray("products");
        for (int i = 0; ordered != null && i < ordered.length(); i++) {
            JSONObject line = ordered.optJSONObject(i);
            JSONObject product = store.find("inventory_products", line.optString("_id"));
            if (product == null) continue;
            product = withStock(product);
            JSONObject first = firstBatch(line);
            JSONObject orderBatch = json("remaining", Math.max(0, quantityOf(line) - line.optDouble("fulfilled", 0)),
                    "purchaseCost", first.optDouble("purchaseCost", 0), "sellingCost", first.optDouble("sellingCost", 0));
            put(product, "orderBatch", orderBatch);
            result.put(product);
        }
        return result;
    }

    Object offlineProducts(Request req) {
        JSONObject data = req.json();
        String account = account(req, data);
        long since = data.optLong("syncTime", 0);
        JSONArray added = new JSONArray(), updated = new JSONArray();
        for (JSONObject p : sorted(store.list("inventory_products", p -> p.optString("account").equals(account)), false)) {
            if (p.optLong("created_at") > since) added.put(withStock(p));
            else if (p.optLong("updated_at") > since) updated.put(withStock(p));
        }
        return ok("result", json("syncTime", String.valueOf(System.currentTimeMillis()), "new", added,
                "updated", updated, "deleted", new JSONArray()));
    }

    Object filtersMeta(Request req) {
        JSONObject data = req.json();
        String account = account(req, data);
        List<String> chosen = chosenCategories(data.optJSONArray("filters"));
        JSONArray options = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject p : sorted(store.list("inventory_products", p -> p.optString("account").equals(account)), false)) {
            JSONObject category = p.optJSONObject("category");
            if (category == null || seen.contains(category.optString("_id"))) continue;
            seen.add(category.optString("_id"));
            options.put(json("_id", category.optString("_id"), "lbl", category.optString("name"),
                    "selected", chosen.contains(category.optString("_id"))));
        }
        if (options.length() == 0) return ok("result", new JSONArray());
        return ok("result", new JSONArray().put(json("_id", "category", "lbl", "Category", "field_code", "category", "options", options)));
    }

    // ---- transactions ----

    Object stockTransaction(Request req, String type) {
        JSONObject data = req.json();
        String account = account(req, data);
        JSONArray lines = data.optJSONArray("products");
        if (lines == null || lines.length() == 0) return fail("No products in the transaction");
        // Every line is checked before any stock moves, so a refused sale changes nothing.
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            JSONObject product = store.find("inventory_products", line.optString("_id"));
            if (product == null || !product.optString("account").equals(account)) return fail("Unknown product " + line.optString("name"));
            if (type.equals("consume")) {
                JSONArray batches = line.optJSONArray("batches");
                for (int b = 0; batches != null && b < batches.length(); b++) {
                    JSONObject sold = batches.optJSONObject(b);
                    JSONObject held = batchOf(product, sold.optString("_id"));
                    if (held == null || held.optDouble("stock", 0) < sold.optDouble("quantity", 0)) {
                        return fail("Not enough stock of " + product.optString("name"));
                    }
                }
            }
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            JSONObject product = store.find("inventory_products", line.optString("_id"));
            JSONArray held = product.optJSONArray("batches") == null ? new JSONArray() : product.optJSONArray("batches");
            JSONArray batches = line.optJSONArray("batches");
            for (int b = 0; batches != null && b < batches.length(); b++) {
                JSONObject moved = batches.optJSONObject(b);
                double quantity = moved.optDouble("quantity", 0);
                JSONObject batch = batchOf(product, moved.optString("_id"));
                if (batch == null) {
                    batch = json("_id", moved.optString("_id", store.newId()), "lbl", moved.optString("lbl"), "stock", 0);
                    held.put(batch);
                }
                put(batch, "stock", batch.optDouble("stock", 0) + (type.equals("add") ? quantity : -quantity));
                for (String cost : new String[]{"purchaseCost", "sellingCost"}) {
                    if (moved.has(cost) && !moved.optString(cost).isEmpty()) put(batch, cost, moved.optDouble(cost, 0));
                }
            }
            store.update("inventory_products", product.optString("_id"), json("batches", held, "updated_at", System.currentTimeMillis()));
        }
        JSONObject transaction = record(req, data, account, type);
        if (!data.optString("orderId").isEmpty()) fulfil(data.optString("orderId"), lines);
        return ok("result", json("transaction", transaction));
    }

    Object order(Request req, String type) {
        JSONObject data = req.json();
        if (data.optJSONArray("products") == null || data.optJSONArray("products").length() == 0) return fail("No products in the order");
        JSONObject order = record(req, data, account(req, data), type);
        return ok("result", json("transaction", order));
    }

    /** Stores what was posted as a transaction of the given type, named in the type's own series. */
    JSONObject record(Request req, JSONObject data, String account, String type) {
        JSONObject transaction = StubServer.parse(data.toString());
        JSONObject user = req.user();
        String prefix = type.equals("po") ? "PO-" : type.equals("orderForm") ? "OF-" : type.equals("add") ? "GRN-" : "INV-";
        int number = store.count("inventory_transactions", t -> t.optString("account").equals(account) && t.optString("type").equals(type)) + 1;
        put(transaction, "account", account);
        put(transaction, "type", type);
        put(transaction, "orderName", prefix + number);
        put(transaction, "date", new SimpleDateFormat(STAMP, Locale.US).format(new Date()));
        put(transaction, "sequence", nextSequence());
        if (user != null) put(transaction, "user", json("_id", user.optString("_id"), "name", (user.optString("firstname") + " " + user.optString("lastname")).trim()));
        if (type.equals("po") || type.equals("orderForm")) put(transaction, "status", "open");
        return store.insert("inventory_transactions", transaction);
    }

    void fulfil(String orderId, JSONArray lines) {
        JSONObject order = store.find("inventory_transactions", orderId);
        if (order == null) return;
        JSONArray ordered = order.optJSONArray("products");
        boolean open = false;
        for (int i = 0; ordered != null && i < ordered.length(); i++) {
            JSONObject line = ordered.optJSONObject(i);
            double fulfilled = line.optDouble("fulfilled", 0);
            for (int j = 0; j < lines.length(); j++) {
                if (lines.optJSONObject(j).optString("_id").equals(line.optString("_id"))) fulfilled += quantityOf(lines.optJSONObject(j));
            }
            put(line, "fulfilled", fulfilled);
            if (fulfilled < quantityOf(line)) open = true;
        }
        store.update("inventory_transactions", orderId, json("products", ordered, "status", open ? "open" : "closed"));
    }

    Object transactions(Request req) {
        JSONObject data = req.json();
        String account = account(req, data);
        String orderId = data.optString("orderId");
        String type = data.optString("type");
        long before = data.has("sequence") ? data.optLong("sequence", Long.MAX_VALUE) : Long.MAX_VALUE;
        JSONArray page = new JSONArray();
        for (JSONObject t : sorted(store.list("inventory_transactions", t -> t.optString("account").equals(account)), true)) {
            boolean wanted = !orderId.isEmpty() ? t.optString("orderId").equals(orderId)
                    : !type.isEmpty() ? t.optString("type").equals(type)
                    : t.optString("type").equals("add") || t.optString("type").equals("consume");
            if (!wanted || t.optLong("sequence") >= before) continue;
            if (page.length() == TRANSACTION_PAGE) break;
            page.put(t);
        }
        return ok("result", page, "loadOnScroll", data.has("sequence"));
    }

    Object dashboard(Request req) {
        JSONObject data = req.json();
        String account = account(req, data);
        JSONArray products = store.list("inventory_products", p -> p.optString("account").equals(account));
        List<String> categories = new ArrayList<>();
        JSONArray low = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = withStock(products.optJSONObject(i));
            if (p.optJSONObject("category") != null && !categories.contains(p.optJSONObject("category").optString("_id"))) {
                categories.add(p.optJSONObject("category").optString("_id"));
            }
            if (p.optDouble("totalStock", 0) <= p.optDouble("lowStockAlert", 0)) low.put(put(p, "stock", p.optDouble("totalStock", 0)));
        }
        JSONObject latest = null;
        for (JSONObject t : sorted(store.list("inventory_transactions", t -> t.optString("account").equals(account)
                && (t.optString("type").equals("add") || t.optString("type").equals("consume"))), true)) {
            latest = t;
            break;
        }
        JSONObject result = json("productsCount", products.length(), "categoriesCount", categories.size(),
                "openPoCount", store.count("inventory_transactions", t -> open(t, account, "po")),
                "openOrderFormCount", store.count("inventory_transactions", t -> open(t, account, "orderForm")),
                "lowAlertProducts", low);
        if (latest != null) put(result, "latestTransaction", latest);
        return ok("result", result);
    }

    // ---- invoice preview ----

    Object previewInvoice(Request req) {
        JSONObject invoice = req.json().optJSONObject("invoice");
        if (invoice == null) return fail("No invoice to preview");
        StringBuilder text = new StringBuilder(invoice.optInt("performa") == 1 ? "PROFORMA INVOICE\n" : "INVOICE\n");
        JSONObject from = invoice.optJSONObject("fromAddress");
        if (from != null) text.append(from.optString("name")).append('\n').append(from.optString("address")).append('\n');
        JSONObject to = invoice.optJSONObject("customerAddress");
        if (to != null) text.append("To: ").append(to.optString("address")).append('\n');
        text.append("Date: ").append(invoice.optString("invoiceDate")).append('\n');
        text.append("Sub total: ").append(invoice.optString("subTotal")).append('\n');
        text.append("Discount: ").append(invoice.optString("discountAmount")).append('\n');
        text.append("Total: ").append(invoice.optString("total")).append('\n');
        text.append("Amount payable: ").append(invoice.optString("amountPayable")).append('\n');
        JSONObject stored = store.insert("invoice_previews", json("invoice", invoice, "print_text", text.toString()));
        String id = stored.optString("_id");
        PREVIEWS.put(id, page(600, 200 + 30 * text.toString().split("\n").length));
        String url = System.getProperty("calrono.baseUrl") + "inventory/invoice-preview/" + id + "/";
        return ok("result", json("images", new JSONArray().put(url), "print_text", text.toString()));
    }

    /** A blank white page of the given size, as a PNG. */
    static byte[] page(int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                java.util.Arrays.fill(row, (byte) 0xFF);
                row[0] = 0;
                for (int y = 0; y < height; y++) deflate.write(row);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            byte[] header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array();
            chunk(png, "IHDR", header);
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws java.io.IOException {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] name = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- MIS dashboards ----

    Object dashboardData(Request req) {
        JSONObject data = req.json();
        JSONObject dashboard = data.has("appId") ? store.findBy("dashboards", "app_id", data.optString("appId"))
                : store.find("dashboards", data.optString("dashboardId"));
        if (dashboard == null) return fail("The dashboard does not exist");
        JSONArray widgets = dashboard.optJSONArray("widgets") == null ? new JSONArray() : dashboard.optJSONArray("widgets");
        return ok("result", json("_id", dashboard.optString("_id"), "app_id", dashboard.optString("app_id"), "data", widgets));
    }

    Object widgetData(Request req) {
        JSONObject filter = req.json();
        JSONObject widget = findWidget(req.param("id"));
        if (widget == null) return fail("The widget does not exist");
        JSONObject answer = StubServer.parse(widget.toString());
        JSONObject measure = widget.optJSONObject("measure");
        if (measure != null && !widget.optString("app_id").isEmpty()) {
            double value = 0;
            JSONArray records = store.list("reports", r -> r.optString("appId").equals(widget.optString("app_id")));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (!passes(record, filter.optJSONArray("filters"))) continue;
                value += measure.optString("type").equals("sum") ? record.optDouble(measure.optString("field"), 0) : 1;
            }
            put(answer, "data", json("value", value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value)));
        }
        return ok("result", answer);
    }

    Object appFields(Request req) {
        JSONObject app = store.find("apps", req.param("appId"));
        if (app == null) return fail("The app does not exists");
        return ok("result", json("fields", app.optJSONArray("fields") == null ? new JSONArray() : app.optJSONArray("fields")));
    }

    JSONObject findWidget(String id) {
        JSONArray dashboards = store.list("dashboards");
        for (int d = 0; d < dashboards.length(); d++) {
            JSONArray entries = dashboards.optJSONObject(d).optJSONArray("widgets");
            for (int e = 0; entries != null && e < entries.length(); e++) {
                JSONArray widgets = entries.optJSONObject(e).optJSONArray("widgets");
                for (int w = 0; widgets != null && w < widgets.length(); w++) {
                    if (widgets.optJSONObject(w).optString("_id").equals(id)) return widgets.optJSONObject(w);
                }
            }
        }
        return null;
    }

    /** Whether a record passes every filter: {field, operator "equals"|"not-equals"|"contains"|"greater-than"|"less-than", value}. */
    static boolean passes(JSONObject record, JSONArray filters) {
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            String actual = record.optString(f.optString("field"));
            String wanted = f.optString("value");
            switch (f.optString("operator")) {
                case "equals": if (!actual.equalsIgnoreCase(wanted)) return false; break;
                case "not-equals": if (actual.equalsIgnoreCase(wanted)) return false; break;
                case "contains": if (!actual.toLowerCase(Locale.US).contains(wanted.toLowerCase(Locale.US))) return false; break;
                case "greater-than": if (!(record.optDouble(f.optString("field"), 0) > f.optDouble("value", 0))) return false; break;
                case "less-than": if (!(record.optDouble(f.optString("field"), 0) < f.optDouble("value", 0))) return false; break;
                default: break;
            }
        }
        return true;
    }

    // ---- helpers ----

    static String account(Request req, JSONObject data) {
        JSONObject user = req.user();
        return user != null ? user.optString("account") : data.optString("accountId");
    }

    static boolean open(JSONObject t, String account, String type) {
        return t.optString("account").equals(account) && t.optString("type").equals(type) && t.optString("status").equals("open");
    }

    synchronized long nextSequence() {
        sequence = Math.max(sequence, System.currentTimeMillis()) + 1;
        return sequence;
    }

    /** The product with its total stock, the sum of its batches' stock. */
    static JSONObject withStock(JSONObject product) {
        JSONObject copy = StubServer.parse(product.toString());
        double total = 0;
        JSONArray batches = copy.optJSONArray("batches");
        for (int i = 0; batches != null && i < batches.length(); i++) total += batches.optJSONObject(i).optDouble("stock", 0);
        put(copy, "totalStock", total);
        return copy;
    }

    /** The lowest and highest cost of the product's batches under the given cost key. */
    static JSONObject withCostRange(JSONObject product, String costKey) {
        JSONArray batches = product.optJSONArray("batches");
        for (int i = 0; batches != null && i < batches.length(); i++) {
            double cost = batches.optJSONObject(i).optDouble(costKey, 0);
            if (i == 0 || cost < product.optDouble("minCost")) put(product, "minCost", cost);
            if (i == 0 || cost > product.optDouble("maxCost")) put(product, "maxCost", cost);
        }
        return product;
    }

    static JSONObject batchOf(JSONObject product, String batchId) {
        JSONArray batches = product.optJSONArray("batches");
        for (int i = 0; batches != null && i < batches.length(); i++) {
            if (batches.optJSONObject(i).optString("_id").equals(batchId)) return batches.optJSONObject(i);
        }
        return null;
    }

    static JSONObject firstBatch(JSONObject line) {
        JSONArray batches = line.optJSONArray("batches");
        return batches != null && batches.optJSONObject(0) != null ? batches.optJSONObject(0) : new JSONObject();
    }

    /** A line's quantity: its own, else the sum of its batches'. */
    static double quantityOf(JSONObject line) {
        if (line.has("quantity")) return line.optDouble("quantity", 0);
        double total = 0;
        JSONArray batches = line.optJSONArray("batches");
        for (int i = 0; batches != null && i < batches.length(); i++) total += batches.optJSONObject(i).optDouble("quantity", 0);
        return total;
    }

    static List<String> chosenCategories(JSONArray filters) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f == null || !f.optString("_id").equals("category")) continue;
            JSONArray options = f.optJSONArray("options");
            for (int o = 0; options != null && o < options.length(); o++) ids.add(options.optString(o));
        }
        return ids;
    }

    /** The records by their "sequence", oldest first or newest first. */
    static List<JSONObject> sorted(JSONArray records, boolean newestFirst) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < records.length(); i++) list.add(records.optJSONObject(i));
        list.sort((a, b) -> newestFirst ? Long.compare(b.optLong("sequence"), a.optLong("sequence")) : Long.compare(a.optLong("sequence"), b.optLong("sequence")));
        return list;
    }
}
