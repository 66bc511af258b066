/*
 * Shows up to twelve users in a grid, each with a name, an avatar and a radio-style check, and
 * lets taps add users to the selection or remove them. The selection lives in two parallel lists,
 * one of user objects and one of their ids. setSelectedUsers takes these from the caller, and the
 * holders edit them in place. Tapping the signed-in user only shows a toast. Other taps toggle
 * membership and may tell a non-null SelectionListener that none, or every shown user, is now
 * selected.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

public class SelectedUsersAdapter extends RecyclerView.Adapter<SelectedUsersAdapter.SelectedUserViewHolder> {

    interface SelectionListener {
        public void onAllSelected();

        public void onAllDeselected();
    }

    List<UsersDetail> users = new ArrayList<>();
    private List<UsersDetail> selectedUsers = new ArrayList<>();
    /**
     * Kept in step with selectedUsers: addUser and removeUser change both, and membership checks
     * go through these ids.
     */
    private List<String> selectedIds = new ArrayList<>();
    private CreateProjectActivity activity;
    private SelectionListener listener;

    SelectedUsersAdapter(CreateProjectActivity context) {
        this.activity = context;
    }

    @Override
    public SelectedUserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.selected_users_list_item, parent, false);
        return new SelectedUserViewHolder(view);
    }

    void setUsers(List<UsersDetail> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    /**
     * Both lists are stored as given, so selection edits show up in the caller's lists. No notify
     * is sent, so checkmarks update only on the next bind.
     */
    public void setSelectedUsers(List<UsersDetail> selectedUsers, List<String> selectedIds) {
        this.selectedUsers = selectedUsers;
        this.selectedIds = selectedIds;
    }

    // Shows at most 12 users.
    @Override
    public int getItemCount() {
        if (users.size() > 12)
            return 12;
        return users.size();
    }

    @Override
    public void onBindViewHolder(SelectedUserViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it follows the position rather than the user.
        return position;
    }


    class SelectedUserViewHolder extends RecyclerView.ViewHolder {
        ImageView checkIcon;
        TextView nameText;
        ViewGroup picSection;

        SelectedUserViewHolder(View itemView) {
            super(itemView);
            // bindViews must run first, since the two styling calls use the nameText it finds.
            bindViews(itemView);
            applyNameTypeface();
            applyNameColor();
        }

        private void toggleSelection(UsersDetail user, View v) {
            // The id from activity.getUserId() marks the current user, who stays selected whatever
            // is tapped.
            if (user.getId().equals(activity.getUserId())) {
                Toast.makeText(activity.getApplicationContext(), "You can't remove yourself", Toast.LENGTH_SHORT).show();
            } else {
                if (selectedIds.contains(user.getId())) {
                    removeUser(user.getId());
                    checkIcon.setImageResource(R.drawable.radio_unchecked_vector);
                    // Fires only when the removal leaves the selection empty, for example when the
                    // only selected user is tapped.
                    if (listener != null && selectedUsers.size() == 0) {
                        listener.onAllDeselected();
                    }
                } else {
                    addUser(user);
                    checkIcon.setImageResource(R.drawable.radio_checked_vector);
                    // This checks only the rows shown, which can be fewer than the full users
                    // list.
                    if (listener != null && allVisibleSelected()) {
                        listener.onAllSelected();
                    }
                }
            }
        }

        private void removeUser(String userId) {
            for (int i = 0; i < selectedUsers.size(); i++) {
                if (selectedUsers.get(i).getId().equals(userId)) {
                    // Removes just the first user with this id.
                    selectedUsers.remove(i);
                    break;
                }
            }
            // The String argument makes this List.remove(Object), so it drops the id rather than
            // an index.
            selectedIds.remove(userId);
        }

        private boolean allVisibleSelected() {
            // With 15 users, selecting the first 12 is enough to return true.
            for (int i = 0; i < getItemCount(); i++) {
                if (!selectedIds.contains(users.get(i).getId())) return false;
            }
            return true;
        }

        private void applyNameColor() {
            nameText.setTextColor(activity.appearance.primaryTextColor);
        }

        private void applyNameTypeface() {
            nameText.setTypeface(activity.appearance.themeCache.getRegularFont());
        }

        private void addUser(UsersDetail user) {
            selectedUsers.add(user);
            selectedIds.add(user.getId());
        }

        public void bindViews(View view) {
            picSection = (ViewGroup) view.findViewById(R.id.profilePicSection);
            checkIcon = (ImageView) view.findViewById(R.id.check);
            nameText = (TextView) view.findViewById(R.id.name);
            // Four items fit across the screen width.
            ViewGroup.MarginLayoutParams lp = (GridLayoutManager.LayoutParams) itemView.getLayoutParams();
            // On a 1080-pixel-wide screen, each item gets 270 pixels.
            lp.width = activity.getResources().getDisplayMetrics().widthPixels / 4;
            itemView.setLayoutParams(lp);
        }

        void bind(int position) {
            final UsersDetail user = users.get(position);
            if (selectedIds.contains(user.getId()))
                checkIcon.setImageResource(R.drawable.radio_checked_vector);
            else
                checkIcon.setImageResource(R.drawable.radio_unchecked_vector);
            // The click listener is replaced on every bind because holders are recycled, and it
            // captures this position's user.
            itemView.setOnClickListener(view -> SelectedUserViewHolder.this.toggleSelection(user, view));
            nameText.setText(user.getName());
            TaskDisplayUtils.bindAvatar(picSection, user.getPicColor(), user.getPhotoUrl(), user.getName());
        }
    }
}
