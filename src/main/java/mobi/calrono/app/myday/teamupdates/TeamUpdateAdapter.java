/*
 * Shows a paged list of users, each row with a name, from and to session halves, a one-decimal
 * duration, two reformatted dates and an avatar. The paging base class supplies items through
 * getItem and compares them with diffCallback. onCreateViewHolder inflates one row layout per
 * holder. The inner ViewHolder fills the text views and then hands the avatar to the adapter's
 * bindOwnerAvatar. Each holder keeps its own pair of date formats, which every bind reuses.
 */
package mobi.calrono.app.myday.teamupdates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedListAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.ImageLoader;

public class TeamUpdateAdapter extends PagedListAdapter<TeamUpdateUserModel, TeamUpdateAdapter.ViewHolder> {

    /**
     * Static, so every adapter instance shares this one callback; the constructor hands it to the
     * paging base class, which uses it to compare old and new items when the list changes.
     */
    private static DiffUtil.ItemCallback<TeamUpdateUserModel> diffCallback = new DiffUtil.ItemCallback<TeamUpdateUserModel>() {

        @Override
        public boolean areItemsTheSame(TeamUpdateUserModel oldItem, TeamUpdateUserModel newItem) {
            return false;
        }

        @Override
        public boolean areContentsTheSame(TeamUpdateUserModel oldItem, TeamUpdateUserModel newItem) {
            return false;
        }
    };

    public TeamUpdateAdapter() {
        super(diffCallback);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindItem(getItem(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_on_leave_row_item, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Not static, so each holder can call the enclosing adapter's bindOwnerAvatar from bindItem.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView fromSessionView;
        TextView toSessionView;
        TextView dateCountView;
        TextView dateFromView;
        TextView dateToView;
        ImageView profilePic;
        TextView defTextView;

        /**
         * Parses the model's day-month-year-with-time strings; dateFormat rewrites them as day,
         * short month name and year. Locale.US keeps the month names and digits the same on every
         * device locale.
         */
        SimpleDateFormat dateTimeFormat =
                new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.US);

        public ViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.txtName);
            fromSessionView = itemView.findViewById(R.id.txt_fromSession);
            toSessionView = itemView.findViewById(R.id.txt_toSession);
            dateCountView = itemView.findViewById(R.id.txtDateCount);
            dateFromView = itemView.findViewById(R.id.txtDateFrom);
            dateToView = itemView.findViewById(R.id.txtDateTo);
            profilePic = itemView.findViewById(R.id.profilePic);
            defTextView = itemView.findViewById(R.id.defText);
        }

        public void bindItem(TeamUpdateUserModel item) {
            nameView.setText(item.user.getName());
            fromSessionView.setText(item.applied_from.getHalf());
            toSessionView.setText(item.applied_to.getHalf());
            dateCountView.setText(AppUtils.formatOneDecimal(item.duration));
            // Both dates share one try block. If the from date fails to parse, the to date is
            // skipped too, and both views stay empty.
            dateFromView.setText("");
            dateToView.setText("");
            // Both views are cleared before parsing so that a recycled row whose parse fails
            // doesn't keep the previous item's dates.
            try {
                dateFromView.setText(dateFormat.format(dateTimeFormat.parse(item.applied_from.getDate())));
                dateToView.setText(dateFormat.format(dateTimeFormat.parse(item.applied_to.getDate())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Passes the row's own ImageView and initials view, so the avatar logic is shared with
            // any other caller of bindOwnerAvatar.
            bindOwnerAvatar(item.user, profilePic, defTextView);
        }
    }

    /**
     * Draws a user's avatar: a placeholder circle with initials, replaced by the loaded thumbnail
     * when one exists. A null defTextView is allowed and skips the initials; any exception is
     * caught and printed, leaving whatever was already set.
     */
    public void bindOwnerAvatar(Owner owner, ImageView mAvatarView, TextView defTextView) {
        try {
            // The placeholder and initials are set first, so they stay in place when there is no
            // thumbnail or when a later step throws.
            mAvatarView.setImageResource(R.drawable.circle_vector);

            if (defTextView!=null) defTextView.setText(FeedViewUtils.getInitials(owner.getName()));
            // A null thumbnail makes equals throw; the catch below then leaves the placeholder and
            // initials showing. A non-empty thumbnail clears the color filter and the initials
            // before loading, so neither shows over the photo.
            if (!owner.getProfile_pic_thumbnail().equals("")) {
                mAvatarView.setColorFilter(0);
                if (defTextView!=null) defTextView.setText("");
                ImageLoader.loadThumbnail(owner.getProfile_pic_thumbnail(), mAvatarView);
            } else {
                // Empty thumbnail: the placeholder is set again and the initials written above
                // stay visible.
                mAvatarView.setImageResource(R.drawable.circle_vector);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
