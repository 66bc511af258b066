/*
 * Shows one product's batches as editable rows of quantity and price, writes every edit straight
 * back into the batch objects inside the product JSON, and keeps subtotal and total-quantity
 * labels in step with them. onCreateView reads the arguments, binds the views and calls
 * bindProduct, which calls loadBatches; loadBatches builds rows on a background task and adds them
 * on the UI thread. Each row's two text watchers update its batch object and then call
 * updateTotals, which sums over the product's "batches" array. The Done menu action calls
 * submitProduct, which passes the mutated product to the activity's adapter and pops the back
 * stack.
 */
package mobi.calrono.app.inventory;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.RangeInputFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds views created once per instance and reused whenever onCreateView runs again for this
 * fragment.
 */
public class ConsumeProductFragment extends Fragment {

    View rootView;
    ImageView productIcon;
    TextView nameText;
    TextView skuText;
    TextView stockText;
    LinearLayout batchItemHolder;
    TextView subTotalText;
    TextView totalQuantityText;
    ImageView addBatchButton;
    /**
     * Assigned in bindViews, so every method that uses it depends on onCreateView having run
     * first.
     */
    InventoryActivity2 activity;
    /**
     * The product JSON parsed from the "product" argument; batch rows change its "batches" objects
     * in place, so they are the data submitted.
     */
    JSONObject product;
    /**
     * When this equals "cart", the Done label reads as updating the cart instead of adding to it.
     */
    String source;

    /**
     * Inflates one batch row and ties both of its EditTexts to the given batch object through
     * their tags, so edits are written into that object rather than into a copy. Prefilled text is
     * set before the watchers are attached, so building a row does not trigger a write or a totals
     * update.
     */
    private View createBatchView(final JSONObject batch) {

        int orangeColor = getResources().getColor(R.color.inventory_orange);
        int blueColor = getResources().getColor(R.color.link_color);

        View holder = activity.getLayoutInflater().inflate(R.layout.consume_batch_item, null, false);

        TextView batchTextView = (TextView) holder.findViewById(R.id.batch);
        batchTextView.setText(batch.optString("lbl"));

        final EditText priceEditText = (EditText) holder.findViewById(R.id.price);

        TextView stockTextView = (TextView) holder.findViewById(R.id.stock);
        stockTextView.setText(batch.optString("stock"));
        ((TextView) holder.findViewById(R.id.batch)).setTextColor(orangeColor);
        holder.findViewById(R.id.qtyUnderline).setBackgroundColor(blueColor);
        holder.findViewById(R.id.priceUnderline).setBackgroundColor(blueColor);

        priceEditText.setHint(getString(R.string.price));
        final EditText qtyEditText = (EditText) holder.findViewById(R.id.quantity);

        qtyEditText.setTextSize(20);
        priceEditText.setTextSize(20);
        qtyEditText.setTextColor(blueColor);
        priceEditText.setTextColor(blueColor);

        activity.setCursorDrawable(qtyEditText, R.drawable.orange_cursor);
        qtyEditText.setHint("0");
        qtyEditText.setTag(batch);
        priceEditText.setTag(batch);

        // A quantity of zero or a missing quantity leaves the field empty, so only the "0" hint
        // shows.
        if (batch.optDouble("quantity", 0) != 0) {

            qtyEditText.setText(batch.optString("quantity"));
        }

        // When the activity is active and the action is the sell type, quantity entry is limited
        // by RangeInputFilter to between "0" and the batch's stock string, defaulting to "0".
        if (activity.isActive() && activity.action.equals(AppConstants.sellType)) {
            qtyEditText.setFilters(new InputFilter[]{new RangeInputFilter("0", batch.optString("stock", "0"))});
        }


        // When the activity is inactive, or the action is the PO or OF type, the stock section is
        // hidden and a cost of "" or "0" leaves the price field blank with a "0" hint; in any
        // other state the cost string is shown as it stands.
        if ((!activity.isActive() || (activity.getAction().equals(AppConstants.inventoryPoType) || activity.getAction().equals(AppConstants.inventoryOfType)))) {

            priceEditText.setHint("0");
            holder.findViewById(R.id.stockSection).setVisibility(View.GONE);

            String placeHolder = batch.optString(InventoryActivity2.getCostKey(activity.getProductData()));

            if (!placeHolder.equals("") && !placeHolder.equals("0")) {
                priceEditText.setText(placeHolder);
            } else {

                priceEditText.setText("");
            }
        } else {

            priceEditText.setText(batch.optString(InventoryActivity2.getCostKey(activity.getProductData())));
        }

        // Mirrors the cost value under "price" so both keys start out equal; the price watcher
        // keeps them equal afterwards.
        CalronoHelper.putSafe(batch, "price", batch.opt(InventoryActivity2.getCostKey(activity.getProductData())));

        priceEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                JSONObject batch = (JSONObject) priceEditText.getTag();
                String priceValue = priceEditText.getText().toString();
                // An empty field or a lone "." counts as 0, so clearing the field or starting a
                // decimal does not reach parseDouble with an unparseable string.
                String price = priceValue.equals("") || priceValue.equals(".") ? "0" : priceValue;

                // Writes the same number under the cost key and under "price", so updateTotals,
                // which reads the cost key, sees the new price.
                CalronoHelper.putSafe(batch, InventoryActivity2.getCostKey(activity.getProductData()), Double.parseDouble(price));
                CalronoHelper.putSafe(batch, "price", Double.parseDouble(price));


                updateTotals();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        qtyEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                JSONObject batch = (JSONObject) qtyEditText.getTag();
                String qtyValue = qtyEditText.getText().toString();
                // Same empty-or-"." rule as the price field; the parsed number is stored under
                // "quantity", which updateTotals reads.
                String qty = qtyValue.equals("") || qtyValue.equals(".") ? "0" : qtyValue;

                CalronoHelper.putSafe(batch, "quantity", Double.parseDouble(qty));

                updateTotals();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return holder;
    }

    /**
     * With no arguments, product stays null and bindProduct skips binding the name, image and
     * batches.
     */
    private void readArguments() {
        if (getArguments() != null) {

            product = CalronoHelper.parseJson(getArguments().getString("product"));
            source = getArguments().getString("source");
        }
    }

    /**
     * The activity decides through hasBatchesInStock whether the product can be submitted; on
     * success the keyboard is closed before the fragment leaves, and on failure the user stays
     * here with a toast.
     */
    private void submitProduct() {

        if (activity.hasBatchesInStock(product)) {

            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            // Passes the same product object whose batches the rows edited.
            activity.adapter.addProduct(product);

            activity.getSupportFragmentManager().popBackStack();
        } else {

            Toast.makeText(activity.getApplicationContext(), R.string.empty_quantity_or_price, Toast.LENGTH_LONG).show();
        }
    }

    private void bindViews() {
        activity = (InventoryActivity2) getActivity();

        //bind views
        productIcon = (ImageView) rootView.findViewById(R.id.icon);
        nameText = (TextView) rootView.findViewById(R.id.name);
        skuText = (TextView) rootView.findViewById(R.id.sku);
        stockText = (TextView) rootView.findViewById(R.id.stock);

        batchItemHolder = (LinearLayout) rootView.findViewById(R.id.batchItemHolder);

        subTotalText = (TextView) rootView.findViewById(R.id.subTotal);
        totalQuantityText = (TextView) rootView.findViewById(R.id.totalQuantity);
        addBatchButton = (ImageView) rootView.findViewById(R.id.addBatch);
    }

    /**
     * True only when productData's inventoryType is "purchase" and the last entry of its "mode"
     * array is "orderForm"; earlier entries are ignored. The same rule as
     * InventoryNavigator.isOrderFormPurchase, applied to the activity's productData.
     */
    private boolean isOrderFormPurchase() {

        return activity.productData != null &&
                activity.productData.optString("inventoryType")
                        .equals("purchase") &&
                activity.productData.optJSONArray("mode") != null &&
                activity.productData.optJSONArray("mode").length() > 0 &&
                activity.productData.optJSONArray("mode").optString(
                        activity.productData.optJSONArray("mode").length() - 1
                ).equals("orderForm");
    }

    /**
     * Runs on every onCreateView, so batch rows are rebuilt each time the view is returned.
     */
    private void bindProduct() {
        if (product != null) {

            nameText.setText(product.optString("name"));
            skuText.setText(product.optString("sku"));
            stockText.setText(product.optString("totalStock", "0"));

            activity.loadProductImage(product, productIcon);

            loadBatches();
        }

        // The add-batch button is hidden on every bind, even though onCreateView gives it a click
        // listener.
        addBatchButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Clearing the holder first keeps rows from piling up when bindProduct runs again for the
     * cached rootView.
     */
    private void loadBatches() {

        batchItemHolder.removeAllViews();

        new AsyncTask<Void, View, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Lists every batch unless the action is OF, or is PO without an order-form
                // purchase; for example an order-form purchase under the PO action still lists all
                // batches, while the OF action always takes the single-batch branch.
                if ((isOrderFormPurchase() || !activity.action.equals(AppConstants.inventoryPoType)) && (!activity.action.equals(AppConstants.inventoryOfType))) {
                    JSONArray batches = product.optJSONArray("batches");

                    for (int j = 0; batches != null && j < batches.length(); j++) {

                        JSONObject batch = batches.optJSONObject(j);

                        if (batch != null) {

                            publishProgress(createBatchView(batch));
                        }
                    }
                } else {

                    JSONArray batches = product.optJSONArray("batches");
                    JSONObject batch;

                    if (batches != null && batches.length() > 0) {
                        batch = batches.optJSONObject(0);

                        // Only when the first batch carries the tempKey flag set to true is it
                        // reused; otherwise the array is replaced, so the product is left with
                        // exactly one batch.
                        if (batch != null && batch.optBoolean(AppConstants.tempKey, false)) {
                            // The first batch is already a temporary one
                        } else {
                            // The template is built from the old first batch, or from null when
                            // the array is missing or empty.
                            batch = activity.createBatchTemplate(batch);
                            JSONArray tempBatches = new JSONArray();
                            tempBatches.put(batch);
                            CalronoHelper.putSafe(product, "batches", tempBatches);
                        }
                    } else {

                        batch = activity.createBatchTemplate(null);
                        JSONArray tempBatches = new JSONArray();
                        tempBatches.put(batch);
                        CalronoHelper.putSafe(product, "batches", tempBatches);
                    }

                    // The single-batch branch always publishes exactly one row.
                    publishProgress(createBatchView(batch));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Totals are computed once after all rows exist, covering any prefilled quantities
                // and prices.
                updateTotals();
            }

            @Override
            protected void onProgressUpdate(View... values) {
                super.onProgressUpdate(values);

                batchItemHolder.addView(values[0]);

                EditText qty = (EditText) values[0].findViewById(R.id.quantity);
                if (qty != null) {

                    // Each added row takes focus and forces the keyboard open, so the last row
                    // published ends up focused.
                    qty.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(qty, InputMethodManager.SHOW_FORCED);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sums over the product's batches, not the views, so batches without a row still count.
     * Example: cost 2.5 with quantity 4 plus cost 1 with quantity 3 gives a subtotal of 13 and a
     * total quantity of 7. A missing cost or quantity counts as 0.
     */
    private void updateTotals() {

        double subTotal = 0;
        double totalQuantity = 0;

        JSONArray batches = product.optJSONArray("batches");

        for (int d = 0; batches != null && d < batches.length(); d++) {

            JSONObject batch = batches.optJSONObject(d);

            if (batch != null) {

                totalQuantity += batch.optDouble("quantity", 0);
                subTotal += (batch.optDouble(InventoryActivity2.getCostKey(activity.getProductData()), 0) * batch.optDouble("quantity", 0));
            }
        }

        subTotalText.setText(activity.formatPrice(subTotal));
        totalQuantityText.setText(CalronoHelper.formatNumber(totalQuantity));
    }

    /**
     * Request code 1 with RESULT_OK carries a new batch as a JSON string under "batch"; any other
     * code or result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:

                if (resultCode == Activity.RESULT_OK) {

                    JSONObject jsonBatch = CalronoHelper.parseJson(data.getStringExtra("batch"));

                    View view = createBatchView(jsonBatch);
                    batchItemHolder.addView(view);

                    // The batch is appended, or a new array is created for it, before updateTotals
                    // runs so that the totals include it.
                    if (product.optJSONArray("batches") != null) {

                        product.optJSONArray("batches").put(jsonBatch);
                    } else {

                        JSONArray tempBatches = new JSONArray();
                        tempBatches.put(jsonBatch);
                        CalronoHelper.putSafe(product, "batches", tempBatches);
                    }
                    updateTotals();
                }

                break;
        }
    }

    /**
     * The enter transition is held until onViewCreated calls startPostponedEnterTransition; the
     * shared-element move transition is set only on Lollipop and later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postponeEnterTransition();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSharedElementEnterTransition(
                    TransitionInflater.from(
                            getContext()
                    ).inflateTransition(android.R.transition.move)
            );
        }
        setSharedElementReturnTransition(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.inventory_consume, menu);
        MenuItem done = menu.findItem(R.id.done);

        if (done != null) {
            View menuAction = done.getActionView();
            if (menuAction != null) {

                TextView menuDoneText = (TextView) menuAction.findViewById(R.id.lbl);
                menuDoneText.setTextColor(Color.parseColor("#ffffff"));

                // Label choice depends on source, which readArguments sets from the arguments.
                if (source != null && source.equals("cart")) {
                    menuDoneText.setText(getString(R.string.update_cart).toUpperCase());
                } else {
                    menuDoneText.setText(getString(R.string.add_to_cart).toUpperCase());
                }

                // Tapping the custom action view submits; the click is handled here and not
                // through onOptionsItemSelected.
                menuAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        submitProduct();
                    }
                });
            }
        }

        activity.getContentHelper().setToolbarBackgroundColor(activity.inventoryTheme.toolbarColor);
        activity.setStatusColor(activity.inventoryTheme.toolbarColor);
        activity.getContentHelper().setNavigationIconWithColor(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_arrow_back_24px), activity.inventoryTheme.iconColor);
        activity.getContentHelper().setTitle("");

        // Back navigation closes the keyboard before popping, the same order submitProduct uses.
        activity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                activity.getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Inflation, the options-menu flag, argument reading, view binding and the add-batch listener
     * happen only for the first call; later calls reuse rootView and only rebind the product.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.inventory_product_consume, null, false);
            setHasOptionsMenu(true);
            readArguments();
            bindViews();

            addBatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle bundle = new Bundle();
                    bundle.putString("product", product.toString());

                    // Sends the product as a JSON string and this fragment as the caller; the new
                    // batch comes back through onActivityResult with request code 1.
                    activity.showNewBatchPage(ConsumeProductFragment.this, bundle);
                }
            });
        }

        bindProduct();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Names the icon for the shared-element transition before the postponed transition
            // starts.
            productIcon.setTransitionName("0");
        }
        startPostponedEnterTransition();
    }
}
