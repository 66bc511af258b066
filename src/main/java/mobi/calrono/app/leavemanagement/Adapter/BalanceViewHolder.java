/*
 * Holds the four text views of one list_balance row, looked up once when the row is inflated so
 * BalanceAdapter can fill them on every bind.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

class BalanceViewHolder extends RecyclerView.ViewHolder {
    CalronoTextView nameView, idView;
    SemiBoldAutoHideTextView dateView, balanceView;

    public BalanceViewHolder(View itemView) {
        super(itemView);

        idView = (CalronoTextView) itemView.findViewById(R.id.txtId);
        // BalanceAdapter fills dateView with the balance type, not with a date.
        dateView = (SemiBoldAutoHideTextView) itemView.findViewById(R.id.txt_leave_date);
        nameView = (CalronoTextView) itemView.findViewById(R.id.txt_leave_name);
        balanceView = (SemiBoldAutoHideTextView) itemView.findViewById(R.id.txtBalance);
    }
}
