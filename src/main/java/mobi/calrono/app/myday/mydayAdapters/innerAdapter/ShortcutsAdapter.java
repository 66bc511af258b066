/*
 * Shows app shortcuts as coloured cards built from JSON objects, each labelled with its "appname".
 * The card colour comes from the palette by row index. A tap maps the object's "app_code" to a
 * screen, adds that screen's extras and always adds the current account's details rebuilt from the
 * cached account id. It then starts the screen for a result with request code 100 and applies a
 * slide transition. setShortcuts swaps the list without notifying.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.MemberDirectory.MemberDirectory;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.Feed1Activity;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.myday.utils.ColorPalette;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.AppFieldDisplyActivity;

import org.json.JSONObject;

public class ShortcutsAdapter extends RecyclerView.Adapter<ShortcutsAdapter.ShortcutViewHolder> {

    /**
     * Each object supplies "app_code", "_id" and "appname". A null list gives zero rows.
     */
    private List<JSONObject> shortcuts = new ArrayList<>();

    @Override
    public void onBindViewHolder(@NonNull ShortcutViewHolder holder, int position) {
        holder.bind(shortcuts.get(position), position);
    }

    @Override
    public int getItemCount() {
        return shortcuts == null ? 0 : shortcuts.size();
    }

    @NonNull
    @Override
    public ShortcutViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shortcut_card_layout, parent, false);
        return new ShortcutViewHolder(itemView);
    }

    public void setShortcuts(List<JSONObject> shortcuts) {
        this.shortcuts = shortcuts;
    }

    class ShortcutViewHolder extends RecyclerView.ViewHolder {


        private TextView headerText;
        CardView shortcutCard;

        ShortcutViewHolder(@NonNull View itemView) {
            super(itemView);

            headerText = itemView.findViewById(R.id.shortcut_header);
            shortcutCard = itemView.findViewById(R.id.shortcut_card);

            itemView.setOnClickListener(view -> openShortcut(itemView, view));
        }

        private void openShortcut(View itemView, View v) {
            // A holder that is no longer bound, for example while being removed, reports
            // NO_POSITION and the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                return;
            }
            // optString returns an empty string for a missing key, so an object without "app_code"
            // falls to the default custom-app branch.
            String code = shortcuts.get(getAdapterPosition()).optString("app_code");
            Intent intent;
            // Known codes open their own screens with the extras each needs. Any other code opens
            // the custom app field screen with the app's id and name.
            switch (code) {
                case "inventory":
                    intent = new Intent(itemView.getContext(), InventoryActivity.class);
                    intent.putExtra("appId", shortcuts.get(getAdapterPosition()).optString("_id"));
                    intent.putExtra("source", "inventory");
                    intent.putExtra("standardApp", true);
                    break;
                case "attendance":
                    intent = new Intent(itemView.getContext(), AttendanceMainActivity.class);
                    break;
                case "members_directory":
                    intent = new Intent(itemView.getContext(), MemberDirectory.class);
                    intent.putExtra("app_name", shortcuts.get(getAdapterPosition()).optString("appname"));
                    break;
                case "projects":
                    intent = new Intent(itemView.getContext(), ProjectsLandingActivity.class);
                    intent.putExtra("app_name", shortcuts.get(getAdapterPosition()).optString("appname"));
                    break;
                case "feed":
                    intent = new Intent(itemView.getContext(), Feed1Activity.class);
                    intent.putExtra("type", "all");
                    break;
                case "leaves":
                    intent = new Intent(itemView.getContext(), LeaveLandingActivity.class);
                    break;
                case "trip_meter":
                    intent = new Intent(itemView.getContext(), TripMeterV2Main.class);
                    break;
                default:
                    intent = new Intent(itemView.getContext(), AppFieldDisplyActivity.class);
                    intent.putExtra("appId", shortcuts.get(getAdapterPosition()).optString("_id"));
                    intent.putExtra("customApp", true);
                    intent.putExtra("app_name", shortcuts.get(getAdapterPosition()).optString("appname"));
                    break;
            }
            // The account JSON is rebuilt from the cached "currentAccountId" on every tap. The
            // next line casts the context to AppCompatActivity, so the RecyclerView must be hosted
            // in an activity of that type.
            intent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(itemView.getContext(), CacheStore.getString(itemView.getContext(), "currentAccountId")).toString());
            ((AppCompatActivity) itemView.getContext()).startActivityForResult(intent,100);
            TransitionUtil.slideRightToCenterIfActivity(itemView.getContext());
        }
        /**
         * The colour depends on the row index rather than on the shortcut, so reordering the list
         * changes card colours.
         */
        public void bind(JSONObject shortcut, int index) {
            headerText.setText(shortcut.optString("appname"));
            shortcutCard.setCardBackgroundColor(ColorPalette.colorAt(index));
        }
    }
}
