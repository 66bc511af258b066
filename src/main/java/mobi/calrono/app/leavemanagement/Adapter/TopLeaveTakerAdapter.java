/*
 * Shows up to three top leave takers, each from a TopLeaveTakerModel, with name, designation,
 * leave total and profile picture. Tapping a row opens that person's individual details in
 * LeaveFragmentPreviewActivity when the device is online, or shows a toast when it is not.
 * setActivity has to be called before any row is tapped, because openProfile checks the network
 * and launches through that activity. setModels replaces the list and redraws.
 */
package mobi.calrono.app.leavemanagement.Adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.leavemanagement.Activity.LeaveFragmentPreviewActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.model.TopLeaveTakerModel;
import mobi.calrono.app.leavemanagement.model.UserProfile;

import org.json.JSONObject;

public class TopLeaveTakerAdapter extends RecyclerView.Adapter<TopLeaveTakerAdapter.TopLeaveTakerViewHolder> {
    List<TopLeaveTakerModel> models = new ArrayList<>();
    /**
     * Set only through setActivity, and null until then.
     */
    private LeaveLandingActivity activity;
    private DecimalFormat decimalFormat = new DecimalFormat("0.#");

    Gson gson = new Gson();

    private void onItemClick(TopLeaveTakerModel model, View v) {
        openProfile(model.getUser());
    }

    /**
     * Network state is checked at tap time. With a connection, the profile goes as the
     * user_profile_data extra with screen individual_details, and request code 404 is used for the
     * result.
     */
    private void openProfile(UserProfile userProfile) {
        if (NetworkUtils.isConnected(activity.getApplicationContext())) {
            final Intent intent = new Intent(activity.getApplicationContext(), LeaveFragmentPreviewActivity.class);
            intent.putExtra("user_profile_data", userProfile);
            intent.putExtra("screen", "individual_details");
            activity.startActivityForResult(intent, 404);

        } else {
            Toast.makeText(activity, R.string.check_internet_conn, Toast.LENGTH_SHORT).show();
        }
    }


    // shows at most the top three leave takers
    @Override
    public int getItemCount() {
        // The list may hold more models, but positions 3 and above are never bound, so five models
        // show only the first three in list order.
        if (models.size() == 0) return 0;
        if (models.size() > 3) return 3;
        return models.size();
    }

    @Override
    public void onBindViewHolder(TopLeaveTakerViewHolder holder, int position) {
        // The model is captured as final, so the click opens the profile bound to this row.
        final TopLeaveTakerModel model = models.get(position);
        holder.bind(model, decimalFormat);
        holder.itemView.setOnClickListener(v -> onItemClick(model, v));
    }

    @Override
    public TopLeaveTakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = android.view.LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_take_row_item, parent, false);
        return new TopLeaveTakerViewHolder(view);
    }

    public void setActivity(LeaveLandingActivity activity) {
        this.activity = activity;
    }

    public void setModels(List<TopLeaveTakerModel> models) {
        this.models = models;
        notifyDataSetChanged();

    }

    /**
     * Declared as an inner rather than a static class, so bind can use the adapter's shared Gson
     * instance.
     */
    class TopLeaveTakerViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView designationView;
        TextView leaveTakenView;
        View profileSection;

        public TopLeaveTakerViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            designationView = (TextView) itemView.findViewById(R.id.txt_designation);
            leaveTakenView = (TextView) itemView.findViewById(R.id.txt_leave_taken);
            profileSection = itemView.findViewById(R.id.profileSection);
        }

        public void bind(TopLeaveTakerModel model, DecimalFormat format) {
            String name = model.getUser().getName();
            String desg = model.getUser().getDesignations();

            double leavesTaken = model.getTotalLeave();

            nameView.setText(name);
            designationView.setText(desg);
            // "0.#" shows 4.0 as "4" and 2.5 as "2.5".
            leaveTakenView.setText(format.format(leavesTaken));


        // FeedViewUtils takes a JSONObject, so the UserProfile is serialised with Gson and parsed
        // back into JSON before the picture is bound into profileSection.
        JSONObject profileJson = CalronoHelper.parseJson(gson.toJson(model.getUser()));
        FeedViewUtils.bindProfilePicOnly(profileSection,profileJson);

        }
    }
}
