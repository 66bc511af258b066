/*
 * Reports a member removal. Only a 200 reply whose JSON has success true gives feedback: a short
 * toast joining the remove_from_group text, the group's name and the was_successful text. Any
 * other reply shows nothing.
 */
package mobi.calrono.app.feeds;

import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

class RemoveMemberCallback implements PostCallback {
    RemoveMemberCallback(MemberMenuListener listener) {
        menuListener = listener;
    }

    @Override
    public void onResult(String result, int statusCode) {
        if (statusCode == 200) {
            JSONObject jsonObject = CalronoHelper.parseJson(result);
            if (jsonObject.optBoolean("success")) {
                Toast.makeText(menuListener.activity.getApplicationContext(), menuListener.activity.getString(R.string.remove_from_group) + " " + menuListener.activity.groupItem.getName() + " " + menuListener.activity.getString(R.string.was_successful), Toast.LENGTH_SHORT).show();
            }
        }
    }

    final MemberMenuListener menuListener;

}
