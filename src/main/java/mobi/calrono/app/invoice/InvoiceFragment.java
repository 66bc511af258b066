/*
 * Drives an invoice screen inside InventoryActivity2. It shows the subtotal, one row per tax, an
 * overall discount entered as a percentage or an amount, the resulting amount to pay, and the
 * from, to and shipping addresses with a customer summary. onCreateView binds the views and builds
 * a DiscountCalculator. It then picks an editable mode, fed by the activity's order configuration,
 * or a read-only mode, fed by the stored selectedProduct. The customer, billing-address and
 * shipping-address pickers return through onActivityResult with request codes 1, 5 and 6. The
 * shared interState flag comes from the from and to GSTNs and decides how tax handlers render and
 * export each tax total.
 */
package mobi.calrono.app.invoice;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import mobi.calrono.app.PickItemListActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.inventory.InventoryActivity2;
import mobi.calrono.app.inventory.InventoryNavigator;
import mobi.calrono.app.tax.DefaultTaxConfig;
import mobi.calrono.app.tax.TaxFactory;
import mobi.calrono.app.tax.TaxHandler;
import mobi.calrono.app.util.RangeInputFilter;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoiceFragment extends Fragment {

    /**
     * Request code for the customer picker. The address pickers use the literal codes 5 and 6, so
     * this value must stay distinct from both.
     */
    int customerRequestCode = 1;
    View rootView;
    TextView subTotalView;
    LinearLayout taxHolder;
    LinearLayout gstnToHolder;
    LinearLayout toBillingAddressSection;
    RelativeLayout fromBillingAddressSection;
    LinearLayout discountSection;
    RelativeLayout customerSection;
    JSONObject selectedCustomer;
    JSONObject customerAddressConf;
    JSONArray billingDetails;
    public JSONObject fromAddressJson;
    public JSONObject toAddressJson;
    public JSONObject shippingAddressJson;
    WorkflowFieldResolver dataFetcher;
    TextView customerSummaryValue;
    TextView customerSummaryLabel;
    public EditText discountInput;
    TextView discountDetailView;
    public RadioButton discountRadio;
    public RadioButton amountRadio;
    TextView discountLabel;
    public DiscountCalculator totals;
    RelativeLayout shippingAddressSection;
    LinearLayout summarySection;
    JSONArray customerAddresses;
    InventoryActivity2 activity;
    ImageView nextButton;
    ImageView distributorNextButton;
    ImageView shipToNextButton;

    TextView amountToPayView;
    AutoHideTextView toAddressView;
    AutoHideTextView fromAddressView;
    AutoHideTextView fromGstnView;
    AutoHideTextView toGstnView;
    AutoHideTextView shippingAddressView;
    public String customerName;

    /**
     * Set only by checkInterState and passed to every tax handler in refreshTaxRows and
     * buildTaxJson. It stays false until a from and a to address with differing GSTN prefixes are
     * both known.
     */
    public boolean interState = false;

    /**
     * Holds whatever the calculator's percent or fixed discount call returns. applyDiscount resets
     * it to 0 first, then shows it as the amount to pay.
     */
    public double discountAmount = 0;

    /**
     * The shipping chevron is hidden first and shown only when the customer has more than one
     * address. The picker's result comes back under request code 6.
     */
    private void showShippingPicker() {
        shipToNextButton.setVisibility(View.GONE);
        if (customerAddresses != null && customerAddresses.length() > 1) {
            shipToNextButton.setVisibility(View.VISIBLE);
            shippingAddressSection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), PickItemListActivity.class);
                    intent.putExtra("lbl", getString(R.string.invoice_shipping_address));
                    intent.putExtra("action", "address");
                    intent.putExtra("source", customerAddresses.toString());
                    startActivityForResult(intent, 6);
                }
            });
        }
    }

    /**
     * True only when the product data is an order-form purchase and the selected product's type is
     * empty, "po" or "cart". With no selected product, pType is null and the result is false. A
     * product lacking "type" reads as "" and so counts as a draft.
     */
    private boolean isDraftType() {
        String pType = activity.selectedProduct != null ? activity.selectedProduct.optString("type") : null;
        return InventoryNavigator.isOrderFormPurchase(activity.productData) &&
                pType!=null &&(pType.equals("") || pType.equals("po") || pType.equals("cart"));
    }

    /**
     * Must run first in onCreateView, because every other method reads these fields.
     */
    private void bindViews() {
        activity = (InventoryActivity2) getActivity();
        subTotalView = rootView.findViewById(R.id.cartSubTotal);
        amountToPayView = rootView.findViewById(R.id.amountToPay);
        taxHolder = rootView.findViewById(R.id.taxViewHolder);
        gstnToHolder = rootView.findViewById(R.id.gstnToHolder);
        toGstnView = rootView.findViewById(R.id.toGstn);
        customerSummaryValue = rootView.findViewById(R.id.customerSummaryVal);
        customerSummaryLabel = rootView.findViewById(R.id.customerSummaryLbl);
        discountDetailView = rootView.findViewById(R.id.discountDetail);
        discountInput = rootView.findViewById(R.id.discount);
        customerSection = rootView.findViewById(R.id.customerSection);
        summarySection = rootView.findViewById(R.id.summarySection);
        toAddressView = rootView.findViewById(R.id.toAddress);
        fromAddressView = rootView.findViewById(R.id.fromAddress);
        toBillingAddressSection = rootView.findViewById(R.id.toBillingAddressSection);
        fromBillingAddressSection = rootView.findViewById(R.id.fromBillingAddressSection);
        fromGstnView = rootView.findViewById(R.id.fromGstn);
        amountRadio = rootView.findViewById(R.id.amountBtn);
        discountRadio = rootView.findViewById(R.id.discountBtn);
        discountLabel = rootView.findViewById(R.id.discountLbl);
        shippingAddressSection = rootView.findViewById(R.id.shippingAddressSection);
        shippingAddressView = rootView.findViewById(R.id.shippingAddress);
        shipToNextButton = rootView.findViewById(R.id.shipTpNextBtn);
        distributorNextButton = rootView.findViewById(R.id.distrNextBtn);
        nextButton = rootView.findViewById(R.id.nextBtn);
        discountSection = rootView.findViewById(R.id.discountSection);

        // Each AutoHideTextView is linked to its surrounding section or holder through
        // setAutoHideView.
        toAddressView.setAutoHideView(toBillingAddressSection);
        fromAddressView.setAutoHideView(fromBillingAddressSection);
        fromGstnView.setAutoHideView(rootView.findViewById(R.id.gstnHolder));
        toGstnView.setAutoHideView(gstnToHolder);
        shippingAddressView.setAutoHideView(shippingAddressSection);
    }

    /**
     * Does nothing unless orderDetails has a "customer" config. The app-name label is Customers
     * when app_code is "customers" and Contacts otherwise. Any current selection is sent as a
     * one-element JSON array under selectedList.
     */
    private void openCustomerPicker() {
        if (activity.orderDetails == null || activity.orderDetails.optJSONObject("customer") == null)
            return;
        JSONObject customerConf = activity.orderDetails.optJSONObject("customer");
        Intent intent = new Intent(activity, AppFieldDisplyActivity.class);
        intent.putExtra("appId", customerConf.optString("source_id"));
        if (customerConf.optString("app_code").equals("customers"))
            intent.putExtra("app_name", activity.getString(R.string.customers));
        else
            intent.putExtra("app_name", activity.getString(R.string.contacts));
        intent.putExtra("ccAppCode", customerConf.optString("app_code"));
        intent.putExtra("ccDDField", customerConf.toString());
        if (selectedCustomer != null) {
            JSONArray jArr = new JSONArray();
            jArr.put(selectedCustomer);
            intent.putExtra("selectedList", jArr.toString());
        }
        startActivityForResult(intent, customerRequestCode);
    }

    /**
     * Either field may stay null: customerAddressConf needs invoiceConf.customerAddress, and
     * billingDetails needs configuration.billingDetails.
     */
    private void loadInvoiceConfig() {
        if (activity.orderDetails != null) {
            if (activity.orderDetails.optJSONObject("invoiceConf") != null) {
                customerAddressConf = activity.orderDetails.optJSONObject("invoiceConf").optJSONObject("customerAddress");
            }
            if (activity.orderDetails.optJSONObject("configuration") != null)
                billingDetails = activity.orderDetails.optJSONObject("configuration").optJSONArray("billingDetails");
        }
    }

    /**
     * Must run before configureDisplayMode. Loading a saved customer there calls
     * loadSelectedCustomer, which reads dataFetcher, and applyDiscount, which reads totals.
     */
    private void initTotalsAndFetcher() {
        new DefaultTaxConfig(activity.orderDetails);
        totals = new DiscountCalculator(activity.orderDetails, activity.adapter.getProductMap(), activity.getAction(), activity.productData);
        dataFetcher = new WorkflowFieldResolver("data_fetch");
    }

    /**
     * Empty input or a lone "." is parsed as 0. Percentage mode passes the number to
     * percentToAmount and shows the text as typed in the label: "12.5" gives the discount label
     * followed by " (12.5%)", and empty input gives " (0%)". Amount mode passes the number to
     * amountToPercent and shows the bare label.
     */
    private void applyDiscount(boolean isCheckedPercentage) {
        String num = discountInput.getText().toString().trim();
        discountAmount = 0;
        if (isCheckedPercentage) {
            String prev = num;
            if (num.equals("") || num.equals("."))
                num = "0";
            double percentage = Double.parseDouble(num);
            discountAmount = percentToAmount(percentage);
            discountLabel.setText(getString(R.string.discount) + " (" + (prev.equals("") ? "0" : prev) + "%)");
        } else {
            num = num.equals("") || num.equals(".") ? "0" : num;
            discountAmount = amountToPercent(Double.parseDouble(num));
            discountLabel.setText(getString(R.string.discount));
        }
        // Tax rows are rebuilt after the calculator call, so they read taxTotals as that call left
        // it.
        refreshTaxRows();
        amountToPayView.setText(activity.formatPrice(discountAmount));
        discountDetailView.setText(activity.formatPrice(totals.totalDiscount));
    }

    /**
     * Shows the discount stored on the selected product, as a percentage when overallDiscountType
     * is "percentage" and as an amount otherwise, then locks the input and both radios. Radio text
     * colors are set by hand because this runs from configureDisplayMode, before setupListeners
     * attaches the listeners that recolor the radios.
     */
    private void loadSavedDiscount() {
        if (activity.selectedProduct != null) {
            if (activity.selectedProduct.optString("overallDiscountType").equals("percentage")) {
                discountInput.setText(activity.selectedProduct.optString("overallDiscountPercentage"));
                discountRadio.setChecked(true);
                discountRadio.setTextColor(Color.parseColor("#ffffff"));
                amountRadio.setTextColor(Color.parseColor("#323232"));
            } else {
                discountInput.setText(activity.selectedProduct.optString("overallDiscount"));
                amountRadio.setChecked(true);
                amountRadio.setTextColor(Color.parseColor("#ffffff"));
                discountRadio.setTextColor(Color.parseColor("#323232"));
            }
            discountInput.setEnabled(false);
            discountRadio.setEnabled(false);
            amountRadio.setEnabled(false);
        }
    }

    /**
     * The first billing detail is the default from-address. The chevron and a picker on request
     * code 5 appear only when there are at least two entries.
     */
    private void loadBillingAddresses() {
        distributorNextButton.setVisibility(View.GONE);
        if (billingDetails != null && billingDetails.length() > 0) {
            fromAddressJson = billingDetails.optJSONObject(0);
            if (fromAddressJson != null) {
                fromAddressView.setText(fromAddressJson.optString("address"));
                fromGstnView.setText(fromAddressJson.optString("gstn"));
            }
            if (billingDetails.length() > 1) {
                distributorNextButton.setVisibility(View.VISIBLE);
                fromBillingAddressSection.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), PickItemListActivity.class);
                        intent.putExtra("lbl", getString(R.string.invoice_select_address));
                        intent.putExtra("action", "address");
                        intent.putExtra("source", billingDetails.toString());
                        startActivityForResult(intent, 5);
                    }
                });
            }
        }
    }

    private void configureDisplayMode() {
        if (!activity.action.equals("inventoryPOFulfill") && !activity.action.equals("inventoryOrderFormFulfill") && !isDraftType()) {
            // Billing addresses load before loadSavedInvoiceCustomer, so fromAddressJson is
            // already set when that method checks for inter-state.
            loadInvoiceConfig();
            loadBillingAddresses();
            loadSavedInvoiceCustomer();
        } else {
            // Fulfilment or draft: show the stored invoice read-only
            loadFromAddress();
            loadToAddress();
            loadSavedDiscount();
            hideNextButtons();
        }

        // The discount section shows when either loadOnScrollPending is set or the product data
        // enables discounts.
        if (activity.loadOnScrollPending || activity.productData.optBoolean("enableDiscount")) {
            discountSection.setVisibility(View.VISIBLE);
        } else {
            discountSection.setVisibility(View.GONE);
        }

        // The 0 to 100 range fits percentage entry. The amount radio clears this filter and the
        // percentage radio reinstalls it.
        discountInput.setFilters(new InputFilter[]{new RangeInputFilter(0, 100)});
    }

    private void setupListeners() {
        // Every edit re-runs applyDiscount in the mode of the percentage radio. With neither radio
        // checked, the text is treated as an amount.
        discountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                applyDiscount(discountRadio.isChecked());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }
        });

        // Switching to percentage clamps any value above 100, because the range filter was off in
        // amount mode; for example, an amount of 250 becomes "100". That setText also fires the
        // text watcher before applyDiscount(true) runs.
        discountRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String num = discountInput.getText().toString().trim();
                    double checkNum = Double.parseDouble(num.equals("") || num.equals(".") ? "0" : num);
                    if (checkNum > 100) {
                        discountInput.setText("100");
                    }
                    applyDiscount(true);
                    discountRadio.setTextColor(Color.parseColor("#ffffff"));
                    discountInput.setFilters(new InputFilter[]{new RangeInputFilter(0, 100)});
                } else {
                    discountRadio.setTextColor(Color.parseColor("#323232"));
                }
            }
        });

        // Amount mode drops every input filter, so values above 100 can be typed.
        amountRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    applyDiscount(false);
                    amountRadio.setTextColor(Color.parseColor("#ffffff"));
                    discountInput.setFilters(new InputFilter[]{});
                } else {
                    amountRadio.setTextColor(Color.parseColor("#323232"));
                }
            }
        });

        // The customer picker is wired only outside the two fulfil actions and only when the
        // activity has no preloaded order data.
        if (!activity.action.equals("inventoryPOFulfill") && !activity.action.equals("inventoryOrderFormFulfill") && activity.getOrderData() == null) {
            customerSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCustomerPicker();
                }
            });
        }
    }

    /**
     * Keeps any from-address already set when the product has no "fromAddress". Nothing happens
     * without a selected product.
     */
    private void loadFromAddress() {
        if (activity.selectedProduct == null) return;
        if (activity.selectedProduct.optJSONObject("fromAddress") != null)
            fromAddressJson = activity.selectedProduct.optJSONObject("fromAddress");

        if (fromAddressJson != null) {
            fromAddressView.setText(fromAddressJson.optString("address"));
            fromGstnView.setText(fromAddressJson.optString("gstn"));
        }
    }

    /**
     * Expects orderDetails to carry a customer config with a display_fields array. The first field
     * whose value for selectedCustomer is non-blank becomes the visible summary. If every value is
     * blank, the section stays hidden, the value reads customer_selected, and customerName ends as
     * the last blank value.
     */
    private void loadSelectedCustomer() {
        WorkflowFieldResolver summaryFetcher = new WorkflowFieldResolver("summary_fields");
        JSONArray summaryFields = activity.orderDetails.optJSONObject("customer").optJSONArray("display_fields");
        summarySection.setVisibility(View.GONE);

        // Show the first display field that has a value for the selected customer
        for (int i = 0; i < summaryFields.length(); i++) {
            customerName = summaryFetcher.getFieldValue(summaryFields.optJSONObject(i),
                    selectedCustomer).toString();
            if (!customerName.trim().equals("")) {
                customerSummaryLabel.setText(summaryFields.optJSONObject(i).optString("lbl"));
                customerSummaryValue.setText(customerName);
                summarySection.setVisibility(View.VISIBLE);
                break;
            } else {
                customerSummaryLabel.setText("");
                customerSummaryValue.setText(R.string.customer_selected);
            }
        }

        // An array result supplies the addresses: its first entry becomes both the billing and
        // shipping address and gets customer_name added. Any other result, including null, yields
        // an empty to-address shared with shipping, so a later GSTN check finds no GSTN and gives
        // false.
        Object fetchedAddress = dataFetcher.getFieldValue(customerAddressConf, selectedCustomer);
        if (fetchedAddress != null && fetchedAddress instanceof JSONArray) {
            customerAddresses = (JSONArray) fetchedAddress;
            toAddressJson = customerAddresses.optJSONObject(0);
            shippingAddressJson = customerAddresses.optJSONObject(0);

            if (toAddressJson != null) {
                toAddressView.setText(toAddressJson.optString("address"));
                shippingAddressView.setText(toAddressJson.optString("address"));
                toGstnView.setText(toAddressJson.optString("gstn"));
                CalronoHelper.putSafe(toAddressJson, "customer_name", customerName);
            }
            showShippingPicker();
        } else {
            toAddressJson = new JSONObject();
            shippingAddressJson = toAddressJson;
            CalronoHelper.putSafe(toAddressJson, "customer_name", customerName);
        }
    }

    /**
     * Both addresses come from the stored toAddress, and both are null when it is absent. The
     * summary shows only when the stored customer_name is non-empty, labelled with the first
     * configured display field.
     */
    private void loadToAddress() {
        if (activity.selectedProduct == null) return;
        toAddressJson = activity.selectedProduct.optJSONObject("toAddress");
        shippingAddressJson = activity.selectedProduct.optJSONObject("toAddress");

        if (toAddressJson != null) {
            toAddressView.setText(toAddressJson.optString("address"));
            shippingAddressView.setText(toAddressJson.optString("address"));
            if (toAddressJson.optString("customer_name").equals(""))
                summarySection.setVisibility(View.GONE);
            else
                summarySection.setVisibility(View.VISIBLE);

            customerSummaryValue.setText(toAddressJson.optString("customer_name"));
            toGstnView.setText(toAddressJson.optString("gstn"));

            JSONObject customerConf = activity.orderDetails.optJSONObject("customer");
            JSONArray configuredDisplayFields = customerConf != null ? customerConf.optJSONArray("display_fields") : null;
            if (configuredDisplayFields != null && configuredDisplayFields.length() > 0) {
                JSONObject fieldLabelJson = configuredDisplayFields.optJSONObject(0);
                customerSummaryLabel.setText(fieldLabelJson.optString("lbl"));
            }
        }
    }

    /**
     * Tax codes for which TaxFactory returns no handler are left out of the rows.
     */
    private void refreshTaxRows() {
        taxHolder.removeAllViews();
        for (Map.Entry<String, Double> e : totals.taxTotals.entrySet()) {
            String code = e.getKey();
            Double amount = e.getValue();
            TaxHandler h = TaxFactory.handlerFor(code);
            if (h != null) {
                taxHolder.addView(h.createSummaryView(getContext(), interState, amount));
            }
        }
    }

    /**
     * Preloaded order data acts as the selected customer. The steps run in the same order as after
     * a picker result: load the customer, recompute interState from the addresses, then reapply
     * the discount.
     */
    private void loadSavedInvoiceCustomer() {
        if (activity.getOrderData() != null) {
            nextButton.setVisibility(View.INVISIBLE);
            selectedCustomer = activity.getOrderData();
            loadSelectedCustomer();
            checkInterState(fromAddressJson, toAddressJson);
            applyDiscount(discountRadio.isChecked());
        }
    }

    private void hideNextButtons() {
        nextButton.setVisibility(View.INVISIBLE);
        distributorNextButton.setVisibility(View.INVISIBLE);
        shipToNextButton.setVisibility(View.INVISIBLE);
    }

    public JSONObject getSelectedCustomer() {
        return selectedCustomer;
    }

    /**
     * Collects each tax total's entries from its handler, using interState, into one components
     * array. It then sums their "tax" fields, counting a missing value as 0. For example, two
     * components of 9 each give {"components": [...], "total": 18}.
     */
    public JSONObject buildTaxJson() {
        JSONObject out = new JSONObject();
        JSONArray components = new JSONArray();
        for (Map.Entry<String, Double> e : totals.taxTotals.entrySet()) {
            String code = e.getKey();
            double amount = e.getValue();
            TaxHandler h = TaxFactory.handlerFor(code);
            if (h != null) {
                h.addTaxEntries(getContext(), interState, amount, components);
            }
        }
        double total = 0;
        for (int i = 0; i < components.length(); i++) {
            JSONObject c = components.optJSONObject(i);
            if (c != null) total += c.optDouble("tax", 0);
        }
        CalronoHelper.putSafe(out, "components", components);
        CalronoHelper.putSafe(out, "total", total);
        return out;
    }

    // Addresses whose GSTNs start with different two-character prefixes count as inter-state
    public void checkInterState(JSONObject fromAddressJson, JSONObject toAddressJson) {
        // A null address, a blank GSTN, or a GSTN of two characters or fewer all give false. For
        // example, "AB123" and "CD456" differ in prefix and give true, while "AB123" and "AB999"
        // give false.
        if (fromAddressJson == null || toAddressJson == null) {
            interState = false;
        } else {
            String fromGstn = fromAddressJson.optString("gstn");
            String toGstn = toAddressJson.optString("gstn");
            if (fromGstn!=null && toGstn!=null && !fromGstn.equals("") && !toGstn.equals("") &&
                    fromGstn.length()>2 && toGstn.length()>2 &&
                    !fromGstn.substring(0, 2).equals(toGstn.substring(0, 2))) {
                interState = true;
            } else {
                interState = false;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pickers report success with result code 1; any other code leaves the state
        // unchanged. Picking a customer replaces the to and shipping addresses, so interState is
        // recomputed before the discount and tax rows are redrawn.
        if (requestCode == customerRequestCode && resultCode == 1) {
            JSONObject selectedCustomer = CalronoHelper.parseJson(data.getStringExtra("report"));
            this.selectedCustomer = selectedCustomer;
            loadSelectedCustomer();
            checkInterState(fromAddressJson, toAddressJson);
            applyDiscount(discountRadio.isChecked());
        } else if (requestCode == 5 && resultCode == 1) {
            JSONObject selected = CalronoHelper.parseJson(data.getStringExtra("selected"));
            fromAddressJson = selected;
            fromAddressView.setText(selected.optString("address"));
            fromGstnView.setText(fromAddressJson.optString("gstn"));
            // A new from-address recomputes interState, then refreshes the totals and discount.
            checkInterState(fromAddressJson, toAddressJson);
            refreshTotals();
        } else if (requestCode == 6 && resultCode == 1) {
            JSONObject selected = CalronoHelper.parseJson(data.getStringExtra("selected"));
            shippingAddressJson = selected;
            shippingAddressView.setText(selected.optString("address"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound first, then the calculator is built, then the display mode runs, which
        // may already apply a discount. Listeners come next, and the totals come last so the
        // subtotal and discount reflect the loaded state.
        rootView = inflater.inflate(R.layout.invoice_fragment, container, false);
        bindViews();
        initTotalsAndFetcher();
        configureDisplayMode();
        setupListeners();
        refreshTotals();
        return rootView;
    }

    /**
     * Re-applies the discount in amount mode when the amount radio is checked, otherwise in
     * percentage mode.
     */
    public void refreshTotals() {
        // The subtotal and the calculator's totalDiscount are shown before the discount is
        // reapplied. applyDiscount then redraws the discount detail and the amount to pay.
        double sub = totals.subtotal();
        subTotalView.setText(activity.formatPrice(sub));
        discountDetailView.setText(activity.formatPrice(totals.totalDiscount));
        applyDiscount(!amountRadio.isChecked());
    }

    /**
     * Both converters only delegate to the calculator, and applyDiscount stores their result in
     * discountAmount.
     */
    public double percentToAmount(double pct) {
        return totals.applyPercentDiscount(pct);
    }

    public double amountToPercent(double amt) {
        return totals.applyFixedDiscount(amt);
    }

    public void onDataChanged(Discountable discountable) {

    }
}
