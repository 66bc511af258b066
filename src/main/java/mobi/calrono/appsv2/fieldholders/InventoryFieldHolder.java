/*
 * Renders one inventory or order field of a record form and opens InventoryActivity to edit or
 * view it. bindValue finds the field's data in one of two places: a "data" object embedded in the
 * field when "dataFetchSub" is set (put there by onCompleteAction or onSubmitAction), or the
 * activity's current node under the field's "_id". It fills the header, totals, tax rows, optional
 * subtotal and discount summary, and the transaction list, where the entry in "new" mode gets its
 * own section with a discard button. attachContext must run before bindValue, because it sets
 * formHost and activity and looks up every view the bind methods use. JSON objects handed to
 * InventoryActivity go into ObjectStash under a random UUID, and only that key travels in the
 * intent.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.inventory.InventoryRowHolder;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class InventoryFieldHolder extends BaseFieldViewHolder{


    private TextView topLabel;
    private LinearLayout transactionHolder;
    private LinearLayout detailSection;
    private TextView totalQuantityLabel;
    private TextView totalAmountLabel;
    private TextView totalQuantityView;
    private TextView totalAmountView;
    private ImageView addButton;
    private SemiBoldAutoHideTextView customerNameView;
    private View subTotalSection;
    private TextView discountView;
    private TextView discountLabel;
    private TextView subTotalView;
    private LinearLayout summarySection;
    private LinearLayout taxSection;
    private LinearLayout newTransactionSection;
    private TextView newTotalQuantityView;
    private TextView newTotalAmountView;
    private ImageView closeButton;
    private View discountSection;

    private int defaultBackgroundColor;
    private int highlightBackgroundColor;


    /**
     * Works on a parsed copy of fieldJson, so the bound field is never changed. It appends
     * "preview" to "mode" and creates the array when it is absent: ["edit"] becomes
     * ["edit","preview"], and no mode becomes ["preview"].
     */
    private JSONObject previewData(){
        JSONObject fieldJson = CalronoHelper.parseJson(this.fieldJson.toString());
        JSONArray mode = fieldJson.optJSONArray("mode");
        if (mode == null) {
            mode = new JSONArray();
            CalronoHelper.putSafe(fieldJson, "mode", mode);
        }
        mode.put("preview");
        return fieldJson;
    }

    /**
     * When dataFetchSub is set, the workflow value embedded in the field is used; otherwise the
     * value is read from the current node by the field's _id. Either path can return null, and
     * bindValue treats null as an empty field.
     */
    private JSONObject resolveData(JSONObject fieldJson) {
        JSONObject pData = null;

        if (fieldJson.optBoolean("dataFetchSub")) {
            pData = fieldJson.optJSONObject("data");
        } else {
            pData = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
        }

        return pData;
    }

    /**
     * Changes the given object in place and returns it. Only types "add" and "consume" are
     * affected, and only when "mode" already holds at least one entry. For example, type "consume"
     * with mode ["edit"] gives ["edit","preview"], while mode [] or a missing mode is left alone,
     * unlike previewData.
     */
    private JSONObject applyPreviewMode(JSONObject fieldJson, JSONObject data) {
        if (data == null) {
            return fieldJson;
        }
        if (data.optString("type").equals("add") || data.optString("type").equals("consume")) {
            JSONArray mode = fieldJson.optJSONArray("mode");
            if (mode != null) {
                if (mode.length() > 0) {
                    mode.put("preview");
                }
            }
        }

        return fieldJson;

    }

    /**
     * Only the root view is kept here; view lookups wait until attachContext, when the host
     * fragment is known.
     */
    public InventoryFieldHolder(View view) {
        super(view);
        rootView = view;

    }


    /**
     * Fields without dataFetchSub go through startInventoryForResult, which ignores the data
     * argument and reads the node again. Fields with dataFetchSub are opened with a plain
     * startActivity, so no result comes back, and they always get a preview-mode copy of the
     * field. draftedTransaction only reaches the first path.
     */
    private void openInventory(JSONObject data, boolean draftedTransaction) {
        if (fieldJson.optBoolean("dataFetchSub") == false) {
            startInventoryForResult(draftedTransaction);


        } else {

            Intent intent = new Intent(activity, InventoryActivity.class);
            JSONObject field = previewData();
            intent.putExtra("field", field.toString());
            if (data != null) {
                // A parsed copy of data is stashed under a fresh UUID, so anything the opened
                // screen does to the object leaves this row's data untouched.
                UUID uuid = UUID.randomUUID();
                intent.putExtra("sccUUID", uuid.toString());
                ObjectStash.put(uuid.toString(), CalronoHelper.parseJson(data.toString()));
            }

            activity.startActivity(intent);
        }

    }

    /**
     * The intent carries a copy of the field, in preview mode for add or consume data, the drafted
     * flag, the customer resolved from "customerField" if any, and a stash key for the field's
     * current value. It is started through formHost with request code 27.
     */
    private void startInventoryForResult(boolean draftedTransaction) {
        JSONObject data = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
        Intent intent = new Intent(activity, InventoryActivity.class);
        JSONObject field = CalronoHelper.parseJson(fieldJson.toString());
        applyPreviewMode(field, data);
        intent.putExtra("field", field.toString());
        intent.putExtra("draftedTransaction", draftedTransaction);
        if (fieldJson.optJSONObject("customerField") != null) {
            // The customer field is copied before "inventory_customer_field" is added, so the
            // bound fieldJson keeps its original customerField.
            JSONObject customerField = CalronoHelper.parseJson(fieldJson.optJSONObject("customerField").toString());
            CalronoHelper.putSafe(customerField, "inventory_customer_field", true);
            WorkflowFieldResolver workflowFieldResolver = new WorkflowFieldResolver("field_copy", activity.pageStack);
            Object customerData = workflowFieldResolver.getFieldValue(customerField, activity.getReport());
            if (customerData != null) {
                intent.putExtra("selectedCustomer", customerData.toString());
            }
        }

        // The stashed value is the node entry's string form parsed again, so the stash holds a
        // separate object from the node.
        if (activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) != null) {
            UUID uuid = UUID.randomUUID();
            intent.putExtra("sccUUID", uuid.toString());
            ObjectStash.put(uuid.toString(), CalronoHelper.parseJson(activity.getCurrentNode().optString(fieldJson.optString("_id"))));
        }

        // field is a parsed copy of fieldJson, so any "preview" entry applyPreviewMode adds here
        // does not stay on the bound field.
        formHost.startActivityForResult(intent, 27);
    }

    // Returns the transactions without the first one in "new" mode.
    private JSONArray extractNewTransaction(JSONObject inventoryData) {

        // A null input returns null, and an array with no "new" entry comes back as the same array
        // instance. Only the first match is dropped: modes [old, new, old, new] leave three
        // entries, and the later "new" is kept.
        if (inventoryData != null) {

            JSONArray transactions = inventoryData.optJSONArray("transactions");

            if (transactions != null) {
                if (transactions.length() > 0) {
                    for (int i = 0; i < transactions.length(); i++) {
                        JSONObject transaction = transactions.optJSONObject(i);
                        if (transaction.optString("mode").equals("new")) {
                            List<Integer> indexes = new ArrayList<>();
                            indexes.add(i);
                            // The method returns straight after the first match, which is why at
                            // most one index is excluded.
                            JSONArray filtered = CalronoHelper.excludeIndices(indexes, transactions);
                            return filtered;
                        }
                    }
                }
            }

            return transactions;
        }

        return null;
    }

    /**
     * Puts the row into its empty state: details and summary are hidden, the add button is shown,
     * and the top label falls back to the field's "lbl".
     */
    private void clearViews() {
        detailSection.setVisibility(View.GONE);
        customerNameView.setText("");
        addButton.setVisibility(View.VISIBLE);
        topLabel.setText(fieldJson.optString("lbl"));
        labelView.setText("");
        summarySection.setVisibility(View.GONE);
    }

    /**
     * The whole inventory data object, not a single transaction, is bound to one transaction row.
     * That row goes before any transaction rows because showTransactionSection calls this first.
     */
    private void addInvoiceImages(JSONObject data) {
        if (data.optJSONObject("invoice") != null && data.optJSONObject("invoice").optJSONArray("images") != null) {
            transactionHolder.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(formHost.getContext());
            View v = inflater.inflate(R.layout.inventory_field_transaction, null, false);
            InventoryRowHolder invHolder = new InventoryRowHolder(v, activity);
            invHolder.bind(data);
            transactionHolder.addView(v);
        }
    }

    /**
     * data is null when bindValue found nothing, and openInventory then skips the stash. Listeners
     * are set again on every bind, so a recycled holder never keeps handlers for an earlier field.
     */
    private void setClickListeners(JSONObject data) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInventory(data, false);
            }
        });

        // bindValue calls this after showTransactionSection, so this listener replaces the one
        // that showNewTransaction sets.
        newTransactionSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openInventory(data, true);
            }
        });

        // Discards the pending "new" transaction and refreshes the list.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject inventoryData = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
                // The current node's object is changed in place: its transactions are replaced by
                // the list with the first "new" entry removed. notifyDataSetChanged then rebinds
                // the rows so this one redraws from the changed node.
                CalronoHelper.putSafe(inventoryData, "transactions", extractNewTransaction(activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"))));
                formHost.adapter.notifyDataSetChanged();
            }
        });


    }

    /**
     * The total defaults to 0 before rupee formatting, and the quantity text defaults to "0".
     */
    private void showNewTransaction(JSONObject newTransaction, JSONObject data) {
        newTransactionSection.setVisibility(View.VISIBLE);
        newTotalAmountView.setText(CalronoHelper.formatRupees(formHost.getContext(), newTransaction.optDouble("total", 0)));
        newTotalQuantityView.setText(newTransaction.optString("quantity", "0"));
        newTransactionSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startInventoryForResult(false);
            }
        });
    }

    /**
     * The tax rows are cleared first so that rebinding a recycled holder does not duplicate them.
     * Each object in tax.components gives one row with its name and its tax amount (default 0),
     * and entries that are not objects are skipped. For example, components
     * [{name:"CGST",tax:9},{name:"SGST",tax:9}] give two rows.
     */
    private void showTaxComponents(JSONObject inventoryData) {
        taxSection.removeAllViews();
        JSONObject tax = inventoryData.optJSONObject("tax");
        if (tax != null) {
            JSONArray components = tax.optJSONArray("components");
            if (components != null) {
                for (int i = 0; i < components.length(); i++) {
                    JSONObject component = components.optJSONObject(i);
                    if (component != null) {
                        LayoutInflater inflater = LayoutInflater.from(formHost.getContext());
                        View row = inflater.inflate(R.layout.tax_summary, null, false);
                        TextView nameLbl = row.findViewById(R.id.lbl);
                        TextView nameVal = row.findViewById(R.id.val);
                        nameLbl.setText(component.optString("name"));
                        nameVal.setText(CalronoHelper.formatRupees(formHost.getContext(), component.optDouble("tax", 0)));
                        taxSection.addView(row);

                    }
                }
            }
        }
    }

    /**
     * Transactions in "new" mode go to showNewTransaction; if there are several, the last one's
     * values stay on screen. All others are added as rows after any invoice row. For example,
     * modes [a, new, b] give two rows and fill the new section from the second entry.
     */
    private void showTransactions(JSONObject inventoryData) {
        JSONArray transactions = inventoryData.optJSONArray("transactions");
        newTransactionSection.setVisibility(View.GONE);
        if (transactions != null && transactions.length() > 0) {
            JSONArray transactionArray = new JSONArray();
            for (int i = 0; i < transactions.length(); i++) {
                if (!transactions.optJSONObject(i).optString("mode").equals("new")) {
                    transactionArray.put(transactions.optJSONObject(i));
                } else {
                    showNewTransaction(transactions.optJSONObject(i),inventoryData);
                }
            }

            if (transactionArray.length() > 0) {
                transactionHolder.setVisibility(View.VISIBLE);
                for (int i = 0; i < transactionArray.length(); i++) {
                    LayoutInflater inflater = LayoutInflater.from(formHost.getContext());
                    View v = inflater.inflate(R.layout.inventory_field_transaction, null, false);
                    InventoryRowHolder invHolder = new InventoryRowHolder(v, activity);
                    invHolder.bind(transactionArray.optJSONObject(i));
                    transactionHolder.addView(v);
                }
            }
        } else {
            transactionHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The rows and the new section are reset before being rebuilt, because the holder is recycled
     * across fields. The invoice row is added before the transaction rows.
     */
    private void showTransactionSection(JSONObject data) {
        transactionHolder.removeAllViews();
        newTransactionSection.setVisibility(View.GONE);
        if (data.optJSONObject("invoice") != null && data.optJSONObject("invoice").optJSONArray("images") != null) {
            addInvoiceImages(data);
        }

        if (data.optJSONArray("transactions") != null && data.optJSONArray("transactions").length() > 0) {
            showTransactions(data);
        }

    }

    /**
     * It runs after both the data path and clearViews, so for dataFetchSub fields it overrides
     * clearViews' visible add button. INVISIBLE keeps the button's space in the layout, where GONE
     * would not.
     */
    private void updateBackground(){
        if(fieldJson.optBoolean("dataFetchSub")){
            addButton.setVisibility(View.INVISIBLE);
            rootView.setBackgroundColor(highlightBackgroundColor);
        }else{
            rootView.setBackgroundColor(defaultBackgroundColor);
        }
    }

    /**
     * The order matters: fieldJson is stored first because resolveData, the listeners and
     * updateBackground read it. Type "" or "cart" shows the subtotal and discount summary. Type
     * "po" or "orderForm" relabels the totals as requested and balance units and shows quantity
     * and "remaining" with AppUtils.formatOneDecimal. A true boolean "cart" hides the summary
     * whatever the type.
     */
    @Override
    public void bindValue(JSONObject fieldJson, int inputPos) {
        this.fieldJson = fieldJson;
        JSONObject data = resolveData(fieldJson);
        if (data != null) {
            bindField(fieldJson);
            JSONObject customer = data.optJSONObject("toAddress");
            customerNameView.setText(customer==null?"":customer.optString("customer_name"));
            totalQuantityView.setText(data.optString("quantity",""));
            totalAmountView.setText(CalronoHelper.formatRupees(formHost.getContext(), data.optDouble("total", 0)));
            topLabel.setText(data.optString("orderName"));
            detailSection.setVisibility(View.VISIBLE);

            addButton.setVisibility(View.GONE);
            summarySection.setVisibility(View.GONE);
            showTaxComponents(data);
            // The default labels are set before the type checks, so any other type keeps the units
            // and amount labels.
            totalQuantityLabel.setText(itemView.getContext().getString(R.string.units));
            totalAmountLabel.setText(itemView.getContext().getString(R.string.inventory_amount));
            if(data.optString("type").equals("") || data.optString("type").equals("cart")){
                summarySection.setVisibility(View.VISIBLE);
                subTotalView.setText(CalronoHelper.formatRupees(formHost.getContext(), data.optDouble("subTotal", 0)));
                discountView.setText(CalronoHelper.formatRupees(formHost.getContext(),data.optDouble("overallDiscount",0)));
                // A missing or zero percentage gives the plain label. A value of 10 gives the
                // discount string followed by "(10.0)", since a double is joined to the string as
                // it prints.
                if(data.optDouble("overallDiscountPercentage",0) != 0){
                    discountLabel.setText(formHost.getString(R.string.discount)+"("+data.optDouble("overallDiscountPercentage",0)+")");
                }
                else {
                    discountLabel.setText(formHost.getString(R.string.discount));
                }
                totalQuantityLabel.setText(itemView.getContext().getString(R.string.units));
                totalAmountLabel.setText(itemView.getContext().getString(R.string.inventory_amount));
            }else if(data.optString("type").equals("po") || data.optString("type").equals("orderForm")){
                totalQuantityLabel.setText(itemView.getContext().getString(R.string.requested_units));
                totalAmountLabel.setText(itemView.getContext().getString(R.string.balance_units));
                totalQuantityView.setText(AppUtils.formatOneDecimal(data.optDouble("quantity",0)));
                totalAmountView.setText(AppUtils.formatOneDecimal(data.optDouble("remaining",0)));
            }
            if (data.optBoolean("cart")) {
                summarySection.setVisibility(View.GONE);
            }

            showTransactionSection(data);


        } else {
            clearViews();
        }
        // These two calls run whether or not data was found, so the background and listeners
        // always match the current field.
        updateBackground();

        setClickListeners(data);


    }


    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> parsedFields, JSONObject workflowField, String key, JSONObject fData) {
                // In read-only mode, when the field's stage_id differs from the record's stageId,
                // findLatestStage is called with the field and the record's nodes before the value
                // is read.
                if(fieldListBuilder.isReadOnly()) {
                    if (!workflowField.optString("stage_id").equals(fData.optString("stageId"))) {
                        fieldListBuilder.fieldResolver.findLatestStage(workflowField, fData.optJSONObject("nodes"));
                    }
                }

        Object value = fieldListBuilder.getPage().getFieldValue(workflowField, fieldListBuilder, fData);
        // Null or blank values, such as "  ", drop the field from parsedFields. Other values are
        // embedded as "data" and set dataFetchSub, which points resolveData and updateBackground
        // to this embedded value.
        if (value != null && !value.toString().trim().equals("")) {
            CalronoHelper.putSafe(workflowField, "data", value);
            CalronoHelper.putSafe(workflowField, "dataFetchSub", true);
            parsedFields.add(workflowField);
        }
    }

    /**
     * This hook adds nothing to parsedFields.
     */
    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> parsedFields, JSONObject workflowField, String key, JSONObject params) {


    }

    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> parsedFields, JSONObject workflowField, String key, JSONObject params) {
        // Only the "dataFetchSub" key fetches and embeds a value; the field is added to
        // parsedFields in both branches. Unlike onCompleteAction, the value is stored without a
        // blank check, and dataFetchSub is not set here.
        if (key.equals("dataFetchSub")) {
            if(fieldListBuilder.isReadOnly()) {
                if (!workflowField.optString("stage_id").equals(params.optString("stageId"))) {
                    fieldListBuilder.fieldResolver.findLatestStage(workflowField, params.optJSONObject("nodes"));
                }
            }

            CalronoHelper.putSafe(workflowField, "data", fieldListBuilder.getPage().getFieldValue(workflowField, fieldListBuilder, params));
            parsedFields.add(workflowField);
        }else{
            parsedFields.add(workflowField);
        }
    }

    @Override
    public void onResult() {

    }

    @Override
    public void attachContext(RecordDetailFragment detailFragment) {
        // The cast throws ClassCastException if the fragment is hosted by another activity type.
        formHost = detailFragment;
        activity = (AppFieldDisplyActivity) detailFragment.getActivity();
        labelView = (TextView) rootView.findViewById(R.id.lbl);
        topLabel = (TextView) rootView.findViewById(R.id.topLbl);
        addButton = (ImageView) rootView.findViewById(R.id.addBtn);
        detailSection = (LinearLayout) rootView.findViewById(R.id.detailSection);
        customerNameView = (SemiBoldAutoHideTextView) rootView.findViewById(R.id.customerName);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        totalQuantityView = (TextView) rootView.findViewById(R.id.totalQuantity);
        totalAmountView = (TextView) rootView.findViewById(R.id.totalAmount);
        subTotalSection = rootView.findViewById(R.id.subTotalSection);
        discountSection = rootView.findViewById(R.id.discountSection);
        taxSection = (LinearLayout) rootView.findViewById(R.id.taxSection);
        summarySection = (LinearLayout) rootView.findViewById(R.id.summarySection);
        transactionHolder = (LinearLayout) rootView.findViewById(R.id.transactionHolder);
        newTransactionSection = (LinearLayout) rootView.findViewById(R.id.newTransactionSection);
        newTotalQuantityView = (TextView) rootView.findViewById(R.id.newTotalQuantity);
        newTotalAmountView = (TextView) rootView.findViewById(R.id.newTotalAmount);
        LinearLayout transactionsHolder = (LinearLayout) rootView.findViewById(R.id.transactionsHolder);
        totalQuantityLabel = (TextView) rootView.findViewById(R.id.totalQuantityLbl);
        totalAmountLabel = (TextView) rootView.findViewById(R.id.totalAmountLbl);
        closeButton = rootView.findViewById(R.id.close);

       // Rows whose data is embedded through dataFetchSub get the light grey highlight; all other
       // rows get white.
       defaultBackgroundColor = Color.parseColor("#ffffff");
       highlightBackgroundColor = ContextCompat.getColor(formHost.getContext(),R.color.lightest_grey);

        customerNameView.setAutoHideView(rootView.findViewById(R.id.customerHolder));
        // The subtotal and discount sections reuse the lbl and val ids, so their views are looked
        // up inside each section rather than from rootView, whose lookup returns the first match
        // in the tree.
        TextView subTotalLbl = subTotalSection.findViewById(R.id.lbl);
        subTotalLbl.setText(formHost.getString(R.string.subtotal));

        discountLabel = discountSection.findViewById(R.id.lbl);
        discountLabel.setText(formHost.getString(R.string.discount));

        subTotalView = subTotalSection.findViewById(R.id.val);
        discountView = discountSection.findViewById(R.id.val);

    }
}
