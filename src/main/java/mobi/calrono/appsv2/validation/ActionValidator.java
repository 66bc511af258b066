/*
 * Decides whether an action may run on a form by comparing the form's "type" with the action's
 * "type", then checking the data that action needs. check runs checkAction first and checkByAction
 * only if it passes. Each check method shows a long toast and returns false at its first failure,
 * so one call shows at most one message. A form whose type is empty is treated like a cart.
 */
package mobi.calrono.appsv2.validation;

import android.content.Context;
import android.widget.Toast;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class ActionValidator {
    Context context;

    public ActionValidator(Context ctx) {
        this.context = ctx;
    }

    /**
     * This rule looks only at how the two types pair. "add" and "consume" forms reject every
     * action, "po" allows only executePo, "orderForm" allows only executeOrderForm, and blank or
     * "cart" forms may run anything except those two. Any other form type passes. For example, a
     * "po" form with "generateQuote" fails the second rule.
     */
    private boolean checkAction(JSONObject formData, JSONObject action) {
        String formTypeString = formData.optString("type");
        String actionString = action.optString("type");
        if (formTypeString.equals("add") || formTypeString.equals("consume")) {
            Toast.makeText(context, context.getString(R.string.invalid_action), Toast.LENGTH_LONG).show();
            return false;
        }
        if (formTypeString.equals("po") && !(actionString.equals("executePo"))) {
            Toast.makeText(context, context.getString(R.string.invalid_action), Toast.LENGTH_LONG).show();
            return false;
        }
        if (formTypeString.equals("orderForm") && !actionString.equals("executeOrderForm")) {
            Toast.makeText(context, context.getString(R.string.invalid_action), Toast.LENGTH_LONG).show();
            return false;
        }
        if ((formTypeString.equals("") || formTypeString.equals("cart")) && (actionString.equals("executePo") || actionString.equals("executeOrderForm"))) {
            Toast.makeText(context, context.getString(R.string.invalid_action), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Action types not listed here, including a missing one, pass. For example, a "cart" form with
     * generatePo passes checkAction but fails here with the select_customer toast if it has no
     * "customer".
     */
    private boolean checkByAction(JSONObject formData, JSONObject action) {
        String actionString = action.optString("type");
        switch (actionString) {
            case "executePo":
                return checkPoType(formData) && checkTransactions(formData);
            case "executeOrderForm":
                return checkOrderFormType(formData) && checkTransactions(formData);
            case "generateQuote":
            case "generatePo":
            case "generateOrderForm":
            case "addToInventory":
            case "consumeFromInventory":
                return checkCustomer(formData) && checkCartType(formData);
        }
        return true;
    }

    private boolean checkCartType(JSONObject formData) {
        if (!(formData.optString("type").equals("")) && !(formData.optString("type").equals("cart"))) {
            Toast.makeText(context, context.getString(R.string.invalid_cart), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean checkOrderFormType(JSONObject formData) {
        if (!formData.optString("type").equals("orderForm")) {
            Toast.makeText(context, context.getString(R.string.invalid_cart), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean checkPoType(JSONObject formData) {
        if (!formData.optString("type").equals("po")) {
            Toast.makeText(context, context.getString(R.string.invalid_cart), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Passes as soon as one transaction has mode "new". A missing or empty array, or one with no
     * new entry, shows the empty_transaction toast instead.
     */
    private boolean checkTransactions(JSONObject formData) {
        if (formData.optJSONArray("transactions") != null) {
            for (int i = 0; i < formData.optJSONArray("transactions").length(); i++) {
                if (formData.optJSONArray("transactions").optJSONObject(i).optString("mode").equals("new")) {
                    return true;
                }
            }
        }
        Toast.makeText(context, context.getString(R.string.empty_transaction), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Only the key's presence is tested; its content is never inspected.
     */
    private boolean checkCustomer(JSONObject formData) {
        if (formData.opt("customer") == null) {
            Toast.makeText(context, context.getString(R.string.select_customer), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public boolean check(JSONObject templateData, JSONObject formData, JSONObject action) {
        return checkAction(formData, action) && checkByAction(formData, action);
    }
}
