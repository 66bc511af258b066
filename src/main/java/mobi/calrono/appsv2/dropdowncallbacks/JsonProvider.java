/*
 * Implemented by types that can give themselves as a JSONObject.
 */
package mobi.calrono.appsv2.dropdowncallbacks;

import org.json.JSONObject;

public interface JsonProvider {
    JSONObject toJsonObject();
}
