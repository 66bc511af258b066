/*
 * Row adapter for a profile screen's quick actions, a JSONArray of objects with "type" and "lbl"
 * fields. Each row shows an icon chosen by type, plus the label. A tap reaches the ActionListener,
 * together with the profile object and the action type, 300 ms later. The delayed task reads the
 * position again and drops the tap if the row is gone or the view has left its window.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickActionsAdapter extends RecyclerView.Adapter<QuickActionsAdapter.QuickActionViewHolder> {
    JSONArray actions;
    UserProfileActivity profileActivity;
    JSONObject profile;
    ActionListener actionHandler;

    QuickActionsAdapter(Activity context, JSONArray actions, JSONObject profile, ActionListener listener) {
        // The context must be a UserProfileActivity; any other Activity throws a
        // ClassCastException here.
        this.profileActivity = (UserProfileActivity)context;
        this.actions = actions;
        this.profile = profile;
        this.actionHandler = listener;
    }

    @Override
    public void onBindViewHolder(QuickActionViewHolder holder, int position) {
        JSONObject action = actions.optJSONObject(position);
        holder.icon.setImageDrawable(CalronoHelper.getActionIcon(profileActivity, action.optString("type")));
        holder.label.setText(action.optString("lbl"));
    }

    @Override
    public QuickActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuickActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.quick_actions_list_item, parent, false));
    }

    @Override
    public int getItemCount() {
        // Null actions show no rows.
        return actions!=null?actions.length():0;
    }

    class QuickActionViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView label;
        public QuickActionViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_action);
            label = itemView.findViewById(R.id.tv_action);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The action runs 300 ms after the tap, so by then the list may have changed
                    // or the screen may have closed, which the checks below handle.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int position = getAdapterPosition();
                            // A null window token means the view is no longer attached to a
                            // window.
                            if (position == RecyclerView.NO_POSITION || v.getWindowToken() == null) {
                                return;
                            }
                            JSONObject action = actions.optJSONObject(position);
                            // optJSONObject returns null for a missing or non-object entry.
                            if (action == null) {
                                return;
                            }
                            actionHandler.onActionSelected(profile, action.optString("type"));
                        }
                    }, 300);
                }
            });
        }
    }
}
