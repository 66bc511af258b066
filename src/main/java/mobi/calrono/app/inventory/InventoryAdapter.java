/*
 * Shows a mixed inventory activity list in a RecyclerView, with consumption rows, addition rows,
 * purchase-order header cards and a load-more footer, all taken from one shared JSONArray.
 * getItemViewType maps each row's "type" to an index into layoutIds. onCreateViewHolder inflates
 * that layout and createViewHolder wraps it in the matching BaseViewHolder, whose bind fills the
 * views from the row's JSON. Row taps write activity.action before opening the detail screen. The
 * fulfil button on a purchase header fetches that order's products and switches the activity into
 * a fulfil cart. The static helpers build the bold summary lines used by the rows.
 */
package mobi.calrono.app.inventory;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryAdapter extends RecyclerView.Adapter<InventoryAdapter.BaseViewHolder> {
    /**
     * Backing rows read live by getItemCount, getItemViewType and onBindViewHolder; null means an
     * empty list.
     */
    JSONArray orders;
    InventoryActivity2 activity;
    Typeface typeface;
    /**
     * Shared by every holder. The stored "date" is parsed with this pattern and shown with
     * displayFormat, so a time of 14:30:00 shows as 02:30 PM. Locale.US keeps month names and
     * AM/PM in English whatever the device locale.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US );


    /**
     * Indexed by view type, so each position must line up with the same case in createViewHolder:
     * 0 consume, 1 add, 2 loader, 3 purchase-order header.
     */
    int[] layoutIds = {R.layout.inventory_activity_list_consume, R.layout.inventory_activity_list_add, R.layout.inventory_activity_loader, R.layout.activity_po_header};

    InventoryAdapter(InventoryActivity2 activity) {
        this.activity = activity;
        // The regular font is loaded once here and applied by the holders' constructors.
        typeface = FontProvider.getInstance(activity).getRegularFont();
    }

    /**
     * Holder for view type 0, which covers "consume" rows and any unrecognised type.
     */
    public class OrderViewHolder extends BaseViewHolder {
        TextView invoiceNoView, timeView, messageView, clientNameView, amountView;
        View itemView;

        public OrderViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            invoiceNoView = itemView.findViewById(R.id.invoiceNo);
            timeView = itemView.findViewById(R.id.time);
            messageView = itemView.findViewById(R.id.message);
            clientNameView = itemView.findViewById(R.id.clientName);
            amountView = itemView.findViewById(R.id.amount);

            amountView.setTypeface(typeface, Typeface.NORMAL);
            invoiceNoView.setTypeface(typeface, Typeface.NORMAL);
        }

        @Override
        public void bind(final JSONObject order) {
            invoiceNoView.setText(order.optString("orderName"));
            messageView.setText(InventoryAdapter.buildConsumedMessage(order));
            // The total goes through CalronoHelper.formatNumber and gets a rupee prefix. A missing
            // "total" reaches it as NaN from optDouble.
            amountView.setText("₹ " + CalronoHelper.formatNumber(order.optDouble("total")));
            // The if/else covers only the client name. The date block below runs for every row.
            if (order.optJSONObject("toAddress") != null)
                clientNameView.setText(order.optJSONObject("toAddress").optString("customer_name"));
            else
                clientNameView.setText("");
                try {
                    String dateString = order.optString("date");
                    // The input and output patterns are the same, so the string is reformatted by
                    // DateUtils2 before being parsed with dateTimeFormat. If parsing fails, the
                    // error is only logged and timeView keeps whatever text it had.
                    dateString = DateUtils2.convertDateFormat(dateString, "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
                    timeView.setText(displayFormat.format(dateTimeFormat.parse(dateString)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // "add" rows open as purchases and every other type opens as a sale. The
                    // action is stored on the activity before showActivityDetail runs.
                    if (order.optString("type").equals("add"))
                        activity.action = AppConstants.purchaseType;
                    else
                        activity.action = AppConstants.sellType;

                    activity.showActivityDetail(order, true);
                }
            });
        }

    }

    /**
     * Holder for view type 1 ("add" rows). It shows the invoice name, the added-products message
     * and the time, but no client or amount.
     */
    public class InvoiceViewHolder extends BaseViewHolder {
        TextView invoiceNoView, timeView, messageView;
        View itemView;

        public InvoiceViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            invoiceNoView = itemView.findViewById(R.id.invoiceNo);
            timeView = itemView.findViewById(R.id.time);
            messageView = itemView.findViewById(R.id.message);
            invoiceNoView.setTypeface(typeface, Typeface.NORMAL);
        }

        @Override
        public void bind(final JSONObject order) {
            invoiceNoView.setText(order.optString("orderName"));
            messageView.setText(InventoryAdapter.buildAddedMessage(order));
            try {

                String dateString = order.optString("date");

                dateString = DateUtils2.convertDateFormat(dateString, "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");

                timeView.setText(displayFormat.format(dateTimeFormat.parse(dateString)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (order.optString("type").equals("add"))
                        activity.action = AppConstants.purchaseType;
                    else
                        activity.action = AppConstants.sellType;
                    activity.showActivityDetail(order, true);
                }
            });
        }
    }

    /*
    To show the purchase order view
     */
    public class PurchaseViewHolder extends BaseViewHolder {
        TextView invoiceLabel;
        TextView companyNameView, phoneView, requestedView, fulfilledView, totalView, fulfillButton;
        CircularImageView profilePic;
        View profileView;

        public PurchaseViewHolder(View itemView) {
            super(itemView);
            profileView = itemView.findViewById(R.id.profileView);
            companyNameView = itemView.findViewById(R.id.companyName);
            phoneView = itemView.findViewById(R.id.phone);
            requestedView = itemView.findViewById(R.id.ttlRequested);
            fulfilledView = itemView.findViewById(R.id.ttlFulfilled);
            totalView = itemView.findViewById(R.id.totalBillAmount);
            fulfillButton = itemView.findViewById(R.id.fulfillBtn);
            invoiceLabel = itemView.findViewById(R.id.invoiceLbl);

            profilePic = itemView.findViewById(R.id.profilePic);
            profilePic.setBorderColor(Color.parseColor("#ffffff"));
            profilePic.setBorderWidth(CalronoHelper.dpToPx(1, itemView.getContext()));

        }

        /**
         * Shows a sync dialog, then posts accountId, userId and orderId as JSON in a single
         * multipart form field, "bulkData". Every callback dismisses the dialog first. Only a
         * response with success true and a "result" array changes the screen.
         */
        private void fetchOrderProducts(final String orderId) {
            activity.showSyncDialog(activity.getString(R.string.fetching_po_products));

            JSONObject filters = new JSONObject();

            CalronoHelper.putSafe(filters, "accountId", activity.getAccountId());
            CalronoHelper.putSafe(filters, "userId", activity.getUserId());
            CalronoHelper.putSafe(filters, "orderId", orderId);

            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            builder.addFormDataPart("bulkData", filters.toString());

            MultipartBody body = builder.build();
            RetrofitFactory.createRetrofit(activity.getApplicationContext()).create(InventoryApi.class)
                    .mobileProducts(body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onNetworkError(IOException e) {
                    if(activity.syncDialog != null)
                        activity.syncDialog.dismiss();
                }

                @Override
                public void onFailure(Throwable t) {
                    if(activity.syncDialog != null)
                        activity.syncDialog.dismiss();
                }

                @Override
                public void onError(String code) {
                    if(activity.syncDialog != null)
                        activity.syncDialog.dismiss();
                }

                @Override
                public void onSuccess(ResponseBody res) {
                    if(activity.syncDialog != null)
                        activity.syncDialog.dismiss();

                    JSONObject response = null;
                    try {
                        // An unreadable body becomes an empty object, so the success check below
                        // fails and nothing more happens.
                        response = CalronoHelper.parseJson(res.string());
                    } catch (Exception e) {
                        response = new JSONObject();
                    }
                    if (response.optBoolean("success") && response.optJSONArray("result") != null) {
                        // The fulfil mode comes from activity.selectedProduct, not from the order
                        // whose button was tapped. "po" selects PO fulfilment and any other type
                        // selects order-form fulfilment. The mode is set on both the cart adapter
                        // and the activity.
                        if (activity.selectedProduct.optString("type").equals("po")) {
                            activity.adapter.setMode("inventoryPOFulfill");
                            activity.action = "inventoryPOFulfill";
                        } else {
                            activity.adapter.setMode("inventoryOrderFormFulfill");
                            activity.action = "inventoryOrderFormFulfill";
                        }
                        // The cart is cleared before the fetched products are added, so it holds
                        // only this order's lines, and it then opens with an empty Bundle.
                        activity.adapter.clearProducts();
                        activity.adapter.addProducts(response.optJSONArray("result"));
                        Bundle data = new Bundle();
                        activity.showCart(data, true);
                    }

                }
            });
        }

        @Override
        public void bind(final JSONObject order) {
            requestedView.setText(order.optString("quantity", "0"));
            fulfilledView.setText(order.optString("fulfilled", "0"));
            totalView.setText(order.optString("total", "0"));
            String total = order.optString("total", "0");
            // A blank total is turned into "0" so Double.parseDouble does not fail on an empty
            // string. The formatted price then replaces the raw text set above.
            if (total.trim().equals("")) {
                total = "0";
            }
            totalView.setText(activity.formatPrice(Double.parseDouble(total)));
            invoiceLabel.setText(order.optString("lbl"));

            if (order.optJSONObject("toAddress") != null) {
                companyNameView.setText(order.optJSONObject("toAddress").optString("customer_name"));
                phoneView.setText(activity.getPhoneList(order));
                // The profile binder gets the toAddress fields plus a "name" key that copies
                // customer_name. When toAddress is absent, the name, phone and picture are not set
                // here.
                JSONObject customerObject = CalronoHelper.parseJson(order.optJSONObject("toAddress").toString());
                CalronoHelper.putSafe(customerObject, "name", order.optJSONObject("toAddress").optString("customer_name"));
                FeedViewUtils.bindProfilePicOnly(profileView, customerObject);
            }
            // Both branches set visibility because holders are reused, so a closed order must hide
            // a button that an earlier row showed. Any status other than "closed" shows it.
            if (order.optString("status").equals("closed")) {
                fulfillButton.setVisibility(View.GONE);
            } else {
                fulfillButton.setVisibility(View.VISIBLE);
            }

            fulfillButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) { // Checking for internet connection
                        fetchOrderProducts(order.optString("_id")); // To fetch the order products detail to fulfill purchase order
                    } else {
                        Toast.makeText(activity.getApplicationContext(), activity.getApplicationContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                    }
                }
            });


        }
    }

    /**
     * Footer holder for view type 2. Its state comes from the row's "action", not from "type".
     */
    public class LoaderViewHolder extends BaseViewHolder {
        LinearLayout loaderSection, thatsAllSection;

        public LoaderViewHolder(View itemView) {
            super(itemView);

            loaderSection = itemView.findViewById(R.id.loaderSection);
            thatsAllSection = itemView.findViewById(R.id.thatsAllSection);
        }

        @Override
        public void bind(JSONObject order) {
            // "loadOnScroll" shows the spinner, "ended" shows the end-of-list section, and
            // anything else hides both.
            if (order.optString("action").equals("loadOnScroll")) {
                loaderSection.setVisibility(View.VISIBLE);
                thatsAllSection.setVisibility(View.GONE);
            } else if (order.optString("action").equals("ended")) {
                loaderSection.setVisibility(View.GONE);
                thatsAllSection.setVisibility(View.VISIBLE);
            } else {
                loaderSection.setVisibility(View.GONE);
                thatsAllSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the bold product summary, a fixed phrase, then the bold user name when a "user"
     * object exists. The quantity and unit values are read but are not part of the result.
     */
    public static SpannableStringBuilder buildAddedMessage(JSONObject transaction) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String quantity = transaction.optString("quantity");
        String quantityUnit = getQuantityUnitLabel(transaction);
        CalronoHelper.appendBold(builder, getProductsSummary(transaction));
        builder.append(" added to requested by ");
        if (transaction.optJSONObject("user") != null)
            CalronoHelper.appendBold(builder, transaction.optJSONObject("user").optString("name"));
        return builder;
    }

    /**
     * Builds the text first, then bolds two ranges: the leading product summary and the trailing
     * user name. With products "Rice" plus two more and user U, the text is "Rice & 2 items
     * consumed by U", bolded on "Rice & 2" and "U". With no user, the second span has zero length
     * at the end.
     */
    public static SpannableStringBuilder buildConsumedMessage(JSONObject transaction) {
        SpannableStringBuilder builder;
        String productSummary = getProductsSummary(transaction);
        String productIntro = productSummary;
        String userName = "";
        // A missing "products" array is worded like a single product.
        if (transaction.optJSONArray("products") == null || transaction.optJSONArray("products").length() == 1) {
            productIntro += " consumed by ";
        } else {
            productIntro += " items consumed by ";
        }

        if (transaction.optJSONObject("user") != null) {
            userName = transaction.optJSONObject("user").optString("name");
            productIntro += userName;
        }

        builder = new SpannableStringBuilder(productIntro);

        //Make all the product details bold
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, productSummary.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        //Make all the users details to bold
        builder.setSpan(new StyleSpan(Typeface.BOLD), productIntro.length() - userName.length(), productIntro.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return builder;
    }

    /**
     * The summary is the first product's name plus the count of remaining products: three products
     * named Rice, Oil and Salt give "Rice & 2". A missing or empty array, or a first entry that is
     * not an object, gives "".
     */
    public static String getProductsSummary(JSONObject transaction) {
        JSONArray products = transaction.optJSONArray("products");
        String summary = "";
        if (products != null)
            if (products.optJSONObject(0) != null) {
                summary = products.optJSONObject(0).optString("name");
                if (products.length() > 1) {
                    summary += " & " + (products.length() - 1);
                }
            }
        return summary;
    }

    /**
     * Returns the first product's quantityUnit "lbl" with a leading space so it can follow a
     * quantity directly, as in "5 kg". It returns "" when any level of
     * products[0].product.quantityUnit is missing.
     */
    public static String getQuantityUnitLabel(JSONObject transaction) {

        JSONArray products = transaction.optJSONArray("products");
        String summary = "";
        if (products != null)
            if (products.optJSONObject(0) != null && products.optJSONObject(0).optJSONObject("product") != null && products.optJSONObject(0).optJSONObject("product").optJSONObject("quantityUnit") != null) {
                summary = " " + products.optJSONObject(0).optJSONObject("product").optJSONObject("quantityUnit").optString("lbl");
            }
        return summary;
    }

    @Override
    public InventoryAdapter.BaseViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType indexes layoutIds directly, so only 0 to 3 are valid. getItemViewType never
        // returns anything else.
        BaseViewHolder holder = createViewHolder(LayoutInflater.from(activity).inflate(layoutIds[viewType], parent, false), viewType);

        return holder;
    }

    @Override
    public void onBindViewHolder(final InventoryAdapter.BaseViewHolder holder, int position) {
        // The holder was created for this row's type, so bind receives JSON of the shape it
        // expects.
        JSONObject order = orders.optJSONObject(position);
        holder.bind(order);
    }

    @Override
    public int getItemCount() {
        return orders == null ? 0 : orders.length();
    }

    @Override
    public int getItemViewType(int position) {
        // An unknown or missing type falls back to 0, the consume layout and holder.
        if (orders.optJSONObject(position).optString("type").equals("consume"))
            return 0;
        else if (orders.optJSONObject(position).optString("type").equals("add"))
            return 1;
        else if (orders.optJSONObject(position).optString("type").equals("loadOnScroll"))
            return 2;
        else if (orders.optJSONObject(position).optString("type").equals("orderHeader"))
            return 3;
        else
            return 0;
    }

    private BaseViewHolder createViewHolder(View view, int viewType) {
        switch (viewType) {
            case 0:
                return new OrderViewHolder(view);
            case 1:
                return new InvoiceViewHolder(view);
            case 2:
                return new LoaderViewHolder(view);
            case 3:
                return new PurchaseViewHolder(view);
            default:
                return new OrderViewHolder(view);
        }
    }


    /**
     * Replaces the array without notifying RecyclerView of any change.
     */
    public void setOrders(JSONArray orders) {
        this.orders = orders;
    }

    public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called on every bind, including reuse, so implementations must set every view state they
         * change.
         */
        public abstract void bind(JSONObject order);
    }
}
