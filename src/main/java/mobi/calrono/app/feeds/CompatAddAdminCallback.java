/*
 * Reacts to the server reply for an add-admin request from CompatAdminMenuClickListener. A 200
 * status with success true in the JSON body marks the captured member row as admin and refreshes
 * the list. Any other outcome shows the errorToast string resource.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONObject;

class CompatAddAdminCallback implements PostCallback {

    final CompatAdminMenuClickListener listener;
    final JSONObject row;
    CompatAddAdminCallback(CompatAdminMenuClickListener listener) {
        this.listener = listener;
        // Taken in the constructor, before the request is posted.
        this.row = listener.adapter.comments.optJSONObject(listener.position);
    }

    @Override
    public void onResult(String result, int status) {
        if (status == 200) {
            JSONObject jsonObject = AppHelper.toJsonObject(result);
            if (jsonObject.optBoolean("success")) {
                // row is the object at the index captured when the menu opened, taken when the request was made.
                AppHelper.putSafe(row, "admin", true);
                listener.adapter.notifyDataSetChanged();
            } else
                Toast.makeText(listener.adapter.activity, R.string.errorToast, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(listener.adapter.activity, R.string.errorToast, Toast.LENGTH_LONG).show();
    }
}
