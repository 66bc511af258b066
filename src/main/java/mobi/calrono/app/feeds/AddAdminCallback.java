/*
 * Reacts to the server reply for an add-admin request from AdminMenuClickListener: only a 200
 * status whose JSON body has success true marks the member row as admin and refreshes the list.
 * Every other outcome shows the same long toast and leaves the row unchanged.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.helpers.AppHelper;

import org.json.JSONObject;

class AddAdminCallback implements PostCallback {

    final AdminMenuClickListener listener;
    final JSONObject row;
    AddAdminCallback(AdminMenuClickListener listener) {
        this.listener = listener;
        // Captured in the constructor, before the request is posted.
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
                Toast.makeText(listener.adapter.activity, "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(listener.adapter.activity, "Sorry ! The page could not be listed. Kindly refresh", Toast.LENGTH_LONG).show();
    }
}
