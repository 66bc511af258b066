/*
 * Holds the views of one leave card. Views missing from the inflated layout stay null, so the
 * adapter null-checks dateView and sessionIcon.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.app.views.SemiBoldTextView;

class LeaveCardViewHolder extends RecyclerView.ViewHolder {

    SemiBoldTextView nameView;
    CalronoTextView dateView;
    ImageView sessionIcon;
    View emptySpace;
    View profileImage;
    public LeaveCardViewHolder(@NonNull View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.name);
        dateView = itemView.findViewById(R.id.txt_dateOfLeave);
        profileImage = itemView.findViewById(R.id.profile_img);
        emptySpace = itemView.findViewById(R.id.empty_space);
        sessionIcon = itemView.findViewById(R.id.img_session_period);
    }
}
