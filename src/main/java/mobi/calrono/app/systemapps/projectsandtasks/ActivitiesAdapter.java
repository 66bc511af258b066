/*
 * Shows a list of activity entries, each with a text line and a date line, in a RecyclerView. Rows
 * come from the list given to setActivities, and there are none until then. Each holder is styled
 * once at creation from the owning ProjectsActivitiesList's appearance, then filled per position
 * through bind.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesAdapter.ActivityBaseViewHolder> {


    private List<HuddlesActivityModel> activities;

    private ProjectsActivitiesList activitiesList;


    public ActivitiesAdapter(ProjectsActivitiesList activitiesList) {
        this.activitiesList = activitiesList;
    }

    @Override
    public ActivityBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is not consulted, so every row, whatever getItemViewType returns, gets this
        // layout and an ActivityViewHolder.
        View itemView;
        ActivityBaseViewHolder baseViewHolder;
       itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.huddles_activity_list_item, parent, false);
        baseViewHolder = new ActivityViewHolder(itemView);
        return baseViewHolder;
    }

    @Override
    public void onBindViewHolder(ActivityBaseViewHolder holder, int position) {
        holder.bind(activities.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached before setActivities
        // is called.
        return activities == null ? 0 : activities.size();
    }

    /**
     * Keeps the given list itself, not a copy, and sends no notify; rows change only when they are
     * next bound.
     */
    public void setActivities(List<HuddlesActivityModel> activities) {
        this.activities = activities;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.projects_activity_list_item;
    }

    class ActivityViewHolder extends ActivityBaseViewHolder {

        TextView activityText;
        TextView activityDate;

        ActivityViewHolder(View itemView) {
            super(itemView);
            activityText = (TextView) itemView.findViewById(R.id.activityTxt);
            activityDate = (TextView) itemView.findViewById(R.id.activityDate);
            // Colors and fonts are set once per holder, and recycled holders keep them across
            // binds.
            activityText.setTextColor(activitiesList.appearance.primaryTextColor);
            activityDate.setTextColor(activitiesList.appearance.secondaryTextColor);
            activityText.setTypeface(activitiesList.appearance.themeCache.getRegularFont());
            activityDate.setTypeface(activitiesList.appearance.themeCache.getRegularFont());
        }

        @Override
        void bind(HuddlesActivityModel model) {
            activityText.setText(model.getText());
            // Lets link spans in the text respond to taps inside the TextView.
            activityText.setMovementMethod(LinkMovementMethod.getInstance());
            activityDate.setText(model.getDate());
        }
    }

    class ActivityBaseViewHolder extends RecyclerView.ViewHolder {

        ActivityBaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * No-op base, which ActivityViewHolder overrides to fill its views.
         */
        void bind(HuddlesActivityModel model) {
        }
    }
}
