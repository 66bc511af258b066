/*
 * Lists the users of a workflow trail in a RecyclerView. Each row shows the user's picture, name
 * and designation, the action label, and the stage actions that TrailAdapter binds into the
 * comment layout. The row's JSON is stored as the view tag and re-parsed on click. Tapping a row
 * whose action is not "pending" opens the report view with that trail entry, the current report as
 * working copy, and the linked page of the entry's stage.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowTrailUsersAdapter extends RecyclerView.Adapter<WorkflowTrailUsersAdapter.UserViewHolder> {

    LayoutInflater inflater;
    JSONArray users;
    /**
     * Compared case-insensitively with a row's actionLbl; rows with a pending action do not
     * respond to taps.
     */
    String pendingLabel = "pending";
    WorkflowActivity activity;

    public WorkflowTrailUsersAdapter(WorkflowActivity ac, JSONArray usrs) {
        activity = ac;
        users = usrs;
        inflater = LayoutInflater.from(ac);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null user array shows no rows.
        if(users == null) {
            return 0;
        }
        return users.length();
    }

    /**
     * Scans the stages in order and returns the linked_page of the first stage whose _id matches.
     * For stageId "s2" with stages [{_id:"s1"},{_id:"s2",linked_page:"p"}], the result is "p". If
     * no stage matches, it returns an empty string.
     */
    public String findLinkedPage(String stageId, JSONArray stages) {
        for(int i=0; i<stages.length(); i++) {
            JSONObject stage = stages.optJSONObject(i);
            if(stage.optString("_id").equals(stageId)) {
                return stage.optString("linked_page");
            }
        }
        return "";
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {

        TextView nameView, designationView, actionView;
        LinearLayout commentLayout;
        View pictureSection;
        View itemView;

        public UserViewHolder(View view) {
            super(view);
            itemView = view;
            nameView = (TextView) view.findViewById(R.id.name);
            designationView = (TextView) view.findViewById(R.id.desig);
            actionView = (TextView) view.findViewById(R.id.actionName);
            pictureSection = view.findViewById(R.id.profilePictureSection);
            commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
        }

        public void bind(int position) {
            JSONObject obj = users.optJSONObject(position);
            JSONObject user = obj.optJSONObject("user");
            itemView.setTag(obj);
            // The picture, name and designation are set only when the entry has a user object.
            if(user != null) {
                FeedViewUtils.bindProfilePicOnly(pictureSection, user);
                nameView.setText(user.optString("name"));
                designationView.setText(user.optString("designations"));
            }
            actionView.setText(obj.optString("actionLbl"));
            // The cast requires the WorkflowActivity passed to the constructor to be an
            // AppFormActivity.
            TrailAdapter.bindStageActions((AppFormActivity) activity, obj, commentLayout, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Reads the tag rather than the captured obj, so the
                                            // click always uses whatever entry the view currently
                                            // holds after recycling.
                                            JSONObject trail = CalronoHelper.parseJson(view.getTag().toString());
                                            if(trail != null && !pendingLabel.equalsIgnoreCase(trail.optString("actionLbl"))) {
                                                Bundle info = new Bundle();
                                                info.putString("node", trail.toString());
                                                // When the activity has no report, an empty JSON
                                                // object is sent as the working copy.
                                                JSONObject workingCopy = activity.getReport() != null ? activity.getReport() : new JSONObject();
                                                info.putString("workingCopy", workingCopy.toString());
                                                info.putString("fieldId", findLinkedPage(trail.optString("stageId"),
                                                        activity.getAppJson().optJSONArray("stages")));
                                                activity.openReportViewPage(info);
                                            }
                                        }
                                    }
            );

        }
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.wf_trail_dtl_users_list, null, false);
        return new UserViewHolder(view);
    }
}
