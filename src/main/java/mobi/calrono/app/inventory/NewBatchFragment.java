/*
 * Form page for adding a batch to one product, which arrives as JSON in the "product" argument and
 * is shown by image, name and SKU. The toolbar's done action validates the label, quantity and
 * buying and selling prices, builds a batch JSON with a new random id, and hands it to the target
 * fragment as the "batch" extra via onActivityResult with request code 1 and RESULT_OK before
 * popping this page off the back stack. The host must be InventoryActivity2, whose toolbar is
 * restyled in the purple and white scheme here.
 */
package mobi.calrono.app.inventory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.TealTheme;

import org.json.JSONObject;

public class NewBatchFragment extends Fragment {

    InventoryActivity2 activity;
    View rootView;
    ToolbarStyler toolbarHelper;
    TextView nameView,skuView;
    ImageView icon;
    JSONObject product;
    EditText batchInput,quantityInput,buyingPriceInput,sellingPriceInput;

    /**
     * The result goes straight to the target fragment, so a target must have been set, as
     * showNewBatchPage does.
     */
    private void submit() {
        // Validation must run first, because buildBatchJson parses the three number fields and
        // only parses them after they are known to be valid numbers.
        if (!validateInputs()) return ;
        JSONObject data = buildBatchJson();
        Intent i = new Intent();
        i.putExtra("batch", data.toString());
        getTargetFragment().onActivityResult(1, Activity.RESULT_OK, i);
        activity.getSupportFragmentManager().popBackStack();
    }

    private void bindViews() {
        icon = rootView.findViewById(R.id.icon);
        TextView priceInput = rootView.findViewById(R.id.price);
        nameView = rootView.findViewById(R.id.name);
        skuView = rootView.findViewById(R.id.sku);
        batchInput = rootView.findViewById(R.id.etBatch);
        quantityInput  = rootView.findViewById(R.id.etQuantity);
        buyingPriceInput  = rootView.findViewById(R.id.etBuyingPrice);
        sellingPriceInput = rootView.findViewById(R.id.etSellingPrice);
        ImageView minus = rootView.findViewById(R.id.addBatch);

    }

    /**
     * "stock" starts at 0 and the label is stored as typed, untrimmed; the three numbers are
     * stored as doubles, so "5" becomes 5.0.
     */
    private JSONObject buildBatchJson() {
        JSONObject b = new JSONObject();
        CalronoHelper.putSafe(b, "productId", product.optString("_id"));
        CalronoHelper.putSafe(b, "sellingCost",Double.parseDouble(sellingPriceInput.getText().toString()));
        CalronoHelper.putSafe(b, "purchaseCost", Double.parseDouble(buyingPriceInput.getText().toString()));
        CalronoHelper.putSafe(b, "quantity",Double.parseDouble(quantityInput.getText().toString()));
        CalronoHelper.putSafe(b, "stock", 0);
        CalronoHelper.putSafe(b, "_id", UUID.randomUUID().toString());
        CalronoHelper.putSafe(b, "lbl", batchInput.getText().toString());
        return b;
    }

    /**
     * Without arguments nothing is loaded and product stays unset.
     */
    private void loadProduct() {
        Bundle bun = getArguments();
        if (bun != null) {
            product = CalronoHelper.parseJson(bun.getString("product"));
            activity.loadProductImage(product, icon);
            nameView.setText(product.optString("name"));
            skuView.setText(product.optString("sku"));
        }
    }

    private boolean validateInputs() {
        // Fields are checked in this order and only the first blank or non-numeric one is reported.
        // Whitespace-only text counts as blank.
        if (isNotNumber(sellingPriceInput.getText().toString())) {
            Toast.makeText(activity.getApplicationContext(),  R.string.empty_selling_price, Toast.LENGTH_LONG).show();
            return false;
        }
        if (isNotNumber(buyingPriceInput.getText().toString())) {
            Toast.makeText(activity.getApplicationContext(),  R.string.empty_purchase_price, Toast.LENGTH_LONG).show();
            return false;
        }
        if (isNotNumber(quantityInput.getText().toString())) {
            Toast.makeText(activity.getApplicationContext(),  R.string.empty_quantity, Toast.LENGTH_LONG).show();
            return false;
        }
        if (batchInput.getText().toString().trim().equals("")) {
            Toast.makeText(activity.getApplicationContext(),  R.string.empty_batch, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts exponent forms, so " 7 ", "12.5"
     * and "1e3" all pass, while "" and "abc" throw and count as not a number.
     */
    private static boolean isNotNumber(String s) {
        try {
            Double.parseDouble(s);
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * The done item uses a custom action view, so the click listener goes on that view, not on the
     * menu item.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu,  MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.inventory_consume, menu);
        toolbarHelper.setStyledTitle(getString(R.string.new_batch));
        activity.toolbar.getNavigationIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
        MenuItem done = menu.findItem(R.id.done);
        if(done != null) {
            View view = done.getActionView();
            if(view != null) {
                TextView text = view.findViewById(R.id.lbl);
                text.setTextColor(Color.parseColor("#ffffff"));
                text.setText(getText(R.string.done).toString().toUpperCase());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        submit();
                    }

                });

            }

        }
        activity.toolbar.setTitleTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.pure_white));
    }

    /**
     * The view tree is built only while rootView is null, so returning to this fragment from the
     * back stack reuses the inflated view and the entered text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate( R.layout.inventory_new_batch_fragment, null, false);
            setHasOptionsMenu(true);
            // Must run before loadProduct, which loads the image through the activity.
            activity = (InventoryActivity2) getActivity();
            bindViews();
            loadProduct();
            TealTheme theme = new TealTheme(getContext());
            toolbarHelper = new ToolbarStyler(activity.toolbar, theme);
            toolbarHelper.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back_24px));
            activity.setStatusColor(getResources().getColor(R.color.inventory_purple));
            activity.toolbar.setBackgroundColor(getResources().getColor(R.color.inventory_purple));
        }
        return rootView;
    }
}
