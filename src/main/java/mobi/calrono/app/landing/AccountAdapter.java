/*
 * Displays a list of accounts, each row showing the account's "name" and a tick beside the one
 * whose "accountId" equals the current account id. Rows are read straight from the JSONArray given
 * to the constructor, so that array must not change unless the adapter is notified. A row tap
 * passes the holder's adapter position to the PositionListener, and the caller uses that position
 * to index back into the same array.
 */
package mobi.calrono.app.landing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

import mobi.calrono.app.R;
import mobi.calrono.app.myday.PositionListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private PositionListener listener;

    private JSONArray accounts;
    private String currentAccountId;

    public AccountAdapter(JSONArray accounts, PositionListener listener, String currentAccountId) {
        this.listener = listener;
        this.accounts = accounts;
        this.currentAccountId = currentAccountId;
    }

    @Override
    public AccountAdapter.AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.account_selector_row, parent, false);
        return new AccountViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, int position) {
        JSONObject account = accounts.optJSONObject(position);
        String accountName = account.optString("name");
        holder.accountName.setText(accountName);

        // Both branches set visibility because a recycled holder keeps whatever state its previous
        // row left on the tick.
        if (account.optString("accountId").equals(currentAccountId))
            holder.tickIndicator.setVisibility(View.VISIBLE);
        else
            holder.tickIndicator.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return accounts.length();
    }

    class AccountViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView tickIndicator;
        TextView accountName;
        /**
         * Holds the adapter's listener through a weak reference, so a row does not by itself keep
         * the listener alive.
         */
        private WeakReference<PositionListener> listenerRef;

        public AccountViewHolder(View itemView) {
            super(itemView);
            accountName = itemView.findViewById(R.id.account_name_textView);
            tickIndicator = itemView.findViewById(R.id.tick_indicator);

            FrameLayout profileSection = itemView.findViewById(R.id.profileSection);

            listenerRef = new WeakReference<>(listener);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the moment of the tap, which can
            // differ from the position it was bound at if items moved since.
            listenerRef.get().onPosition(getAdapterPosition());
        }
    }

}
