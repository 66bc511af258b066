/*
 * Handles the reply to a member removal posted from the AppCompat member popup, and shows a toast
 * naming the group once the server reports success.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Toast only after confirmed success. The row was already removed locally, and a failure shows
 * nothing.
 */
class ExitMemberCallback implements PostCallback {
    ExitMemberCallback(MemberMenuListenerCompat listener) {
        menuListener = listener;
    }

    @Override
    public void onResult(String response, int statusCode) {
        // A non-200 status skips the toast, and so does a body whose success flag is false or
        // missing, since optBoolean gives false.
        if (statusCode == 200) {
            JSONObject jsonObject = CalronoHelper.parseJson(response);
            if (jsonObject.optBoolean("success")) {
                Toast.makeText(menuListener.activity.getApplicationContext(), menuListener.activity.getString(R.string.exit_from_group) + " " + menuListener.activity.groupItem.getName() + menuListener.activity.getString(R.string.was_successful), Toast.LENGTH_SHORT).show();
            }
        }
    }

    final MemberMenuListenerCompat menuListener;

}
