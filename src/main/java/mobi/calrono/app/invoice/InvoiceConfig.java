/*
 * Holds an invoice JSON object and, when it carries an "invoiceConf" object, reads that object's
 * "customerAddress" entry during construction.
 */
package mobi.calrono.app.invoice;

import org.json.JSONObject;

public class InvoiceConfig {
    JSONObject invoiceJson;
    InvoiceConfig(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
        if (invoiceJson != null && this.invoiceJson.optJSONObject("invoiceConf") != null) {
            readCustomerAddress();
        }
    }


    private void readCustomerAddress() {
        JSONObject customerAddress = this.invoiceJson.optJSONObject("invoiceConf").optJSONObject("customerAddress");
    }

}
