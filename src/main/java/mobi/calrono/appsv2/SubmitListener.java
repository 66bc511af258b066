package mobi.calrono.appsv2;

import org.json.JSONObject;

/**
 * Told which rule the server matched for a button whose conditions only the server checks, so
 * that the rule's actions run as if the rule had matched on the device.
 */
public interface SubmitListener {
    void setAction(JSONObject rule);

    void runActions(JSONObject rule, String buttonId);
}
