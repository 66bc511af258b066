/*
 * Declares the server's inventory endpoints for Retrofit. Each one is a POST that takes a prebuilt
 * request body and returns the raw response body wrapped in the app's MyCall type, so callers
 * parse the JSON themselves.
 */
package mobi.calrono.app.inventory;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import mobi.calrono.app.network.MyCall;

public interface InventoryApi {
    @POST("inventory/po/")
    MyCall<ResponseBody> purchaseOrders(@Body RequestBody body);

    @POST("inventory/filters-meta/")
    MyCall<ResponseBody> filtersMeta(@Body RequestBody body);

    @POST("inventory/add/")
    MyCall<ResponseBody> addItem(@Body RequestBody body);

    @POST("inventory/order-form/")
    MyCall<ResponseBody> orderForm(@Body RequestBody body);

    /**
     * Used by TransactionsFragment, which sends a multipart form holding a single "bulkData" JSON
     * field.
     */
    @POST("inventory/transactions/")
    MyCall<ResponseBody> transactions(@Body RequestBody body);

    @POST("inventory/consume/")
    MyCall<ResponseBody> consume(@Body RequestBody body);

    @POST("inventory/dashboard/")
    MyCall<ResponseBody> dashboard(@Body RequestBody body);

    @POST("inventory/mobile/products/")
    MyCall<ResponseBody> mobileProducts(@Body RequestBody body);

    @POST("inventory/mobile/offline-products/")
    MyCall<ResponseBody> offlineProducts(@Body RequestBody body);
}
