/*
 * Backs a RecyclerView of users and records which ones are checked in a selection list handed in
 * from outside. Each row shows a name, a designation summary, an avatar and a checkbox.
 * setSelectedUsers stores the caller's own list, so checking or unchecking a row changes that list
 * directly, and the SelectionListener is only told that it changed. Rows are matched to the
 * selection by user id, not by object identity. Outside task mode, toggling the current user's row
 * never changes the selection.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

public class UserCheckListAdapter extends RecyclerView.Adapter<UserCheckListAdapter.UserViewHolder> {
    private List<UsersDetail> users = new ArrayList<>();
    /**
     * Replaced through setSelectedUsers; the owner keeps the same reference and reads selection
     * changes from it.
     */
    private List<UsersDetail> selectedUsers = new ArrayList<>();
    private ProjectsAndTasksBaseActivity activity;
    private SelectionListener listener;
    /**
     * In task mode the current user can be toggled like anyone else; otherwise their row is
     * locked.
     */
    private boolean isTask;

    public UserCheckListAdapter(ProjectsAndTasksBaseActivity activity, boolean isTask) {
        this.activity = activity;
        this.isTask = isTask;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_check_list_item, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        holder.bindItem(position);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Stores the list by reference without notifying; callers call notifyDataSetChanged
     * themselves.
     */
    void setUsers(List<UsersDetail> users) {
        this.users = users;
    }

    void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    void setSelectedUsers(ArrayList<UsersDetail> selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

    /**
     * Fired after the shared selection list has already been changed, so implementers can read its
     * new size.
     */
    interface SelectionListener {
        void onUserAdded();

        void onUserDeselected();
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ImageView infoIcon;
        LinearLayout profileSection;
        ImageView profilePic;
        TextView nameView;
        TextView secondNameView;
        TextView timeView;
        TextView designationView;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.check);
            infoIcon = itemView.findViewById(R.id.info);
            profileSection = itemView.findViewById(R.id.profileSec);
            profilePic = itemView.findViewById(R.id.profilePic);
            nameView = itemView.findViewById(R.id.tvName);
            secondNameView = itemView.findViewById(R.id.tvSecondName);
            timeView = itemView.findViewById(R.id.tvTime);
            designationView = itemView.findViewById(R.id.defText);

            applyTypefaces();
            applyNameColors();
        }

        private void applyNameColors() {
            nameView.setTextColor(activity.appearance.primaryTextColor);
            secondNameView.setTextColor(activity.appearance.secondaryTextColor);
        }

        private void applyTypefaces() {
            nameView.setTypeface(activity.appearance.themeCache.getRegularFont());
            secondNameView.setTypeface(activity.appearance.themeCache.getRegularFont());
            designationView.setTypeface(activity.appearance.themeCache.getRegularFont());
        }

        /**
         * Compares ids, so a user object recreated elsewhere, such as one passed through an
         * Intent, still counts as selected.
         */
        private boolean isSelected(UsersDetail user) {
            for (int i = 0; i < selectedUsers.size(); i++) {
                UsersDetail selectedUser = selectedUsers.get(i);
                if (user.getId().equals(selectedUser.getId())) return true;
            }
            return false;
        }

        private void toggleCheck(View v) {
            checkBox.setChecked(!checkBox.isChecked());
        }

        /**
         * For the current user outside task mode, it shows a warning, forces the box back on and
         * returns before touching the selection list or the listener, so that user's selection
         * state can't change from this row.
         */
        private void onCheckChanged(UsersDetail user, CompoundButton buttonView, boolean isChecked) {
            if (!isTask && user.getId().equals(activity.getUserId())) {
                Toast.makeText(activity, "You can't remove yourself", Toast.LENGTH_SHORT).show();
                checkBox.setChecked(true);
                return;
            }

            if (isChecked) {
                addSelected(user);
                if (listener != null) {
                    listener.onUserAdded();
                }
            } else {
                removeSelected(user.getId());
                if (listener != null) {
                    listener.onUserDeselected();
                }
            }
        }

        private void addSelected(UsersDetail user) {
            for (int i = 0; i < selectedUsers.size(); i++) {
                UsersDetail selectedUser = selectedUsers.get(i);
                if (user.getId().equals(selectedUser.getId())) break;
            }
            selectedUsers.add(user);
        }


        /**
         * Removes only the first entry with a matching id.
         */
        private void removeSelected(String userId) {
            for (int i = 0; i < selectedUsers.size(); i++) {
                UsersDetail selectedUser = selectedUsers.get(i);
                if (userId.equals(selectedUser.getId())) {
                    selectedUsers.remove(i);
                    break;
                }
            }
        }

        void bindItem(int position) {
            UsersDetail user = users.get(position);
            nameView.setText(user.getName());

            List<String> designations = user.getDesignations();
            if (designations != null && designations.size() > 0) {
                // With more than one designation, the plural string gets the first designation and
                // the count of the rest. For [Manager, Lead, Admin], both the quantity and the
                // second format argument are 2.
                if (designations.size() > 1) {
                    secondNameView.setText(itemView.getContext().getResources().getQuantityString(R.plurals.designations_text, designations.size() - 1, designations.get(0), designations.size() - 1));
                } else {
                    secondNameView.setText(designations.get(0));
                }
            } else {
                secondNameView.setText("");
            }

            TaskDisplayUtils.bindAvatar(profileSection, user.getPicColor(), user.getPhotoUrl(), user.getName());

            checkBox.setTag(position);
            // The listener is cleared before the checked state is set because a recycled holder
            // still carries the previous row's listener. Without this, the programmatic setChecked
            // would add or remove that other user.
            checkBox.setOnCheckedChangeListener(null);

            if (isSelected(user)) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            itemView.setTag(position);
            // Tapping anywhere on the row flips the checkbox, which then runs the same listener as
            // a direct tap.
            itemView.setOnClickListener(this::toggleCheck);
            // Attached last, so only taps from here on update the selection, not the bind itself.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(user, buttonView, isChecked));
        }
    }
}
