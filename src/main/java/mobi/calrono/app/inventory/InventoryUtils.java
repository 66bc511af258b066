package mobi.calrono.app.inventory;

import org.json.JSONObject;

/**
 * Inventory rules that the workflow's inventory fields ask about.
 */
public class InventoryUtils {

    /**
     * An inventory field places orders when it is a purchase against an order form; a first
     * result on such a field becomes the field's whole value.
     */
    public static boolean isOrderField(JSONObject field) {
        return InventoryNavigator.isOrderFormPurchase(field);
    }
}
