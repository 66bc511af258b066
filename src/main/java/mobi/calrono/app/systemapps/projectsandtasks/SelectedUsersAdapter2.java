/*
 * Shows the selected users as avatar chips, each with a close icon that removes that user from the
 * list and then tells an optional listener. setUsers keeps the caller's list object itself, so a
 * removal here also changes the list the caller holds. When the adapter is not removable, the
 * current user, matched by id against activity.getUserId(), can't be removed and a toast is shown
 * instead. Each row's position is stored as a tag on its close icon and read back when the icon is
 * clicked.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

public class SelectedUsersAdapter2 extends RecyclerView.Adapter<SelectedUsersAdapter2.SelectedUserViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 until setUsers is called.
     */
    private List<UsersDetail> users = new ArrayList<>();
    private OnSelectionChangedListener listener;
    private ProjectsAndTasksBaseActivity activity;
    /**
     * When false, only removal of the current user is blocked. Other users can still be removed.
     */
    private boolean removable;

    public SelectedUsersAdapter2(ProjectsAndTasksBaseActivity activity, boolean removable) {
        this.activity = activity;
        this.removable = removable;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(SelectedUserViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public SelectedUserViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.selected_users_list_item, viewGroup, false);

        return new SelectedUserViewHolder(itemView);
    }

    void setListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    /**
     * No notify call is made here, so the caller has to refresh the adapter after setting the
     * list.
     */
    void setUsers(List<UsersDetail> users) {
        this.users = users;
    }

    class SelectedUserViewHolder extends RecyclerView.ViewHolder {
        ViewGroup picSection;
        ImageView checkIcon;
        TextView nameView;

        public SelectedUserViewHolder(View view) {
            super(view);
            picSection = view.findViewById(R.id.profilePicSection);
            checkIcon = view.findViewById(R.id.check);
            nameView = view.findViewById(R.id.name);
            nameView.setMaxEms(10);
            // Appearance values are read from the activity once, when the holder is created, and
            // not on each bind.
            nameView.setTextColor(activity.appearance.primaryTextColor);
            nameView.setTypeface(activity.appearance.themeCache.getRegularFont());
        }

        private void onRemoveClicked(View v) {
            // The position comes from the tag that bind set, not from the holder's adapter
            // position.
            int position = (Integer) v.getTag();
            UsersDetail user = users.get(position);
            if (!removable) {
                if (user.getId().equals(activity.getUserId())) {
                    Toast.makeText(activity, "You can't remove yourself", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // This uses List.remove(int), which removes by index, so tag 2 drops the third user.
            // notifyDataSetChanged then rebinds the rows, which gives every close icon a tag that
            // matches the shorter list.
            users.remove(position);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onUserRemoved();
            }
        }

        void bind(int position) {
            UsersDetail user = users.get(position);
            // Only the first space-separated word of the name is shown, so "Ana Lee" shows "Ana".
            // The constructor caps the view's width at 10 ems.
            String[] names = user.getName().split(" ");
            nameView.setText(names[0]);

            // The check icon view is used as the remove control and is given a close drawable.
            checkIcon.setImageResource(R.drawable.close_filter_user);
            TaskDisplayUtils.bindAvatar(picSection, user.getPicColor(), user.getPhotoUrl(), user.getName());

            checkIcon.setTag(position);
            checkIcon.setOnClickListener(v -> onRemoveClicked(v));
        }
    }

    /**
     * Called after a user has been removed from the list. It is not called when removing the
     * current user is blocked.
     */
    interface OnSelectionChangedListener {
        void onUserRemoved();
    }
}
