/*
 * Caches the name, date and optional-tag text views of one holiday_preview_item row so
 * HolidayPreviewAdapter can fill them on each bind without repeated lookups.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

class HolidayViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView dateView;
    TextView optionalTagView;

    public HolidayViewHolder(View itemView) {
        super(itemView);

        nameView = (TextView) itemView.findViewById(R.id.txt_leave_name);
        dateView = (TextView) itemView.findViewById(R.id.txt_leave_date);
        optionalTagView = (TextView) itemView.findViewById(R.id.optionalTag);
    }
}
