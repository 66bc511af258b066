/*
 * Lists reportees in a RecyclerView from a JSON array whose elements each hold a user object
 * (name, designations, profile picture) and may hold a tracking object. Rows are bound from the
 * user object. A single shared click listener reads the row position from the view tag and either
 * opens the last-location screen with the whole element or shows a toast. The view holder styles
 * its views with the manager activity's theme colors and fonts.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class ReporteeListAdapter extends RecyclerView.Adapter<ReporteeListAdapter.ReporteeViewHolder> {

    private JSONArray users;
    private  TripMeterManagerActivity activity;
    /**
     * One listener serves every row; it relies on onBindViewHolder having stored the position as
     * the row's tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onItemClick((Integer) v.getTag());
        }
    };

    ReporteeListAdapter(JSONArray users, TripMeterManagerActivity activity){
        this.users = users;
        this.activity = activity;
    }

    private JSONObject getUser(int position){
        return users.optJSONObject(position).optJSONObject("user");
    }

    private void openLocation(JSONObject data){
        Intent intent = new Intent(activity, UserLastLocation.class);
        // The whole element is passed as a JSON string, with both its user and tracking parts.
        intent.putExtra("data", data.toString());
        activity.startActivity(intent);
    }

    /**
     * Three outcomes: tracking with coordinates opens the location screen, tracking without
     * coordinates gives a long warning toast, and no tracking object gives a short no-data toast.
     */
    private void onItemClick(int position){
        JSONObject data = users.optJSONObject(position);
        if (data.optJSONObject("tracking") != null){
            if (data.optJSONObject("tracking").has("coordinates")){
                openLocation(data);
            }else{
                Toast.makeText(activity, R.string.reportee_location_disabled_warning, Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(activity, R.string.no_location_data, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        if (users != null){
            return users.length();
        }else{
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final ReporteeViewHolder holder, int position) {
        FeedViewUtils.bindProfilePicOnly(holder.profileSection, getUser(position));
        holder.nameText.setText(getUser(position).optString("name"));
        holder.designationText.setText(getUser(position).optString("designations"));

        // The tag is set again on every bind, so a recycled row reports its current position.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public ReporteeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.accounts_list_item,parent,false);

        return new ReporteeViewHolder(view);
    }

    /**
     * Only swaps the array; the list shows the new users after the caller notifies the adapter.
     */
    public void setUsers(JSONArray users) {
        this.users = users;
    }

    class ReporteeViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        View profileSection;
        TextView designationText;

        /**
         * bindViews has to run first, since the typeface and color steps use the fields it fills.
         */
        ReporteeViewHolder(View itemView) {
            super(itemView);
            bindViews();
            applyTypefaces();
            applyColors();
        }

        /**
         * The inner holder reads the outer adapter's activity for its theme colors.
         */
        private void applyColors(){
            nameText.setTextColor(activity.themeColors.primaryTextColor);
            designationText.setTextColor(activity.themeColors.secondaryTextColor);
        }

        private void applyTypefaces(){
            nameText.setTypeface(activity.themeColors.themeCache.getMediumFont());
            designationText.setTypeface(activity.themeColors.themeCache.getRegularFont());
        }

        private void bindViews(){
           nameText = itemView.findViewById(R.id.tvName);
           designationText = itemView.findViewById(R.id.tvSecondName);
           profileSection = itemView.findViewById(R.id.profileSection);
        }
    }
}
