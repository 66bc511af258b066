/*
 * Lists people with their leave totals in a RecyclerView. Each item is a JSON object with a
 * required "user" object and an optional "total_leave" number. A row shows the user's name,
 * designation, formatted total and profile picture. Tapping a row converts the user JSON into a
 * UserProfile with Gson and opens the individual details screen, but only when the network is
 * available.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.DecimalFormat;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.model.UserProfile;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.app.views.SemiBoldTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeavePreviewAdapter extends RecyclerView.Adapter<LeavePreviewAdapter.PreviewViewHolder> {
    JSONArray items;
    LeaveLandingActivity activity;
    private Gson gson;

    /**
     * "0.#" keeps at most one decimal and drops a zero fraction, with half-even rounding: 2.5
     * shows "2.5", 3.0 shows "3", 0.25 shows "0.2".
     */
    private DecimalFormat format = new DecimalFormat("0.#");

    public LeavePreviewAdapter(JSONArray items, LeaveLandingActivity activity) {
        this.items = items;
        this.activity = activity;
        gson = new Gson();
    }

    @NonNull
    @Override
    public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_take_preview_row_item, parent, false);
        return new PreviewViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The array must be non-null. The constructor stores it as given and applies no fallback.
        return items.length();
    }

    @Override
    public void onBindViewHolder(@NonNull PreviewViewHolder viewHolder, int position) {
        JSONObject data = items.optJSONObject(position);

        viewHolder.bind(data, position);

        // The listener captures this row's JSON object, so the tap acts on the data bound here.
        viewHolder.itemView.setOnClickListener(v -> {
            onItemClicked(data, v);
        });

    }

    private void onItemClicked(JSONObject data, View v) {
        openIndividualDetails(data);
    }

    private void openIndividualDetails(JSONObject data) {
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            JSONObject user = data.optJSONObject("user");
            // The item must hold a "user" object; otherwise optJSONObject returns null and
            // toString throws.
            UserProfile userProfile = gson.fromJson(user.toString(), UserProfile.class);
            Intent intent = new Intent(activity.getApplicationContext(), LeaveFragmentPreviewActivity.class);
            // Passed along with a "screen" value of "individual_details", which the target
            // activity receives with the profile.
            intent.putExtra("user_profile_data", userProfile);
            intent.putExtra("screen", "individual_details");
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
        }
    }

    class PreviewViewHolder extends RecyclerView.ViewHolder {
        private View profileSection;
        private AutoHideTextView designationView;
        private SemiBoldTextView nameView;
        private SemiBoldTextView leaveTakenView;

        public PreviewViewHolder(@NonNull View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.txt_name);
            designationView = itemView.findViewById(R.id.txt_designation);
            leaveTakenView = itemView.findViewById(R.id.txt_leave_taken);
            profileSection = itemView.findViewById(R.id.profileSection);
        }

        public void bind(JSONObject data, int position) {
            String designation = "";
            double total_leave = 0;
            // Every item needs a "user" object here, just as the click path does.
            String name = data.optJSONObject("user").optString("name");
            if (data.optJSONObject("user").has("designations"))
                designation = data.optJSONObject("user").optString("designations");
            // Without "total_leave", the row shows "0". Without "designations", the designation is
            // blank.
            if (data.has("total_leave")) {
                total_leave = data.optDouble("total_leave");
            }
            nameView.setText(name);
            designationView.setText(designation);
            leaveTakenView.setText(format.format(total_leave));
            FeedViewUtils.bindProfilePicOnly(profileSection, data.optJSONObject("user"));
        }
    }
}
