/*
 * Callback that receives a JSON response together with its request code.
 */
package mobi.calrono.app.leavemanagement;

import org.json.JSONObject;

public interface ResponseCallback {

    void onResponse(int requestCode, JSONObject response);

}
