/*
 * Fills a list view with one row per leave-balance entry from a JSON array, showing the leave type
 * with its first letter capitalised, the display-days text and the balance. The activity
 * constructor starts with an empty array that callers fill through the public data field. The
 * screen constructor takes the array it is given. getView inflates a row from whichever host was
 * set, or reuses a recycled one, then fills it from the object at that position.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.UserLeaveBalance;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaveBalanceAdapter extends BaseAdapter {
    UserLeaveBalance leaveBalanceScreen;
    BaseActivity context;
    LayoutInflater inflater;
    public JSONArray data;
    FontProvider fontLoader;
    /**
     * Used only for the balance column, so a whole-number balance shows with no fraction.
     */
    DecimalFormat format = new DecimalFormat("0.#");

    public LeaveBalanceAdapter(BaseActivity context2, String parseType) {
        context = context2;
        data = new JSONArray();
        context2.getApplicationContext();
        fontLoader = FontProvider.getInstance(context2.getApplicationContext());
    }

    @Override
    public JSONObject getItem(int position) {
        JSONArray jSONArray = data;
        if (jSONArray != null) {
            return jSONArray.optJSONObject(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        JSONArray jSONArray = data;
        // A null array counts as no rows, so the list draws empty instead of failing.
        if (jSONArray == null) {
            return 0;
        }
        return jSONArray.length();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        if (rootView == null) {
            // The activity constructor sets context, while the screen constructor leaves it null
            // and sets leaveBalanceScreen instead, so this picks whichever host was given.
            if (context == null) {
                inflater = leaveBalanceScreen.getLayoutInflater();
            } else {
                inflater = context.getLayoutInflater();
            }
            rootView = inflater.inflate(R.layout.list_balance, null);
        }
        TextView id = rootView.findViewById(R.id.txtId);
        TextView txt_leave_date = rootView.findViewById(R.id.txt_leave_date);
        TextView txt_leave_name = rootView.findViewById(R.id.txt_leave_name);
        TextView txtBalance = rootView.findViewById(R.id.txtBalance);
        txt_leave_date.setTypeface(fontLoader.getMediumFont());
        txt_leave_name.setTypeface(fontLoader.getRegularFont());
        txtBalance.setTypeface(fontLoader.getMediumFont());
        try {
            JSONObject userBalance = data.optJSONObject(position);
            id.setText(userBalance.optString("_id"));
            // Upper-cases the first character and keeps the rest, so "sick" becomes "Sick". An
            // empty type makes charAt(0) throw, which the catch below logs.
            txt_leave_date.setText(String.valueOf(userBalance.optString("type").charAt(0)).toUpperCase() + userBalance.optString("type").subSequence(1, userBalance.optString("type").length()));
            txt_leave_name.setText(userBalance.optString("display_days"));
            // A missing or unparsable balance falls back to 0.0, which shows as "0".
            Double balance = userBalance.optDouble("balance", 0.0);
            txtBalance.setText(format.format(balance));
            rootView.setTag(position);
        } catch (Exception e) {
            Log.e("calrono", e.toString());
        }
        return rootView;
    }

    public LeaveBalanceAdapter(UserLeaveBalance context2, String parseType, JSONArray items) {
        leaveBalanceScreen = context2;
        data = items;
        context2.getApplicationContext();
        fontLoader = FontProvider.getInstance(context2.getApplicationContext());
    }
}
