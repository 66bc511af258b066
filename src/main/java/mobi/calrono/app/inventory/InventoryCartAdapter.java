/*
 * Turns a list of JSON cart rows into RecyclerView rows for the inventory cart screen. Each row's
 * "cartType" string picks a view-type number, which selects both a layout from layoutIds and a
 * matching holder subclass. Holders fill their views from the row and send taps back to the
 * activity and its product adapter. In PO batch rows, a quantity edit goes to the product adapter,
 * is written into the row JSON, and then the fragment recomputes totals; bundle edits also refresh
 * the matching bundle header row.
 */
package mobi.calrono.app.inventory;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.RangeInputFilter;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryCartAdapter extends RecyclerView.Adapter<InventoryCartAdapter.CartViewHolder> {
    /**
     * Held by reference as passed in, so later changes the caller makes to this list appear on the
     * next bind.
     */
    ArrayList<JSONObject> items;
    InventoryActivity2 activity;
    CartFragment fragment;
    /**
     * The index into this array is the view-type number: 0 bundle header, 1 product, 2 section
     * break, 3 batch, 4 activity header, 5 PO batch, 6 PO detail. getItemViewType and
     * onCreateViewHolder must keep the same order.
     */
    int[] layoutIds = new int[]{R.layout.cart_bundle_header, R.layout.cart_product, R.layout.cart_section_break, R.layout.cart_batch, R.layout.inventory_activity_header, R.layout.cart_po_batch, R.layout.cart_po_detail};
    Typeface typeface;
    /**
     * Compared against AppConstants.editAction to decide whether rows get a detail click listener
     * and whether batch rows show a delete button.
     */
    String mode;
    /**
     * When set, PO batch rows show the fulfilled and requested values with the quantity field
     * disabled, instead of an editable quantity.
     */
    boolean readOnly;
    /**
     * One-shot flag: the first PO batch row bound while this is true takes focus and opens the
     * keyboard, then clears it through disableAutoFocus.
     */
    boolean autoFocus = true;

    /**
     * Also callable from outside to stop any PO batch row from grabbing focus on its next bind.
     */
    public void disableAutoFocus() {
        this.autoFocus = false;
    }
    /**
     * The bold typeface is looked up once here and reused by every header row for its labels.
     */
    InventoryCartAdapter(CartFragment fragment, InventoryActivity2 activity, ArrayList<JSONObject> items, String mode, boolean readOnly) {
        this.fragment = fragment;
        this.items = items;
        this.activity = activity;
        this.mode = mode;
        this.typeface =  FontProvider.getInstance(activity.getApplicationContext()).getBoldFont();
        this.readOnly = readOnly;
    }


    /**
     * Inflates layoutIds[viewType] and wraps it in the holder for the same number. For example,
     * type 5 inflates cart_po_batch and returns a PoBatchViewHolder.
     */
    @Override
    public CartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutIds[viewType], parent, false);
        return viewType == 0 ? new BundleHeaderViewHolder(view) :
                viewType == 1 ? new ProductViewHolder(view) :
                        viewType == 2 ? new SectionBreakViewHolder(view) :
                                viewType == 3 ? new BatchViewHolder(view) :
                                        viewType == 4 ? new HeaderViewHolder(view) :
                                                viewType == 5 ? new PoBatchViewHolder(view) :  viewType == 6 ? new PoDetailViewHolder(view) : new SectionBreakViewHolder(view);
    }

    /**
     * Each holder subclass does its own binding from the JSON row at this position.
     */
    @Override
    public void onBindViewHolder(CartViewHolder holder, int position) {
        holder.bindItem(this.items.get(position));
    }

    /**
     * A null list is reported as zero rows, so the RecyclerView can be attached before items are
     * set.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : this.items.size();

    }
    /**
     * Maps the row's "cartType" to a view-type number. "cartTypePoBatch" gives 5 and "poDetail"
     * gives 6. Any other value gives 2, a section break, and so does a missing key, which
     * optString returns as an empty string.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).optString("cartType").equals("bundleHeader")) return 0;
        else if (items.get(position).optString("cartType").equals("cartTypeProduct")) return 1;
        else if (items.get(position).optString("cartType").equals("cartTypeBatch")) return 3;
        else if (items.get(position).optString("cartType").equals("cartTypeHeader")) return 4;
        else if (items.get(position).optString("cartType").equals("cartTypePoBatch")) return 5;
        else if (items.get(position).optString("cartType").equals("poDetail")) return 6;
        return 2;
    }

    /**
     * Base for all row holders. Every subclass except SectionBreakViewHolder assigns rootView in
     * its constructor.
     */
    public abstract class CartViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        public CartViewHolder(View itemView) {
            super(itemView);
        }
        abstract void bindItem(JSONObject item);
        /**
         * On tap, nothing happens while the activity action is PO or order-form fulfilment.
         * Otherwise the product is looked up by the row's "parentId". A bundle opens the
         * add-quantity page and any other product opens the product page, each given a Bundle with
         * source "cart" and the product JSON as a string. If the lookup returns null, the tap does
         * nothing.
         */
        public void setDetailClickListener(View view, JSONObject item) {
            view.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       if (!activity.action.equals("inventoryPOFulfill") &&
                               !activity.action.equals("inventoryOrderFormFulfill")) {
                           JSONObject product = activity.adapter.getProduct(item.optString("parentId"));
                           if (product != null) {
                               Bundle b = new Bundle();
                               b.putString("source", "cart");
                               if (product.optString("type").equals("bundle")) {
                                   b.putString("bundle", product.toString());
                                   activity.showAddQuantityPage(b);
                               } else {
                                   b.putString("product", product.toString());
                                   activity.showProductPage(b,  null);
                               }
                           }
                       }
                   }
               });
        }
    }

    /**
     * Clears any running animation first so the new one starts from a known state. The icon
     * rotates about its own centre over 500 ms, and fillAfter keeps it at the end angle once the
     * animation finishes.
     */
    private void  rotateIcon(ImageView image, final float from, final float to) {
        image.clearAnimation();
        RotateAnimation rotateAnimation = new RotateAnimation(from,to,Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);
        image.startAnimation(rotateAnimation);
    }

    /**
     * Replaces the list reference without notifying, so the RecyclerView shows the new rows only
     * after the caller notifies the adapter.
     */
    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
    }



    /**
     * Scans from the top for the first "bundleHeader" row whose parentId matches the given row's.
     * Before returning its index, it refills that header's totals through the product adapter, so
     * a following notifyItemChanged redraws current numbers. Returns -1 when no header matches.
     */
    private int findBundleHeaderPosition(JSONObject item) {
        for (int i=0; i < this.items.size(); i++) {
            if (this.items.get(i).optString("cartType").equals("bundleHeader") &&
                    item.optString("parentId").equals(this.items.get(i).optString("parentId"))) {
                JSONObject bundleHeader = this.items.get(i);
                fragment.activity.adapter.fillProductTotals(bundleHeader, item.optString("parentId"));
                return i;
            }
        }
        return -1;
    }

    /**
     * Row for one batch in a PO or order-form flow, with an editable quantity field that writes
     * back to the product adapter.
     */
    public class PoBatchViewHolder extends CartViewHolder {
        EditText quantityInput;
        TextView pendingView;
        SemiBoldAutoHideTextView stockView;
        LinearLayout stockSectionLayout;
        TextView priceLabel;
        TextView qtyLabel;


        public PoBatchViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.pendingView = (TextView)itemView.findViewById(R.id.pending);
            this.quantityInput = (EditText)itemView.findViewById(R.id.quantity);
            this.stockSectionLayout = (LinearLayout)itemView.findViewById(R.id.stockSection);
            this.stockView = (SemiBoldAutoHideTextView) itemView.findViewById(R.id.stock);
            this.priceLabel = (TextView)itemView.findViewById(R.id.priceLbl);
            this.qtyLabel = (TextView)itemView.findViewById(R.id.lblQty);
            // Order matters here: the stock section is shown for order-form fulfilment first, and
            // the readOnly and inactive checks below can hide it again.
            if (activity.action.equals("inventoryOrderFormFulfill")) {
                this.stockSectionLayout.setVisibility(View.VISIBLE);
            }
            if (readOnly) {
                this.quantityInput.setEnabled(false);
                this.qtyLabel.setText(rootView.getContext().getString(R.string.fulfilled));
                this.priceLabel.setText(rootView.getContext().getString(R.string.requested));
                this.quantityInput.setTextColor(Color.BLACK);
                stockSectionLayout.setVisibility(View.GONE);
            }
            if (!activity.isActive()) {
                stockSectionLayout.setVisibility(View.GONE);
            }
            // The pending value is display-only.
            this.pendingView.setEnabled(false);
        }

        /**
         * True while bindItem sets field text, so the watcher can tell programmatic text from user
         * edits.
         */
        private boolean isBinding;
        @Override
        void bindItem(final JSONObject item) {
            isBinding = true;
            // The row is stored as the field's tag so the watcher reads the row currently bound to
            // this reused holder, not one captured earlier.
            this.quantityInput.setTag(item);
            this.stockView.setText(item.optString("totalStock"));
            if (readOnly) {
                this.quantityInput.setText(item.optString("fulfilled"));
                // Read-only rows show requested as fulfilled plus remaining. For example,
                // fulfilled 3 and remaining 2 show as 5 with one decimal. Missing values count as
                // 0.
                double pending = item.optDouble("fulfilled",0) + item.optDouble("remaining",0);
                this.pendingView.setText(AppUtils.formatOneDecimal(pending));
            } else {
                // Filters are set only while the activity is active and before the text is set.
                // They cap what the user can type at the bound from buildQuantityFilters.
                if (activity.isActive())
                 this.quantityInput.setFilters(buildQuantityFilters(item));
                this.quantityInput.setText(item.optString("quantity"));
                this.pendingView.setText(item.optString("remaining","0"));
            }
            // Cleared before the watcher is attached, so only later user edits reach it.
            isBinding = false;
            quantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Blank or whitespace-only text counts as 0. The row comes from the tag, and
                    // its parent product is fetched by parentId to decide how the quantity is
                    // stored.
                    if (!isBinding) {
                        JSONObject batch = (JSONObject)quantityInput.getTag();
                        double qty = Double.parseDouble(quantityInput.getText().toString().trim().equals("") ?
                                "0" : quantityInput.getText().toString().trim());
                        JSONObject bundle = activity.adapter.getProduct(batch.optString("parentId"));
                        if(bundle.optString("type").equals("bundle")){
                            // For a bundle, the quantity is stored against the bundle id and this
                            // batch's productId. The header row is then refreshed so its totals
                            // follow. A failure during the refresh is ignored and does not block
                            // saving the quantity.
                            activity.adapter.updateItemQuantity(false, bundle.optString("_id"), batch.optString("productId"), qty);// bundle,productId,batch quantity
                            try {
                                int pos = findBundleHeaderPosition(batch);
                                if (pos != -1) {
                                    notifyItemChanged(pos);
                                }
                            } catch (Exception ee) {
                            }
                        }
                        else {
                            // For a non-bundle product, the whole product object is passed with
                            // the new batch quantity.
                            activity.adapter.updateBatchQuantity(false, bundle, qty);

                        }
                        // The row JSON is updated after the product adapter so both hold the same
                        // number before the fragment recomputes totals.
                        CalronoHelper.putSafe(batch,"quantity",qty);
                        fragment.updateTotals();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            if (!readOnly) {
                // Focuses the field, forces the soft keyboard open, and moves the cursor to the
                // end of the text. It then switches autoFocus off so later rows do not take focus.
                if (autoFocus && this.quantityInput != null) {
                    EditText input =  this.quantityInput;
                    input.requestFocus();
                    InputMethodManager imgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    input.setSelection(input.getText().length());
                    disableAutoFocus();

                }
            }
        }

        /**
         * Builds the range for typed quantities. In order-form fulfilment the upper bound is the
         * smaller of stock and remaining: stock 4 with remaining 10 gives 0 to 4, and stock 12
         * with remaining 10 gives 0 to 10. Other actions cap at remaining. A missing key counts as
         * 0, giving the range 0 to 0.
         */
        private InputFilter[] buildQuantityFilters(JSONObject batch) {
            if (activity.action.equals("inventoryOrderFormFulfill")) {
                double stock = batch.optDouble("totalStock", 0d);
                double remaining = batch.optDouble("remaining", 0);
                if (stock >= remaining) {
                    return new InputFilter[]{new RangeInputFilter(0, remaining)};
                } else {
                    return new InputFilter[]{new RangeInputFilter(0, stock)};
                }
            } else {
                double remaining = batch.optDouble("remaining", 0);
                return new InputFilter[]{new RangeInputFilter(0, remaining)};
            }
        }
    }

    /**
     * Read-only summary of one product in a PO. It shows an order batch's quantity and fulfilled
     * values, or else the first batch's quantity and price.
     */
    public class PoDetailViewHolder extends CartViewHolder {
        TextView quantityView, nameView, quantityLabel, priceLabel;
        SemiBoldAutoHideTextView priceView;
        ImageView iconView;
        public PoDetailViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.quantityView = (TextView)itemView.findViewById(R.id.quantity);
            this.priceView =(SemiBoldAutoHideTextView)itemView.findViewById(R.id.price);
            this.nameView = (TextView)itemView.findViewById(R.id.name);
            this.quantityLabel = (TextView)itemView.findViewById(R.id.lbl1);
            this.priceLabel = (TextView)itemView.findViewById(R.id.lbl2);
            this.iconView = (ImageView) itemView.findViewById(R.id.icon);
            this.priceView.setAutoHideView(this.priceLabel);
        }

        @Override
        void bindItem(JSONObject item) {
            nameView.setText(item.optString("name"));
            // With an "orderBatch" object, the layout's own labels stay and the second value shows
            // fulfilled instead of price.
            if (item.optJSONObject("orderBatch") != null) {
                quantityView.setText(item.optJSONObject("orderBatch").optString("quantity"));
                priceView.setText(item.optJSONObject("orderBatch").optString("fulfilled"));
            } else {
                JSONArray batches = item.optJSONArray("batches");
                // Without an order batch, the labels are set to quantity and price. Only the first
                // entry of "batches" is shown, and "0" is shown for both values when the array is
                // missing or empty.
                quantityLabel.setText(itemView.getContext().getString(R.string.quantity));
                priceLabel.setText(itemView.getContext().getString(R.string.price));
                if (batches != null && batches.length() > 0) {
                    JSONObject batch = batches.optJSONObject(0);
                    quantityView.setText(batch.optString("quantity"));
                    priceView.setText(batch.optString("price"));
                } else {
                    quantityView.setText("0");
                    priceView.setText("0");
                }
            }
            // The image is loaded for every bind, and tapping it opens the product detail with the
            // image view passed along.
            activity.loadProductImage(item, this.iconView);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openProductDetail(item, iconView);
                }
            });
        }
    }

    /**
     * Row for one batch of a product in the cart, showing stock, quantity and cost or price, with
     * a delete button in edit mode.
     */
    public class BatchViewHolder extends CartViewHolder {
        SemiBoldAutoHideTextView stockView, priceView;
        TextView quantityView;
        ImageView deleteButton;
        public BatchViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.stockView =(SemiBoldAutoHideTextView)itemView.findViewById(R.id.stock);
            this.quantityView = (TextView)itemView.findViewById(R.id.quantity);
            this.priceView =(SemiBoldAutoHideTextView)itemView.findViewById(R.id.price);
            this.deleteButton = (ImageView) itemView.findViewById(R.id.delete);
            this.stockView.setAutoHideView(itemView.findViewById(R.id.stockLbl));
            this.priceView.setAutoHideView(itemView.findViewById(R.id.priceLbl));

        }
        @Override
        void bindItem(final JSONObject item) {
            // Stock is blanked while the activity is inactive, rather than showing a value from
            // the row.
            if (!activity.isActive()) {
                this.stockView.setText("");
            } else {
                this.stockView.setText(item.optString("stock"));
            }
            this.quantityView.setText(item.optString("quantity"));
            // A cost field, whose key comes from the activity's product data, takes priority over
            // "price" when the row has it.
            if(item.has(InventoryActivity2.getCostKey(activity.getProductData()))) {
                this.priceView.setText(item.optString(InventoryActivity2.getCostKey(activity.getProductData())));
            }
            else {
                this.priceView.setText(item.optString("price"));
            }
            // In edit mode, tapping the row opens its product, and delete zeroes this batch's
            // quantity. The steps run in this order: zero the batch first, so a product left with
            // no quantity is removed by removeEmptyProducts, then refreshCart rebuilds the visible
            // list.
            if (mode.equals(AppConstants.editAction)) {
                deleteButton.setVisibility(View.VISIBLE);
                setDetailClickListener(rootView, item);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.adapter.clearBatchQuantity(item);
                        activity.adapter.removeEmptyProducts();
                        fragment.refreshCart();
                    }
                });
            } else {
                // Outside edit mode the delete button is hidden, and this holder sets no row click
                // listener.
                deleteButton.setVisibility(View.GONE);
            }
            }

    }


    /**
     * Row naming a product inside the cart, with its image.
     */
    public class ProductViewHolder extends CartViewHolder {
        TextView productNameView;
        ImageView productImageView;
        public ProductViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.productNameView = (TextView)itemView.findViewById(R.id.productName);
            this.productImageView = (ImageView) itemView.findViewById(R.id.productImg);
        }
        @Override
        void bindItem(final JSONObject item) {
            this.productNameView.setText(item.optString("name"));
            activity.loadProductImage(item, this.productImageView);
            // The row opens product detail only in edit mode, but tapping the image opens detail
            // in every mode.
            if (mode.equals(AppConstants.editAction)) {
                setDetailClickListener(rootView, item);

            }
            productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openProductDetail(item, productImageView);
                }
            });
        }
    }

    /**
     * Separator row with nothing to bind. It is also the row used for any unrecognised cartType.
     */
    public class SectionBreakViewHolder extends CartViewHolder {
        public SectionBreakViewHolder(View itemView) {
            super(itemView);
        }
        @Override
        void bindItem(final JSONObject item) {
        }
    }

    /**
     * Summary row for a bundle, showing its name, item count, total quantity and total.
     */
    public class BundleHeaderViewHolder extends CartViewHolder {
        TextView nameView, itemsView, totalQuantityView,totalView;
        public BundleHeaderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.nameView = (TextView)itemView.findViewById(R.id.name);
            this.itemsView = (TextView)itemView.findViewById(R.id.items);
            this.totalQuantityView = (TextView)itemView.findViewById(R.id.totalQty);
            this.totalView = (TextView)itemView.findViewById(R.id.total);
        }
        @Override
        void bindItem(final JSONObject item) {
            this.nameView.setText(item.optString("name"));
            this.itemsView.setText(item.optString("items"));
            // Both totals are parsed from strings, so the row must carry numeric "totalQuantity"
            // and "total". A missing key gives an empty string, which parseDouble rejects.
            this.totalQuantityView.setText(activity.formatQuantity(Double.parseDouble(item.optString("totalQuantity"))));
            this.totalView.setText(activity.formatQuantity(Double.parseDouble(item.optString("total"))));
            // Only in edit mode does tapping the header open the bundle's add-quantity page.
            if (mode.equals(AppConstants.editAction)) {
                setDetailClickListener(rootView, item);

            }
        }
    }

    /**
     * Top row of the cart for an order, showing order name, date, totals, the from and shipping
     * addresses, and a collapsible address block.
     */
    public class HeaderViewHolder extends CartViewHolder {
        View profileSection, downIconSection;
        TextView companyNameView, phoneView, addressView, shippingToLabel, fromLabel,
              invoiceNoView, invoiceDateView, totalCostView, productDetailLabel,
                requestedTotalView, fulfilledTotalView;
        SemiBoldAutoHideTextView shippingAddressView, fromAddressView;
        LinearLayout addressHolder, orderSection;
        ImageView downIconImage;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            this.profileSection = rootView.findViewById(R.id.profilePicSection);
            this.companyNameView = (TextView)rootView.findViewById(R.id.companyName);
            this.phoneView = (TextView)rootView.findViewById(R.id.phone);
            this.addressView = (TextView)rootView.findViewById(R.id.address);
            this.shippingToLabel = (TextView)rootView.findViewById(R.id.shippingToLbl);
            this.fromLabel = (TextView)rootView.findViewById(R.id.fromLbl);
            this.invoiceNoView = (TextView)rootView.findViewById(R.id.invoiceNo);
            this.invoiceDateView = (TextView)rootView.findViewById(R.id.invoiceDate);
            this.totalCostView = (TextView)rootView.findViewById(R.id.totalCost);
            this.orderSection = (LinearLayout) rootView.findViewById(R.id.orderSection);
            this.shippingAddressView = (SemiBoldAutoHideTextView)rootView.findViewById(R.id.shippingAddress);
            this.fromAddressView = (SemiBoldAutoHideTextView)rootView.findViewById(R.id.fromAddress);
            this.shippingAddressView.setAutoHideView(this.shippingToLabel);
            this.fromAddressView.setAutoHideView(this.fromLabel);
            this.addressHolder = (LinearLayout)rootView.findViewById(R.id.addressHolder);
            // Both fields come from the same view id. One is kept as a plain view to take clicks,
            // the other as an ImageView to rotate.
            this.downIconSection = rootView.findViewById(R.id.downIcon);
            this.downIconImage =(ImageView) rootView.findViewById(R.id.downIcon);
            this.productDetailLabel = (TextView)rootView.findViewById(R.id.productDetailLbl);
            this.requestedTotalView = (TextView)rootView.findViewById(R.id.total_requsted);
            this.fulfilledTotalView =(TextView) rootView.findViewById(R.id.total_fulfilled);
            this.productDetailLabel.setTypeface(typeface);
            this.invoiceNoView.setTypeface(typeface);
            // Tapping the phone number opens the dialler with the shown text. Any failure to start
            // it is printed rather than thrown.
            this.phoneView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneView.getText().toString()));
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Override
        void bindItem(final JSONObject item) {
            invoiceNoView.setText(item.optString("orderName"));
            // A missing total is shown as a formatted 0.
            totalCostView.setText(activity.formatPrice(item.optDouble("total",0)));
            fulfilledTotalView.setText(item.optString("fulfilled"));
            requestedTotalView.setText(item.optString("quantity"));
            // The requested and fulfilled section appears only for "po" and "orderForm" types.
            if (item.optString("type").equals("po") || item.optString("type").equals("orderForm"))
                orderSection.setVisibility(View.VISIBLE);
            else
                orderSection.setVisibility(View.GONE);
                // The from address is written only when the row has a "fromAddress" object.
                if (item.optJSONObject("fromAddress") != null)
                    fromAddressView.setText(item.optJSONObject("fromAddress").optString("address"));

                // With a "toAddress" object, the shipping line is cleared and the customer name,
                // address and phone list are filled. For the profile picture, toAddress is
                // re-parsed from its string form and given a "name" equal to "customer_name", so
                // the stored row is not modified.
                if (item.optJSONObject("toAddress") != null) {
                    shippingAddressView.setText("");
                    companyNameView.setText(item.optJSONObject("toAddress").optString("customer_name"));
                    addressView.setText(item.optJSONObject("toAddress").optString("address"));
                    phoneView.setText(activity.getPhoneList(item));
                    JSONObject o = CalronoHelper.parseJson(item.optJSONObject("toAddress").toString());
                    CalronoHelper.putSafe(o, "name", o.optString("customer_name"));
                    FeedViewUtils.bindProfilePicOnly(profileSection, o);
                }

            Date date;
            // Input and output patterns use Locale.US so month names and parsing do not change
            // with the device locale.
            SimpleDateFormat formatterIn = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
            SimpleDateFormat formatterOut = new SimpleDateFormat("dd MMM yyyy", Locale.US);
            try {
                // The date is normalised to "dd-MM-yyyy HH:mm:ss", parsed, and shown as "dd MMM
                // yyyy". If any step throws, the stack trace is printed and the date view keeps
                // its earlier text.
                String dateText = DateUtils2.convertDateFormat(item.optString("date"),"dd-MM-yyyy HH:mm:ss","dd-MM-yyyy HH:mm:ss");
                date = formatterIn.parse(dateText);
                invoiceDateView.setText(formatterOut.format(date));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // ANIMATE LAYOUT SWITCH
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // A new transition is attached on each bind so that showing or hiding the address
                // block animates the height change over 500 ms. The SDK check guards
                // enableTransitionType, which needs Jelly Bean.
                LayoutTransition transition = new LayoutTransition();
                transition.enableTransitionType(LayoutTransition.CHANGING);
                transition.setDuration(500);
                addressHolder.setLayoutTransition(transition);
            }
            // Toggles the address block. Hiding rotates the arrow from 180 to 360 degrees and
            // showing rotates it from 0 to 180, and because fillAfter is set, the arrow stays at
            // the angle that matches the block's state.
            this.downIconSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addressHolder.getVisibility() == View.VISIBLE) {
                        addressHolder.setVisibility(View.GONE);
                        rotateIcon(downIconImage, 180, 360);
                    } else {
                        addressHolder.setVisibility(View.VISIBLE);
                        rotateIcon(downIconImage, 0, 180);
                    }
                }
            });
        }
    }

}
