/*
 * Lists the users picked for one filter, each with name, profile picture and a remove icon. The
 * owning holder calls setUsers with the filter's _id and the activity's array, then notifies. A
 * remove tap drops that position through CalronoHelper.excludeIndices, stores the result back in
 * the activity under that _id and redraws the whole list.
 */
package mobi.calrono.appsv2.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    AppReportFilterActvity activity;
    JSONArray users;
    /**
     * Set only by setUsers; the constructor leaves it null.
     */
    String filterId;

    public UserFilterAdapter(JSONArray users, AppReportFilterActvity activity) {
        this.users = users;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        if (users == null)
            return 0;

        return users.length();
    }

    public void setUsers(String filterId, JSONArray users) {
        this.users = users;
        this.filterId = filterId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        UserViewHolder vh = (UserViewHolder) holder;
        vh.bind(i);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_user_list_item, parent, false);
        return new UserViewHolder(view);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        CircularImageView profilePicView;
        ImageView removeIcon;
        TextView nameView;
        View picSection;

        public UserViewHolder(View itemView) {
            super(itemView);

            profilePicView = (CircularImageView) itemView.findViewById(R.id.profilePic);
            removeIcon = itemView.findViewById(R.id.close);
            nameView = itemView.findViewById(R.id.name);
            picSection = itemView.findViewById(R.id.profilePicSection);
        }

        public void bind(int i) {
            JSONObject user = users.optJSONObject(i);
            // Only object entries are drawn and given a remove handler.
            if (user != null) {

                nameView.setText(user.optString("name"));
                // The position travels on the icon's tag, and since each removal rebinds every
                // row, tags match the new positions. Example: with users [X, Y], removing X reads
                // 0 and excludeIndices is called with [0]; if the result holds only Y, Y rebinds
                // at position 0 with tag 0.
                removeIcon.setTag(i);
                // Fills the picture area from the user object; only the name is set directly here.
                FeedViewUtils.bindProfilePicOnly(picSection, user);

                removeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        int index = (int) view.getTag();
                        ArrayList<Integer> indices = new ArrayList<Integer>();
                        indices.add(index);
                        users = CalronoHelper.excludeIndices(indices, users);
                        activity.setFilterArray(filterId,users);

                        notifyDataSetChanged();
                    }
                });

            }

        }
    }




}
