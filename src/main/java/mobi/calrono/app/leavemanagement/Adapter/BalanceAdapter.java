/*
 * Shows a JSONArray of leave balances in a RecyclerView, one list_balance row per array entry,
 * filled through BalanceViewHolder. onBindViewHolder reads each entry's _id, type, display_days
 * and balance fields by position, and setBalances swaps the whole array and redraws every row.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class BalanceAdapter extends RecyclerView.Adapter<BalanceViewHolder> {

     public JSONArray balances;

    public BalanceAdapter(JSONArray balances) {
        new DecimalFormat("0.#");
        this.balances = balances;
    }

    @Override
    public BalanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_balance, parent, false);
        return new BalanceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BalanceViewHolder holder, int position) {
        JSONObject balance = balances.optJSONObject(position);
        holder.idView.setText(balance.optString("_id"));

        // The type is shown with its first letter upper-cased, so "casual" becomes "Casual". An
        // empty or missing type makes charAt(0) throw, so each entry needs a non-empty type.
        String type = String.valueOf(balance.optString("type").charAt(0)).toUpperCase()
                + balance.optString("type").subSequence(1, balance.optString("type").length());

        holder.dateView.setText(type);
        holder.nameView.setText(balance.optString("display_days"));

        // A missing or non-numeric balance falls back to 0, which String.valueOf shows as "0.0".
        Double d = balance.optDouble("balance", 0);

        holder.balanceView.setText(String.valueOf(d));

    }

    @Override
    public int getItemCount() {
        return balances.length();
    }

    public void setBalances(JSONArray balances) {
        this.balances = balances;
        notifyDataSetChanged();
    }
}
