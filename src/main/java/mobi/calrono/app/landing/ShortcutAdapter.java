/*
 * Lists quick-create shortcuts, each a JSON item whose "name" is shown as its label and whose
 * "type" decides what a tap opens. setItems supplies the array and must be called before anything
 * can show, since the item count is zero while it is null; the adapter does not notify itself when
 * the array changes. bind draws the grid lines by index and attaches a click handler that runs
 * openShortcut for that item. openShortcut launches an activity or shows a fragment through the
 * host activity, then dismisses the bottom sheet.
 */
package mobi.calrono.app.landing;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.NewEventActivity;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.myday.ItemsBottomSheetFragment;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.projectsandtasks.CreateProjectActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CreateTaskFragment;
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.NewPostActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three-column grid of quick-create shortcuts in a bottom sheet. Tapping one opens the matching
 * screen, then calls listener.dismiss().
 */
public class ShortcutAdapter extends RecyclerView.Adapter<ShortcutAdapter.ShortcutViewHolder> {

    CalronoLandingFragmentActivity activity;
    JSONArray items;
    ItemsBottomSheetFragment listener;

    public ShortcutAdapter(CalronoLandingFragmentActivity activity, ItemsBottomSheetFragment listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ShortcutViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        // Inflated with a null root, so the layout_* attributes on the item's root view are not
        // resolved against the RecyclerView.
        View view = inflater.inflate(R.layout.myday_bottomsheet_item, null, false);
        return new ShortcutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShortcutViewHolder viewHolder, int i) {
        viewHolder.bind(items.optJSONObject(i), i);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length();
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    class ShortcutViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        View divider, bottomLine;

        public ShortcutViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.button1);
            divider = itemView.findViewById(R.id.view1);
            bottomLine = itemView.findViewById(R.id.bottomLine);
        }

        private void openShortcut(JSONObject item, View v) {
            String shortcutType = item.optString("type");

                // An unknown type opens nothing but still reaches listener.dismiss(). Request code 3
                // (post, poll) and 4 (event) come back to the host activity's result handling.
                switch (shortcutType) {
                    case "project":
                        // intent, declared here, stays in scope for the later cases because the
                        // whole switch body is one block; those cases assign it without declaring
                        // it again.
                        Intent intent = new Intent(activity, CreateProjectActivity.class);
                        activity.startActivity(intent);
                        break;
                    case "task":
                        // The fragment is not yet added, so getTag() returns null and it is shown
                        // without a tag.
                        CreateTaskFragment fragment = new CreateTaskFragment();
                        fragment.show(activity.getSupportFragmentManager(), fragment.getTag());
                        break;
                    case "trip_meter":
                        Intent tripMeterIntent = new Intent(activity, TripMeterV2Main.class);
                        activity.startActivity(tripMeterIntent);
                        break;
                    case "leaves":
                        Intent todoIntent = new Intent(activity, LeaveLandingActivity.class);
                        todoIntent.putExtra("apply_leave_shortcut", true);
                        activity.startActivity(todoIntent);
                        break;
                    case "customapp":
                        Intent appIntent = new Intent(activity, AppFieldDisplyActivity.class);
                        // The item's "_id" is passed on as "appId", so custom-app items need to
                        // carry one.
                        appIntent.putExtra("appId", item.optString("_id"));
                        appIntent.putExtra("shortcut", true);
                        activity.startActivity(appIntent);
                        break;
                    case "post":
                        // post and poll open the same NewPostActivity and differ only in
                        // "other_post_source", which is "wall" or "poll".
                        intent = new Intent(activity, NewPostActivity.class);
                        intent.putExtra("other_post_source", "wall");
                        activity.startActivityForResult(intent, 3);
                        break;
                    case "poll":
                        intent = new Intent(activity, NewPostActivity.class);
                        intent.putExtra("other_post_source", "poll");
                        activity.startActivityForResult(intent, 3);
                        break;
                    case "event":
                        intent = new Intent(activity, NewEventActivity.class);
                        activity.startActivityForResult(intent,4);
                        break;
                    case "inventory":
                        intent = new Intent(activity, InventoryActivity.class);
                        intent.putExtra("source","inventory");
                        intent.putExtra("standardApp",true);
                        activity.startActivity(intent);
                        break;
                    case "attendance":
                        intent = new Intent(activity, AttendanceMainActivity.class);
                        activity.startActivity(intent);
                }

            listener.dismiss();
        }

        public void bind(JSONObject item, int i) {

            title.setText(item.optString("name"));

            // The click listener is replaced on every bind, so a recycled holder opens the item it
            // is bound to now rather than an earlier one.
            itemView.setOnClickListener(view -> openShortcut(item, view));

            // Hides the vertical divider on every third item, the right-hand column. With indexes
            // 0 to 5, items 2 and 5 have no divider.
            if ((i + 1) % 3 == 0) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            // Hides the bottom line on the last three items by index. With 7 items, indexes 4, 5
            // and 6 give 3, 2 and 1 and lose the line, while index 3 gives 4 and keeps it.
            if (items.length() - i <= 3)
                bottomLine.setVisibility(View.GONE);
            else
                bottomLine.setVisibility(View.VISIBLE);
        }
    }
}
