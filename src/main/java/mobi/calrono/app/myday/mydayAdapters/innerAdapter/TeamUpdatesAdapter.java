/*
 * Lists team updates from a JSONArray, showing each update's "name" as the title and its users as
 * a short summary. A tap opens the leave view when "type" is "leave" and a users list otherwise,
 * passing the update's "_id" twice in both cases.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamUpdatesAdapter extends RecyclerView.Adapter<TeamUpdatesAdapter.TeamUpdateViewHolder> {

    /**
     * Set directly by callers, as there is no setter; the adapter must be refreshed after
     * assigning it. null gives zero rows.
     */
    public JSONArray updates;
    @Override
    public void onBindViewHolder(@NonNull TeamUpdateViewHolder holder, int position) {
        holder.bind(updates.optJSONObject(position));
    }

    @NonNull
    @Override
    public TeamUpdateViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.team_update_layout, parent, false);
        return new TeamUpdateViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return updates == null ? 0 : updates.length();
    }

    class TeamUpdateViewHolder extends RecyclerView.ViewHolder {


        TextView titleText;
        TextView messageText;
        TextView dateText;

        TeamUpdateViewHolder(@NonNull View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.title);
            messageText = itemView.findViewById(R.id.message);
            dateText = itemView.findViewById(R.id.date);

        }

        public void bind(final JSONObject update) {
            titleText.setText(update.optString("name"));
            JSONArray users = update.optJSONArray("users");

            // Shows the first user's name plus a count of the others; for example, three users
            // give "<first name> +2". With no users the message text is cleared.
            if (users != null && users.length() > 0) {
                String name = users.optJSONObject(0).optString("name");
                if (users.length() > 1)  name += " +"+ (users.length() - 1);
                messageText.setText(name);
            } else {
                messageText.setText("");
            }
            // The listener is set on every bind and captures this update, so a tap uses the update
            // the row was last bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing "type" reads as an empty string and so takes the users-list
                    // branch.
                    if (update.optString("type").equals("leave")) {
                        ActivityLauncher.openMydayLeave(itemView.getContext(), update.optString("_id"), update.optString("_id"), update.optString("name"));
                    } else {
                        ActivityLauncher.openUsersList(itemView.getContext(), update.optString("_id"), update.optString("_id"), null);
                    }
                }
            });
        }
    }
}
