/*
 * Fills a RecyclerView with leave balance rows, each showing the leave type with a capital first
 * letter and "balance / available". Callers fill the public leaveBalances list, and only its first
 * four entries are shown.
 */
package mobi.calrono.app.leavemanagement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;

public class LeaveBalanceAdapter extends RecyclerView.Adapter<LeaveBalanceAdapter.LeaveBalanceViewHolder> {

    public List<LeaveBalanceObj> leaveBalances = new ArrayList<LeaveBalanceObj>();

    @Override
    public void onBindViewHolder(LeaveBalanceAdapter.LeaveBalanceViewHolder viewHolder, final int i) {

        LeaveBalanceObj mLeave = leaveBalances.get(i);

        String title2 = String.valueOf(mLeave.getType().charAt(0)).toUpperCase() + mLeave.getType().subSequence(1, mLeave.getType().length());

        String title = mLeave.getType();
        // Uppercases only the first character, so "sick" becomes "Sick"; the type must be
        // non-empty or substring throws.
        String capitalisedTitle = title.substring(0, 1).toUpperCase()+title.substring(1);


        viewHolder.nameText.setText(capitalisedTitle);
        // A balance of 3 and an available count of 12 show as "3 / 12".
        viewHolder.balanceText.setText(mLeave.getBalance() + " / " + mLeave.getAvailable());

    }

    @Override
    public LeaveBalanceAdapter.LeaveBalanceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.leave_balance_rowitem, viewGroup, false);

        return new LeaveBalanceAdapter.LeaveBalanceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        // Caps the row count at four: six balances give four rows, three give three.
        return leaveBalances.size() <= 4 ? leaveBalances.size() : 4;
    }

    class LeaveBalanceViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView balanceText;

        public LeaveBalanceViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txt_leaveName);
            balanceText = (TextView) itemView.findViewById(R.id.txt_no_of_days);


        }
    }
}
