/*
 * Renders JSON rows keyed lbl, info, type and animate, and reports taps to a SyncCallback as a
 * type string. An "app" row is tappable as a whole, and a "sync" row only through its icon. An
 * "offlineAppSyncTime" row reports "syncDetail" for the row and its own type for the icon; other
 * rows are inert. A sync icon tap, when a network is available, sets animate and rebinds so the
 * icon spins. It stops when refreshSyncInfo or refreshOfflineSyncTime writes new info text, drops
 * the flag and rebinds. The item list belongs to the caller.
 */
package mobi.calrono.app.sync.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.sync.SyncCallback;

import org.json.JSONObject;

public class SyncInfoAdapter extends RecyclerView.Adapter<SyncInfoAdapter.InfoViewHolder> {
    ArrayList<JSONObject> items;
    SyncCallback listener;

    class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        TextView infoView;
        ImageView syncIcon;

        public InfoViewHolder(View itemView) {
            super(itemView);

            labelView = itemView.findViewById(R.id.lbl);
            infoView = itemView.findViewById(R.id.info);
            syncIcon = itemView.findViewById(R.id.sync);
        }

        /**
         * The type is fixed when the listener is built, so the offline row can report "syncDetail"
         * for the row and its own type for the icon.
         */
        private View.OnClickListener createClickListener(String type) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is looked up by position at click time rather than at bind time,
                    // because a recycled holder may now show a different row.
                    JSONObject item = items.get(getAdapterPosition());
                    if (type.equals("sync") || type.equals("offlineAppSyncTime")) {
                        // Only the two sync types need a network. Without one, a toast is shown
                        // and neither the animation nor the callback happens.
                        if (!NetworkUtils.isNetworkAvailable(v.getContext())) {
                            Toast.makeText(v.getContext(), v.getContext().getString(R.string.network_available), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // show animation
                        CalronoHelper.putSafe(item, "animate", true);
                        // The flag is written into the shared item, so this rebind and every later
                        // one keep the icon spinning until a refresh method removes it.
                        notifyItemChanged(getAdapterPosition());
                    }
                    listener.onResult(type);
                }
            };
        }

        public void bind(JSONObject item) {
            labelView.setText(item.optString("lbl"));
            infoView.setText(item.optString("info"));

            // Every branch sets visibility, background and listeners explicitly, because a
            // recycled holder keeps whatever the previous row set.
            switch (item.optString("type")) {
                case "app": {
                    itemView.setOnClickListener(createClickListener(item.optString("type")));
                    itemView.setBackgroundResource(R.color.info_detail_bg);
                    syncIcon.setVisibility(View.GONE);
                    break;
                }
                case "sync": {
                    itemView.setBackgroundResource(R.color.pure_white);
                    syncIcon.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(null);
                    syncIcon.setOnClickListener(createClickListener(item.optString("type")));
                    break;
                }
                case "offlineAppSyncTime": {
                    syncIcon.setVisibility(View.VISIBLE);
                    itemView.setBackgroundResource(R.color.info_detail_bg);
                    itemView.setOnClickListener(createClickListener("syncDetail"));
                    syncIcon.setOnClickListener(createClickListener(item.optString("type")));
                    break;
                }
                default: {
                    itemView.setBackgroundResource(R.color.pure_white);
                    itemView.setOnClickListener(null);
                    syncIcon.setOnClickListener(null);
                    syncIcon.setVisibility(View.GONE);
                }

            }

            // Checked after the switch for every row. An item without the flag clears any rotation
            // left on a recycled icon.
            if (item.optBoolean("animate")) {
                startRotation(syncIcon);
            } else {
                syncIcon.clearAnimation();
            }
        }
    }

    SyncInfoAdapter(SyncCallback listener) {
        this.listener = listener;
    }

    private void startRotation(View img) {
        img.clearAnimation();
        // Spins one full turn per second about the icon's centre (0.5 of its own width and
        // height), at constant speed, and repeats until cleared.
        RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setFillAfter(false);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        img.startAnimation(rotate);
    }

    @Override
    public void onBindViewHolder(InfoViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the list is empty until setItems is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sync_info_item, parent, false);
        return new InfoViewHolder(view);
    }

    /**
     * Stores the reference without notifying. Callers must call notifyDataSetChanged themselves,
     * as both activities do.
     */
    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
    }

    /**
     * Updates only the first "sync" row. It copies just the info text from a freshly built
     * last-synced item, drops animate to stop the spin and rebinds that one position.
     */
    public void refreshSyncInfo(Context ctx, String accountId) {
        if (this.items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                if (item.optString("type").equals("sync")) {
                    SyncInfoList helper = new SyncInfoList(ctx, accountId);
                    JSONObject freshItem = helper.buildLastSyncedItem();

                    CalronoHelper.putSafe(item, "info", freshItem.optString("info"));
                    item.remove("animate");
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Same as refreshSyncInfo, but for the first "offlineAppSyncTime" row, using
     * buildOfflineSyncItem for the new info text.
     */
    public void refreshOfflineSyncTime(Context ctx, String accountId) {
        if (this.items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.get(i);
                if (item.optString("type").equals("offlineAppSyncTime")) {
                    SyncInfoList helper = new SyncInfoList(ctx, accountId);
                    JSONObject freshItem = helper.buildOfflineSyncItem();

                    CalronoHelper.putSafe(item, "info", freshItem.optString("info"));
                    item.remove("animate");
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }
}
