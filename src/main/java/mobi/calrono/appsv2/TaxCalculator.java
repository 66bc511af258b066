/*
 * Works out invoice tax data from an InvoiceModel, a configuration JSON and a tax JSON. calculate
 * first clears taxAmount, then either builds a summary from the invoice's own amounts with an
 * inter-state "igst" flag (when isTaxEnabled) or applies a flat service tax or VAT rate from the
 * configuration. Tax components from the configuration are indexed by "_id" once, in the
 * constructor, for getComponentValue.
 */
package mobi.calrono.appsv2;

import java.util.HashMap;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaxCalculator {
  JSONObject configJson;
  JSONObject taxJson;
  InvoiceModel invoice;
  double taxRate;
  double taxAmount = 0.0d;
  String taxType;
  boolean taxEnabled = true;
  /**
   * Empty when configJson, taxJson or its "configuration" object is null; array entries that are
   * not objects are skipped.
   */
  HashMap<String, JSONObject> componentsById = new HashMap();
  JSONObject summary;

  public TaxCalculator(InvoiceModel invoiceModel, JSONObject configJson, JSONObject taxJson) {
    this.configJson = configJson;
    this.taxJson = taxJson;
    this.invoice = invoiceModel;
    indexTaxComponents();
  }

  private void indexTaxComponents() {
    if (!(this.configJson == null || this.taxJson == null
        || this.configJson.optJSONObject("configuration") == null)) {
      JSONArray taxComponentsArr = this.configJson.optJSONObject("configuration")
          .optJSONArray("taxComponents");
      if (taxComponentsArr != null) {
        for (int i = 0; i < taxComponentsArr.length(); i++) {
          if (taxComponentsArr.optJSONObject(i) != null) {
            this.componentsById.put(
                taxComponentsArr.optJSONObject(i).optString("_id"),
                taxComponentsArr.optJSONObject(i));
          }
        }
      }
    }
  }

  public void buildSummary() {
    String paymentGstn = "";
    // gstn is read from the payment details and from the source; a missing one stays "".
    if (!(this.invoice.getPaymentDetails() == null || this.invoice.getPaymentDetails().optString("gstn") == null)) {
      paymentGstn = this.invoice.getPaymentDetails().optString("gstn");
    }
    String sourceGstn = "";
    if (!(this.invoice.getSourceJson() == null || this.invoice.getSourceJson().optString("gstn") == null)) {
      sourceGstn = this.invoice.getSourceJson().optString("gstn");
    }
    this.summary = new JSONObject();
    CalronoHelper.putSafe(this.summary, "amount", this.invoice.taxAmount);
    CalronoHelper.putSafe(this.summary, "value", this.invoice.lineTotalSum);
    // GSTINs whose first two characters (state code) differ mean an inter-state sale
    if (!(paymentGstn == null || sourceGstn == null || paymentGstn.equals("") || sourceGstn.equals("")
        || paymentGstn.length() <= 2 || sourceGstn.length() <= 2)) {
      // Both GSTINs must be longer than two characters: "27AAA" with "29BBB" adds igst true, while
      // matching prefixes add no igst key at all.
      if (!paymentGstn.substring(0, 2).equals(sourceGstn.substring(0, 2))) {
        CalronoHelper.putSafe(this.summary, "igst", Boolean.TRUE);
      }
    }
  }

  /**
   * Acts only for a known tax type: the rate is read from configuration under the same key, and a
   * zero or missing rate leaves taxAmount as is. For rate 15, subtotal 1000 and discount 100 the
   * tax is 15 × 900 / 100 = 135, passed through the invoice's amount format and parsed back so it
   * keeps only the format's precision.
   */
  public void computeTaxFromConfig() {
    if (this.taxJson != null) {
      this.taxType = this.taxJson.optString("tax");
      if (this.taxType.equals(InvoiceActivity.serviceTaxKey)) {
        if (this.configJson.optJSONObject("configuration") != null) {
          this.taxRate = this.configJson.optJSONObject("configuration").optDouble(
              InvoiceActivity.serviceTaxKey, 0.0d);
          if (this.taxRate != 0.0d) {
            double taxableAmount = this.invoice.getSubtotal() - this.invoice.getDiscountAmount();
            this.taxAmount = Double.valueOf(this.invoice.getAmountFormat().format(
                (this.taxRate * taxableAmount) / 100.0d));
          }
        }
      } else if (this.taxType.equals(InvoiceActivity.vatKey)
          && this.configJson.optJSONObject("configuration") != null) {
        this.taxRate = this.configJson.optJSONObject("configuration").optDouble(
            InvoiceActivity.vatKey, 0.0d);
        if (this.taxRate != 0.0d) {
          double taxableAmount = this.invoice.getSubtotal() - this.invoice.getDiscountAmount();
          this.taxAmount = Double.valueOf(this.invoice.getAmountFormat().format(
              (this.taxRate * taxableAmount) / 100.0d));
        }
      }
    }
  }

  public void calculate() {
    // Cleared first so a zero rate or an unknown tax type leaves 0 rather than the previous
    // result.
    this.taxAmount = 0.0d;
    if (isTaxEnabled()) {
      buildSummary();
    } else {
      computeTaxFromConfig();
    }
  }

  public JSONObject getSummary() {
    return this.summary;
  }

  public double getTaxAmount() {
    return this.taxAmount;
  }

  /**
   * The rate prints as a double, so VAT at 5 reads "VAT 5.0%"; a null or other tax type gives
   * "Tax".
   */
  public String getTaxLabel() {
    if (this.taxType != null) {
      if (this.taxType.equals(InvoiceActivity.serviceTaxKey)) {
        return "Service Tax " + this.taxRate + "%";
      }
      if (this.taxType.equals(InvoiceActivity.vatKey)) {
        return "VAT " + this.taxRate + "%";
      }
    }
    return "Tax";
  }

  /**
   * Returns the "value" of the first entry in the component's "components" array; an unknown id,
   * missing array or non-object first entry gives 0.
   */
  public double getComponentValue(String componentId) {
    double val = 0.0d;
    JSONObject componentObj = this.componentsById.get(componentId);
    if (componentObj == null) {
      return 0.0d;
    }
    JSONArray components = componentObj.optJSONArray("components");
    if (!(components == null || components.optJSONObject(0) == null)) {
      val = components.optJSONObject(0).optDouble("value", 0.0d);
    }
    return val;
  }

  public boolean isTaxEnabled() {
    return this.taxEnabled;
  }

  /**
   * Overrides the amount until the next calculate clears it.
   */
  public void setTaxAmount(double amount) {
    this.taxAmount = amount;
  }
}
