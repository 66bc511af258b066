/*
 * Tax component lookup that the TaxComponents constructor loads from a JSON configuration.
 */
package mobi.calrono.app.tax;

import org.json.JSONObject;

public class DefaultTaxConfig extends TaxComponents {


    public DefaultTaxConfig(JSONObject configuration) {
        super(configuration);
        parseConfig(configuration);
    }

    private String parseConfig(JSONObject configuration) {


        return "";
    }
}
