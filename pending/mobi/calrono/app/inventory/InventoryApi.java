package mobi.calrono.app.inventory;

import okhttp3.c0;
import okhttp3.e0;

import retrofit2.w.a;
import retrofit2.w.o;

import mobi.calrono.app.network.MyCall;

/**
 * Paths have no leading slash, so they resolve under the base URL's path. Callers parse the
 * returned body themselves.
 */
public interface InventoryApi {
    @o("inventory/po/")
    MyCall<e0> purchaseOrders(@a c0 body);

    @o("inventory/filters-meta/")
    MyCall<e0> filtersMeta(@a c0 body);

    @o("inventory/add/")
    MyCall<e0> addItem(@a c0 body);

    @o("inventory/order-form/")
    MyCall<e0> orderForm(@a c0 body);

    @o("inventory/transactions/")
    MyCall<e0> transactions(@a c0 body);

    @o("inventory/consume/")
    MyCall<e0> consume(@a c0 body);

    @o("inventory/dashboard/")
    MyCall<e0> dashboard(@a c0 body);

    @o("inventory/mobile/products/")
    MyCall<e0> mobileProducts(@a c0 body);

    @o("inventory/mobile/offline-products/")
    MyCall<e0> offlineProducts(@a c0 body);
}
