/*
 * Resolves invoice values from workflow data. The constructor parses the passed data into `data`,
 * keeps the model's "conf" object as `model`, creates a TaxCalculator, then runs the init steps in
 * a fixed order. initNodes must run before initStage, because initStage looks up the products
 * stage in the nodesByStage map that initNodes fills. Each getter resolves a field descriptor from
 * `model` against `data` through WorkflowFieldResolver and turns the text into numbers, arrays or
 * dates. recalculateTotals sets subtotal and total, getAdvance stores advanceAmount, and
 * getBalanceDue subtracts one from the other, so a current balance needs those calls in that
 * order.
 */
package mobi.calrono.appsv2;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads invoice values (billing details, customer addresses, contacts, dates and amounts)
 * from workflow node data according to the invoice configuration.
 */
public class InvoiceModel {

    public String stageName;
    public String orderId;
    /**
     * Descriptor for the per-product tax field, taken from model.products.taxField; while it is
     * null, recalculateTotals only resets its sums.
     */
    JSONObject taxField;
    JSONObject paymentDetails;
    JSONObject sourceJson;

    /**
     * A one-element array holding sourceJson when model.fromSource is "app", otherwise
     * configuration.configuration.billingDetails. It is null when neither applies, which
     * getBillingDetails turns into an empty array.
     */
    private JSONArray billingDetails;
    /**
     * Customer addresses resolved from the customerAddress descriptor; assignAddresses adds a
     * formatted "address" string to each entry.
     */
    private JSONArray addresses;
    /**
     * The model's fromSource text; optString yields an empty string rather than null when the key
     * is absent.
     */
    Object source;

    /**
     * The "conf" object of the model passed to the constructor, or null when that model is null;
     * most getters read their field descriptors from it.
     */
    JSONObject model;
    /**
     * Node of the products stage; recalculateTotals resolves products against it when `data`
     * yields none.
     */
    JSONObject stageNode;

    JSONObject customerAddress;



    /**
     * Holds total minus advanceAmount, rounded to two decimals by getBalanceDue.
     */
    double balanceDue;

    /**
     * The first three flags come from configuration.settings and confInvoiceEnabled from the
     * model; all stay false unless configuration, model and settings all exist. discountEnabled
     * gates getDiscount, and confInvoiceEnabled gates getAdvance and getBalanceDue.
     */
    boolean discountEnabled;
    boolean dueDateEnabled;
    boolean invoiceEnabled;
    boolean confInvoiceEnabled;


    public WorkflowFieldResolver dataFetcher;
    JSONArray nodeArray ;

    /**
     * Holds one node per stageId. Nodes from the constructor's array win, later array entries
     * overwrite earlier ones of the same stage, and nodes already in data.nodes only fill stages
     * still missing.
     */
    public HashMap<String,JSONObject> nodesByStage = new HashMap<>();

    /**
     * Rounds to two decimals, and results are read back with Double.valueOf. So 1234.567 becomes
     * "1234.57" and then 1234.57, and 0.5 becomes ".50" and then 0.5.
     */
    DecimalFormat amountFormat = new DecimalFormat("#.00");


    void setStageName(String stageName) {
        this.stageName = stageName;
    }

    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Parsed from advDate's JSON text; initNodes ensures it holds a "nodes" object.
     */
    JSONObject data;
    JSONObject configuration;

    /**
     * advDate must be non-null, since its toString is called before any check. The calculator is
     * created before the init steps and receives this.model (the "conf" object), not the raw model
     * argument.
     */
    public InvoiceModel(JSONObject advDate, JSONObject model, JSONObject configuration, JSONArray nodes) {
        dataFetcher = new WorkflowFieldResolver("data_fetch");
        nodeArray = nodes;
        data = CalronoHelper.parseJson(advDate.toString());
        this.configuration = configuration;

        if (model != null) {
            this.model = model.optJSONObject("conf");
        }
        calculator = new TaxCalculator(this, configuration, this.model);
        initTaxField();
        initSettings();
        initNodes();
        initStage();
        initBilling();
        initAddresses();
    }

    /**
     * Looks up the node of the stage named by products.field.stage_id. recalculateTotals reads
     * products from this node when `data` has none. It leaves stageNode null when the model or
     * its "products" object is missing.
     */
    public void initStage() {
        JSONObject invoice = model == null ? null : model.optJSONObject("products");
        if (invoice == null) {
            return;
        }
        String stageId = invoice.optJSONObject("field").optString("stage_id");
        // stage_id names the stage whose node holds the products; the lookup yields null when no
        // node of that stage was loaded.
        stageNode = nodesByStage.get(stageId);
    }

    private void initBilling() {
        if (model != null) {
            source = model.optString("fromSource");
            // For an "app" source, billing is built from the model's own from-fields and the
            // configuration's billingDetails list is not read.
            if (source != null && source.toString().trim().equals("app")) {
                sourceJson = buildSourceJson();
                billingDetails = new JSONArray();
                billingDetails.put(sourceJson);
                return;
            }
        }

        if(configuration != null && configuration.optJSONObject("configuration") != null) {
            billingDetails = configuration.optJSONObject("configuration").optJSONArray("billingDetails");
        }
    }

    private void initAddresses() {
        if (model != null) {
            // Requires the model to contain a customerAddress object; the same descriptor also
            // drives formatAddress in assignAddresses.
            customerAddress = CalronoHelper.parseJson(model.optJSONObject("customerAddress").toString());
            // The resolved value's text is parsed as an array; assignAddresses tolerates a null
            // result.
            addresses = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(customerAddress,data).toString());
            assignAddresses();
        }
    }

    /**
     * Ensures data has a "nodes" object, then registers every node from nodeArray in data.nodes by
     * id and in nodesByStage by stage.
     */
    private void initNodes() {
        if(data == null) {
            data = new JSONObject();
        }

        if(data.optJSONObject("nodes") == null) {
            CalronoHelper.putSafe(data, "nodes", new JSONObject());
        }

        if(data != null && data.optJSONObject("nodes") != null) {
            if(nodeArray != null) {
                for (int i = 0; i < nodeArray.length(); i++) {
                    JSONObject node = nodeArray.optJSONObject(i);
                    // An empty or missing _id falls back to temporary_node_id, so such nodes still
                    // get a key.
                    String nodeId = node.optString("_id").equals("") ? node.optString("temporary_node_id"):node.optString("_id");
                    String stageId = node.optString("stageId");
                    CalronoHelper.putSafe(data.optJSONObject("nodes"), nodeId, node);
                    nodesByStage.put(stageId, node);
                }
            }


            // This second pass over data.nodes also sees the array nodes just added, but it maps
            // only stages still unmapped, so array nodes take precedence over nodes already
            // present in the data.
            Iterator<String> nodeIds = data.optJSONObject("nodes").keys();
            while (nodeIds.hasNext()) {
                String nodeId = nodeIds.next();
                JSONObject node = data.optJSONObject("nodes").optJSONObject(nodeId);
                String stageId = node.optString("stageId");
                if (nodesByStage.get(stageId) == null) {
                    nodesByStage.put(stageId, node);
                }
            }
        } else {
            if(nodeArray != null) {
                for (int i = 0; i < nodeArray.length(); i++) {
                    JSONObject node = nodeArray.optJSONObject(i);
                    String nodeId = node.optString("_id").equals("") ? node.optString("temporary_node_id"):node.optString("_id");
                    String stageId = node.optString("stageId");
                    CalronoHelper.putSafe(data.optJSONObject("nodes"), nodeId, node);
                    nodesByStage.put(stageId, node);
                }
            }
        }
    }

    private void initSettings() {
        if (configuration != null && model != null)  {
            JSONObject conf = configuration.optJSONObject("settings");
            if (conf != null)  {
                discountEnabled = conf.optBoolean("enableDiscount");
                dueDateEnabled = conf.optBoolean("enableDueDate");
                invoiceEnabled = conf.optBoolean("enableInvoice");
                // confInvoiceEnabled comes from the model's enableInvoice, not from settings, but
                // is only read when settings exist.
                confInvoiceEnabled = model.optBoolean("enableInvoice");
            }
        }
    }

    private void initTaxField() {
        if(model != null && model.optJSONObject("products") != null) {
            JSONObject productConf = model.optJSONObject("products");
            taxField = productConf.optJSONObject("taxField");
        }
    }

    /**
     * Writes the formatted text under "address" into each entry in place, skipping entries that
     * are not objects.
     */
    private void assignAddresses()  {
        if(addresses != null) {
            for (int addressIndex = 0; addressIndex < addresses.length(); addressIndex++)  {
                JSONObject address = addresses.optJSONObject(addressIndex);
                if(address != null) {
                    CalronoHelper.putSafe(address, "address",   WorkflowActivity.formatAddress(customerAddress, address));
                }
            }
        }
    }

    /**
     * Each fetchFrom helper resolves one of the model's from-descriptors against data, and
     * buildSourceJson combines them. Requires a non-null model.
     */
    private Object fetchFromAddress() {
        return dataFetcher.getFieldValue(model.optJSONObject("fromAddress"), data);
    }

    private Object fetchFromCin() {
        return dataFetcher.getFieldValue(model.optJSONObject("fromCin"), data);
    }

    private Object fetchFromGstn() {
        return dataFetcher.getFieldValue(model.optJSONObject("fromGstn"), data);
    }


    private Object fetchFromName() {
        return dataFetcher.getFieldValue(model.optJSONObject("fromName"), data);
    }

    private Object fetchFromPan() {
        return dataFetcher.getFieldValue(model.optJSONObject("fromPan"), data);
    }

    private Object fetchFromPhone() {
        return dataFetcher.getFieldValue(model.optJSONObject("fromPhone"), data);
    }


    public JSONObject getPaymentDetails() {
        return paymentDetails;
    }

    public JSONObject getSourceJson() {
        return sourceJson;
    }

    public void setSourceJson(JSONObject sourceJson) {
        this.sourceJson = sourceJson;
    }

    public double getSubtotal() {
        return subtotal;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * Returns the calculator's tax amount; inside this class, the total field filled by
     * recalculateTotals is read only by getBalanceDue.
     */
    public double getTotal() {
        return calculator.getTaxAmount();
    }

    /**
     * Turns the calculator summary into a "components" array, with one IGST entry when
     * summary.igst is true and SGST and CGST entries otherwise. A summary with value 18 and amount
     * 36 gives SGST and CGST each with value 9 and tax 18. Returns null when there is no summary.
     */
    public JSONObject getTaxComponents() {
        JSONObject taxDetails = calculator.getSummary();
        if(taxDetails != null) {
            JSONObject component = null;
            JSONArray components = new JSONArray();
            if(taxDetails.optBoolean("igst")) {
                component = new JSONObject();
                CalronoHelper.putSafe(component, "name", "IGST");
                CalronoHelper.putSafe(component, "value", taxDetails.optDouble("value"));
                CalronoHelper.putSafe(component, "tax", taxDetails.optDouble("amount"));
                components.put(component);
            } else {
                // Split the rate and amount equally between state and central GST
                Double gstRate = taxDetails.optDouble("value")/2;
                Double gstAmount = taxDetails.optDouble("amount")/2;

                JSONObject component1 = new JSONObject();
                JSONObject component2 = new JSONObject();
                CalronoHelper.putSafe(component1, "name", "SGST");
                CalronoHelper.putSafe(component1, "value", gstRate);
                CalronoHelper.putSafe(component1, "tax", gstAmount);
                components.put(component1);

                CalronoHelper.putSafe(component2, "name", "CGST");
                CalronoHelper.putSafe(component2, "value", gstRate);
                CalronoHelper.putSafe(component2, "tax", gstAmount);
                components.put(component2);
            }

            JSONObject taxObject = new JSONObject();
            CalronoHelper.putSafe(taxObject, "components", components);
            return taxObject;
        }
        return null;
    }

    public String getTaxMode() {
        return calculator.getTaxLabel();
    }

    /**
     * optJSONObject(0) yields null for an empty array too, so callers get null both when no
     * addresses resolved and when the list is empty.
     */
    public JSONObject getFirstAddress() {
        if (addresses != null) {
            return addresses.optJSONObject(0);
        }
        return null;
    }

    public boolean isTaxInclusive() {
        return calculator.isTaxEnabled();
    }


    /**
     * Returns "0" when the model disables invoices or the field is blank, leaving advanceAmount
     * unchanged in both cases. Otherwise it stores the rounded value for getBalanceDue, so
     * "1500.456" stores 1500.46 and returns "1500.46". Non-numeric text makes parseDouble throw
     * NumberFormatException.
     */
    public String getAdvance() {
        if(!confInvoiceEnabled) {
            return "0";
        }

        String advanceString = dataFetcher.getFieldValue(model.optJSONObject("advanceField"), data).toString();


        if(advanceString.trim().equals("")) {
            return "0";
        }

        advanceAmount = Double.parseDouble(advanceString);
        advanceAmount = Double.valueOf(amountFormat.format(advanceAmount));
        return advanceAmount + "";
    }

    /**
     * Uses total from the last recalculateTotals and advanceAmount from the last getAdvance. With
     * total 2360 and advance 500 it returns "1860.0", because the string comes from the double,
     * not from amountFormat.
     */
    public String getBalanceDue() {
        if(!confInvoiceEnabled) {
            return "0";
        }

        balanceDue = total - advanceAmount;
        balanceDue = Double.valueOf(amountFormat.format(balanceDue));
        return balanceDue + "";
    }

    void setPaymentDetails(JSONObject paymentDetails) {
        this.paymentDetails = paymentDetails;

    }

    /**
     * Sum of line totals before tax, rebuilt by recalculateTotals.
     */
    double subtotal = 0;

    /**
     * Last amount getDiscount resolved; getDiscountAmount returns it.
     */
    double discountAmount = 0;


    double advanceAmount = 0;

    public String dueDate = "";
    public String invoiceDate = "";

    /**
     * Returns "0" and clears discountAmount when discounts are off or the model has no
     * discountField. It returns the previous discountAmount when the field resolves blank.
     * Otherwise it parses, rounds and stores the value, so "99.999" gives 100.0 and returns
     * "100.0"; non-numeric text makes parseDouble throw.
     */
    public String getDiscount() {
        if(!discountEnabled) {
            discountAmount = 0;
            return "0";
        }

        if(model != null) {
            // Keep the current discount when the field has no value
            if( model.optJSONObject("discountField") != null && !hasValue(model.optJSONObject("discountField"))) {
                return discountAmount + "";
            }

            if(model.optJSONObject("discountField") != null) {
                String discountString = dataFetcher.getFieldValue(model.optJSONObject("discountField"), data).toString();

                if(discountString.trim().equals(""))
                    discountString = "0";

                discountAmount = Double.parseDouble(discountString);
                discountAmount = Double.valueOf(amountFormat.format(discountAmount));
                return discountAmount + "";

            }
        }


        discountAmount = 0;
        return "0";
    }

    /**
     * Reads the due date field and converts it from a display pattern to dd-MM-yyyy. The input
     * pattern is chosen by the type of the invoiceDate descriptor: "dateTime" expects month name,
     * day, year and 12-hour time, and anything else expects month name, day and year joined by
     * dashes. When parsing fails, the stack trace is printed and the unconverted text is returned.
     * Returns "" without a model or for a blank value.
     */
    public String getDueDate() {
        if(model != null) {
            dueDate = dataFetcher.getFieldValue(model.optJSONObject(AppConstants.dueDateKey), data).toString();

            if(dueDate.trim().equals("")){
                return "";
            }

            // Locale.US keeps month-name parsing and digit output independent of the device
            // locale.
            SimpleDateFormat serverDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            SimpleDateFormat formatTime;
            // Requires the model to contain an invoiceDate object even when only the due date is
            // read.
            if(model.optJSONObject("invoiceDate").optString("type").equals("dateTime")) {
                formatTime = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);
            } else {
                formatTime = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
            }

            try {
                dueDate = serverDateFormat.format(formatTime.parse(dueDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return dueDate;
        }
        return "";
    }

    /**
     * Applies the same conversion as getDueDate to the invoiceDate field. It needs a non-null
     * model, and only an exactly empty value skips parsing. The result is also stored in
     * invoiceDate.
     */
    public String getInvoiceDate() {
        invoiceDate = dataFetcher.getFieldValue(model.optJSONObject("invoiceDate"), data).toString();

        if(invoiceDate.equals("")){
            return invoiceDate;
        }

        SimpleDateFormat serverDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SimpleDateFormat formatTime;
        if(model.optJSONObject("invoiceDate").optString("type").equals("dateTime")) {
            formatTime = new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US);
        } else {
            formatTime = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
        }

        try {
            invoiceDate = serverDateFormat.format(formatTime.parse(invoiceDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return invoiceDate;
    }

    /**
     * Returns an object parsed from sourceJson's text with fromSource set to the stored source
     * value, or null while sourceJson is unset.
     */
    public JSONObject getSourceJsonCopy() {
        JSONObject source;
        if(sourceJson ==  null) {
            source = null;
        } else {
            source = CalronoHelper.parseJson(sourceJson.toString());
            CalronoHelper.putSafe(source, "fromSource", this.source);
        }
        return source;

    }

    /**
     * Collects name, gstn, pan, cin, phone and address from the model's from-fields, plus
     * fromSource, into one object; initBilling uses it as the only billing entry.
     */
    public JSONObject buildSourceJson() {
        JSONObject source = new JSONObject();
        CalronoHelper.putSafe(source, "name", fetchFromName());
        CalronoHelper.putSafe(source, "gstn", fetchFromGstn());
        CalronoHelper.putSafe(source, "pan", fetchFromPan());
        CalronoHelper.putSafe(source, "cin", fetchFromCin());
        CalronoHelper.putSafe(source, "phone", fetchFromPhone());
        CalronoHelper.putSafe(source, "address", fetchFromAddress());
        CalronoHelper.putSafe(source, "fromSource", this.source);
        return source;
    }

    TaxCalculator calculator;

    double lineTotalSum = 0;

    /**
     * recalculateTotals adds each line's tax here and, unlike subtotal and total, does not zero it
     * first.
     */
    double taxAmount = 0;
    /**
     * Sum of each line total plus its tax, set by recalculateTotals.
     */
    public double total = 0;

    /**
     * Forwards the rate to the calculator's setTaxAmount.
     */
    public void setTaxRate(double taxRate) {
        calculator.setTaxAmount(taxRate);
    }

    /**
     * Resets subtotal and total, resolves the product list from data (or from stageNode when that
     * gives null), and sums each product's line total, keyed by the totalField _id, together with
     * its tax. Lines of 1000 at 18% and 500 with tax text "5" give subtotal 1500 and total 1000 +
     * 180 + 500 + 25 = 1705.
     */
    public void recalculateTotals() {
        subtotal = 0;
        total = 0;
        lineTotalSum = 0;

        // Without a model or tax field, the sums stay zero.
        if(model == null || taxField == null) {
            return;
        }

        JSONObject invoice = model.optJSONObject("products");
        JSONArray productData = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(invoice.optJSONObject("field"), data).toString());



        // Fall back to the product stage's node when the data has no products
        if(productData == null) {
            productData = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(invoice.optJSONObject("field"), stageNode).toString());
        }

        double lineTotal = 0;

        if(productData != null) {
            JSONObject totalField = invoice.optJSONObject("totalField");

            String totalKey = totalField.optString("_id");

            for(int i = 0; i < productData.length(); i++) {
                JSONObject product = productData.optJSONObject(i);
                if(product != null) {
                    // Missing or non-numeric line totals count as 0.
                    lineTotal = product.optDouble(totalKey, 0);
                    subtotal += lineTotal;
                    // A tax value resolving to a JSONObject gets its rate from
                    // calculator.getComponentValue by its _id. Any other value is parsed as a
                    // percentage, with blank counting as 0.
                    Object taxObject = new WorkflowFieldResolver("field_copy").getFieldValue(taxField, product);
                    if (taxObject != null && taxObject instanceof JSONObject) {
                        String taxRateKey = ((JSONObject) taxObject).optString("_id");
                        double taxRate = calculator.getComponentValue(taxRateKey);

                        double amp = lineTotal*taxRate/100;
                        total += lineTotal + amp;
                        taxAmount += amp;
                    }
                    else {
                        String taxString = dataFetcher.getFieldValue(taxField, product).toString().trim();
                        if(taxString.equals("")){
                            taxString = "0";
                        }

                        double amp = lineTotal*Double.parseDouble(taxString) /100;
                        total += lineTotal + amp;
                        taxAmount += amp;
                    }
                }
            }
        }
    }

    /**
     * Asks the calculator to recompute its own figures.
     */
    public void reset() {
        calculator.calculate();
    }

    /**
     * True when the field resolves to non-blank text against data.
     */
    boolean hasValue(JSONObject field) {
        String value = dataFetcher.getFieldValue(field, data).toString();
        return (value != null && !value.trim().equals(""));
    }

    public int getAddressCount() {
        if(addresses != null) {
            return addresses.length();
        }
        return 0;
    }


    /**
     * Never returns null: an unresolvable or empty email list gives a new empty array. Requires a
     * non-null model.
     */
    public JSONArray getToEmails() {
        JSONArray emails = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(model.optJSONObject("toEmail"), data).toString().toString());
        JSONArray returnObject;
        if (emails != null && emails.length() > 0) {
            returnObject =  emails;
        } else {
            returnObject = new JSONArray();
        }

        return returnObject;
    }
    public JSONArray getBillingDetails() {
        return (billingDetails == null) ? new JSONArray() : billingDetails;
    }

    /**
     * Same empty-array rule as getToEmails, but it also returns an empty array when there is no
     * model.
     */
    public JSONArray getPhones() {
        JSONArray returnValue;
        if(model != null) {
            JSONArray phones = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(model.optJSONObject("customerPhone"), data).toString());
            if (phones != null && phones.length() > 0) {
                returnValue = phones;
            } else {
                returnValue = new JSONArray();
            }
        } else {
            returnValue = new JSONArray();
        }
        return returnValue;
    }

    public JSONArray getAddresses() {
        return (addresses == null) ? new JSONArray() : addresses;
    }

    public double getDiscountAmount() {
        return discountAmount;
    }

    /**
     * Returns "" when no email resolves, otherwise the first entry as text.
     */
    public String getFirstEmail() {
        JSONArray emails = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(model.optJSONObject("toEmail"), data).toString().toString());
        return (emails == null || emails.length() <= 0) ? "":emails.optString(0);
    }

    public int getEmailCount() {
        JSONArray emails = null;
        if(model != null) {
            emails = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(model.optJSONObject("toEmail"), data).toString().toString());
            if (emails != null && emails.length() > 0) {
                return emails.length();
            }
        }
        return 0;

    }

    public JSONObject getFirstBilling() {
        if(billingDetails != null) {
            return billingDetails.optJSONObject(0);
        } else {
            return null;
        }

    }

    public int getBillingCount() {
        if(billingDetails != null) {
            return billingDetails.length();
        } else {
            return 0;
        }
    }

    public JSONObject getTaxDetails() {
        return calculator.getSummary();
    }

    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    /**
     * Returns "" when there is no model or the phone list is empty or unresolvable.
     */
    public String getFirstPhone() {
        String phone = "";

        if(model != null) {
            JSONArray phones = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(model.optJSONObject("customerPhone"), data).toString());
            if (phones != null && phones.length() > 0) {
                phone = phones.optString(0);
            }
        }

        return phone;
    }

    public int getPhoneCount() {
        if(model != null) {
            JSONArray phones = CalronoHelper.parseJsonArray(dataFetcher.getFieldValue(model.optJSONObject("customerPhone"), data).toString());
            if (phones != null && phones.length() > 0) {
                return phones.length();
            }
        }

        return 0;
    }

    public void setPlaceholder(boolean b) {
    }


}
