/*
 * Applies the shared required-value check to supply chain fields through one lazily created
 * instance.
 */
package mobi.calrono.appsv2.validation;

import android.content.Context;

import org.json.JSONObject;

public class SupplyChainValidator extends FieldValidator {
    public static SupplyChainValidator instance;

    SupplyChainValidator(Context c) {
        super(c);
    }

    /**
     * The first caller's context is kept for every later call.
     */
    public static SupplyChainValidator getInstance(Context ctx) {
        if (instance == null) instance = new SupplyChainValidator(ctx);
        return instance;
    }

    public void validateSupplyChain(FormValidator formValidator, JSONObject field, JSONObject formData, int index) {
        if (field.optBoolean("required")) {
            validateRequired(formValidator, field, formData, index);
        }
    }


}
