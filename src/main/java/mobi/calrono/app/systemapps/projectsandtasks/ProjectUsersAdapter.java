/*
 * Feeds a RecyclerView one row per UsersDetail, binding each row through UserViewHolder together
 * with the viewer's role. updateUsers swaps the list and the role at once and redraws every row.
 * Each new holder also builds a fresh removing-user progress dialog into one shared field, and
 * binding dismisses that dialog when it is showing.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.databinding.AssignedUsersItemBinding;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

public class ProjectUsersAdapter extends RecyclerView.Adapter<UserViewHolder> implements UserViewHolder.UserActionListener {
    private List<UsersDetail> usersDetails;
    /**
     * Stays -1 until updateUsers supplies the viewer's role; holders offer role options only for
     * role 0.
     */
    private int role = -1;
    private ProjectsAndTasksBaseActivity activity;
    private boolean managerView = false;
    private AlertDialog progressDialog;

    ProjectUsersAdapter(ProjectsAndTasksBaseActivity activity, boolean managerView) {
        this.usersDetails = new ArrayList<>();
        this.activity = activity;
        this.managerView = managerView;
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        holder.bind(usersDetails.get(position), role);
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AssignedUsersItemBinding binding = AssignedUsersItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);

        progressDialog = CalronoHelper.buildDialog(activity, R.string.removing_user, 0, 0, null, null, false);

        return new UserViewHolder(binding, activity, managerView, this);
    }

    @Override
    public int getItemCount() {
        return usersDetails.size();
    }

    public void updateUsers(List<UsersDetail> usersDetails, int role) {
        // Keeps the caller's list by reference, so later edits to that list show up on the next
        // rebind.
        this.usersDetails = usersDetails;
        this.role = role;
        notifyDataSetChanged();
    }

}
