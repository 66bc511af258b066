/*
 * Caches the views of one selfleave_row_item row for LeaveAdapter, so lookups happen once per
 * inflated row. The adapter then clears and refills these views on each bind.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.app.views.SemiBoldTextView;

public class LeaveViewHolder extends RecyclerView.ViewHolder {
    CalronoTextView leaveTypeView;
    SemiBoldTextView fromDateView;
    ImageView statusIcon;

    CalronoTextView appliedTimeView;
    SemiBoldTextView durationView;
    CalronoTextView statusView,tagView;

    public LeaveViewHolder(View itemView) {
        super(itemView);
        leaveTypeView = (CalronoTextView) itemView.findViewById(R.id.txt_leave_type);
        fromDateView = (SemiBoldTextView) itemView.findViewById(R.id.txtDateFrom);

        // statusIcon is an ImageView despite its id, and LeaveAdapter tints it with a colour
        // filter that depends on the status.
        statusIcon = (ImageView) itemView.findViewById(R.id.txt_status);
        appliedTimeView = (CalronoTextView) itemView.findViewById(R.id.txt_leave_applied_time);
        durationView = (SemiBoldTextView) itemView.findViewById(R.id.leave_duration);
        statusView = (CalronoTextView) itemView.findViewById(R.id.txt_leave_status);

        // LeaveAdapter makes tagView visible only for comp-off leaves.
        tagView = (CalronoTextView) itemView.findViewById(R.id.compofTag);
    }
}
