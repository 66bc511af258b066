/*
 * Callback receiving a selected button's JSON and a button identifier.
 */
package mobi.calrono.appsv2;

import org.json.JSONObject;

public interface   ActionListener {
    public void onActionSelected(JSONObject button, String buttonId);
}
