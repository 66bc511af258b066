/*
 * A ListView adapter over the flat JSONArray that SessionBreakup builds, with two row kinds:
 * entries whose "type" is "divider", and session events. getView inflates the layout for the row's
 * view type and stores a holder in the view's tag, so recycled views skip findViewById. It rebinds
 * the holder on every call. Session rows show the time, a place label, the sync state and start,
 * stop or check-in styling. Each also has a location icon that opens UserLastLocation with a
 * tracking JSON built from the row and the activity's author. Holders read the activity's fonts,
 * author and date directly.
 */
package mobi.calrono.app.systemapps.attendance.history.sessionbreakup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.attendance.history.AttendanceHistoryActivity;
import mobi.calrono.app.systemapps.tripmeter_v2.UserLastLocation;

import org.json.JSONArray;
import org.json.JSONObject;

class SessionBreakupAdapter extends BaseAdapter {

    private SessionBreakup activity;
    /**
     * Indexed by view type: 0 is the divider layout, 1 the session row, matching getItemViewType.
     */
    private Integer[] itemLayouts = {
            R.layout.session_breakup_list_item_2,
            R.layout.attnd_hist_session_breakup_item
    };

    /**
     * Set by setItems and read by the holders by position; the caller must call
     * notifyDataSetChanged after replacing it.
     */
    JSONArray items;

    SessionBreakupAdapter(SessionBreakup activity) {
        this.activity = activity;
    }

    /**
     * The constructor calls the abstract bindViews before subclass field initializers run.
     * Subclass fields are declared without initializers so the values set there survive; adding
     * one would overwrite them.
     */
    abstract class ItemHolder {
        View itemView;
        ItemHolder(View itemView) {
            this.itemView = itemView;
            bindViews(itemView);
        }

        abstract void bindViews(View itemView);
        abstract void bindPosition(int position);
    }

    class DividerHolder extends ItemHolder {
        TextView timeClocked;
        View divider;
        RelativeLayout.LayoutParams layoutParams;
        ViewGroup.LayoutParams defaultLayoutParams;
        Drawable.ConstantState defaultBackground;
        DividerHolder(View itemView) {
            super(itemView);
        }
        @Override
        void bindViews(View itemView) {
            timeClocked = itemView.findViewById(R.id.timeClocked);
            divider = itemView.findViewById(R.id.theLine);
            // Captured once so a recycled row that was bound as "custom" can get its layout params
            // and background back when it later shows a default divider.
            defaultLayoutParams = divider.getLayoutParams();
            Drawable background = divider.getBackground();
            defaultBackground = background == null ? null : background.getConstantState();

            timeClocked.setTypeface(activity.fonts.getBoldFont());

            // Built once per holder, 1dp high and vertically centred. It is applied only to
            // "custom" dividers; "default" dividers hide the time label and get the layout's own
            // params and background back.
            layoutParams =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CalronoHelper.dpToPx(1, activity));
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        @Override
        void bindPosition(int position) {
            // The shared layoutParams get 30dp side margins each time a custom divider is bound;
            // the label shows the item's "total_time".
            String item = items.optJSONObject(position).optString("item");
            if ("custom".equals(item)) {
                layoutParams.setMargins(CalronoHelper.dpToPx(30, activity), 0, CalronoHelper.dpToPx(30, activity), 0);
                divider.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_grey2));
                timeClocked.setVisibility(View.VISIBLE);
                timeClocked.setText(items.optJSONObject(position).optString("total_time"));
                divider.setLayoutParams(layoutParams);
            } else {
                timeClocked.setVisibility(View.GONE);
                divider.setLayoutParams(defaultLayoutParams);
                // newDrawable gives each bind a fresh drawable instead of sharing one instance.
                divider.setBackground(defaultBackground == null ? null : defaultBackground.newDrawable());
            }

        }
    }
    class SessionItemHolder extends ItemHolder {
        TextView firstLabel, secondLabel, thirdLabel;
        View bottomDivider, topLine, bottomLine;
        ImageView locIcon, startImg;
        LinearLayout notSyncedLayout;

        SessionItemHolder(View itemView) {
            super(itemView);
        }

        @Override
        void bindViews(View itemView) {
            firstLabel = itemView.findViewById(R.id.first_label);
            secondLabel = itemView.findViewById(R.id.second_label);
            thirdLabel = itemView.findViewById(R.id.third_label);
            bottomDivider = itemView.findViewById(R.id.bottom_divider);
            locIcon = itemView.findViewById(R.id.locIcon);
            notSyncedLayout = itemView.findViewById(R.id.ll_not_synced);
            topLine = itemView.findViewById(R.id.top_line);
            bottomLine = itemView.findViewById(R.id.bottom_line);
            startImg = itemView.findViewById(R.id.start_img);

            firstLabel.setTypeface(activity.fonts.getRegularFont());
            secondLabel.setTypeface(activity.fonts.getBoldFont());
            thirdLabel.setTypeface(activity.fonts.getRegularFont());
        }

        /**
         * Builds the payload for UserLastLocation: "user" holds the author's _id and name.
         * "tracking" holds the office name when non-empty, the row's [lat, lon], the row's raw
         * time as local_time, a fixed "stationary" activity and the author's "at" value.
         */
        private JSONObject buildTrackingData(JSONObject position) {
            JSONObject trackingData = new JSONObject();
            JSONObject userObj = new JSONObject();
            JSONObject trackingObj = new JSONObject();

            CalronoHelper.putSafe(userObj, "user_id", activity.author.optString("_id"));
            CalronoHelper.putSafe(userObj, "name", activity.author.optString("name"));

            if (position.has("office") && !position.optJSONObject("office").optString("name").equals(""))
                CalronoHelper.putSafe(trackingObj, "name", position.optJSONObject("office").optString("name"));
            CalronoHelper.putSafe(trackingObj, "coordinates", position.optJSONArray("coordinates"));
            CalronoHelper.putSafe(trackingObj, "local_time", position.optString("at"));
            // The space between date and time in the author's "at" becomes "T", giving an
            // ISO-style timestamp.
            CalronoHelper.putSafe(trackingObj, "at", activity.author.optString("at").replace(" ", "T"));


            CalronoHelper.putSafe(trackingObj, "activity", "stationary");
            CalronoHelper.putSafe(trackingData, "user", userObj);
            CalronoHelper.putSafe(trackingData, "tracking", trackingObj);

            return trackingData;
        }

        private void setIconClickListener() {
            // Set again on every bind; the position comes from the view tag at click time, so a
            // recycled row acts on the row it currently shows.
            locIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    SessionItemHolder item = SessionItemHolder.this;
                    JSONObject trackingData = item.buildTrackingData(item.getOuter().items.optJSONObject(position));
                    // The map opens only when the row has usable coordinates; otherwise a short
                    // toast says there is no location data.
                    if (hasValidCoordinates(items.optJSONObject(position)) && trackingData != null && trackingData.has("tracking")) {
                        openLocationMap(trackingData);
                    } else {
                        Toast toast = Toast.makeText(activity, R.string.no_location_data, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
        }

        private void openLocationMap(JSONObject trackingData) {
            // The payload travels as a JSON string in the "data" extra.
            Intent intent = new Intent(activity, UserLastLocation.class);
            intent.putExtra("data", trackingData.toString());
            activity.startActivity(intent);
        }

        private void updateDividerVisibility(int position) {
            // The bottom divider shows only under the last row.
            bottomDivider.setVisibility(View.GONE);
            if (position == items.length()-1) {
                bottomDivider.setVisibility(View.VISIBLE);
            }
        }

        @Override
        void bindPosition(int position) {
            JSONObject item = items.optJSONObject(position);

            locIcon.setTag(position);
            setIconClickListener();
            updateDividerVisibility(position);

            // When the event falls on the session's date, the short time is shown; otherwise month
            // and day are added, as in "02:05 PM, Mar 04".
            if (AttendanceHistoryActivity.isSameDayText(CalronoHelper.formatDate(activity.date.getTime(), "dd-MM-yyyy HH:mm:ss.SSS"), item.optString("at"))) {
                secondLabel.setText(item.optString("action_time"));
            } else {
                secondLabel.setText(CalronoHelper.reformatDateStr(item.optString("at"), "dd-MM-yyyy HH:mm:ss.SSS", "hh:mm a, MMM dd"));
            }

            // Label precedence: office name, then non-blank display_location, then "no address"
            // for auto logouts, then the raw coordinates as latitude, longitude, else "no
            // address".
            if (item.has("office") && !item.optJSONObject("office").optString("name").equals("")) {
                thirdLabel.setText(item.optJSONObject("office").optString("name"));
            } else if (!item.optString("display_location").trim().equals("")) {
                thirdLabel.setText(item.optString("display_location"));
            } else if (item.optBoolean("is_auto_logout")) {
                thirdLabel.setText(R.string.no_address_available);
            } else if (item.has("coordinates")) {
                JSONArray coords = item.optJSONArray("coordinates");
                if (coords != null) {
                    thirdLabel.setText(activity.getString(R.string.coordinates, coords.optDouble(0), coords.optDouble(1)));
                }
            } else {
                thirdLabel.setText(R.string.no_address_available);
            }

            // The not-synced marker shows only when "synced" is present and false; rows without
            // the key are treated as synced.
            if (item.has("synced") && !item.optBoolean("synced")) {
                notSyncedLayout.setVisibility(View.VISIBLE);
            } else {
                notSyncedLayout.setVisibility(View.GONE);
            }

            // Rows are newest first, so a stop row sits above its start row. The stop row draws
            // the line below its icon and the start row the line above, and together they join the
            // pair.
            switch (item.optString("action")) {
                case "stopAtt":
                case "logout":
                    firstLabel.setVisibility(View.VISIBLE);
                    firstLabel.setText(activity.getString(item.optBoolean("is_auto_logout") ? R.string.auto_stopped_lbl : R.string.stop));
                    secondLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.default_text_size));
                    topLine.setVisibility(View.GONE);
                    bottomLine.setVisibility(View.VISIBLE);
                    startImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.trip_end_vector));
                    break;
                case "startAtt":
                case "login":
                    firstLabel.setVisibility(View.VISIBLE);
                    firstLabel.setText(activity.getString(R.string.start));
                    secondLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.default_text_size));
                    // The top row has nothing above it, so no line is drawn upward.
                    if (position == 0) {
                        topLine.setVisibility(View.GONE);
                    } else {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    bottomLine.setVisibility(View.GONE);
                    startImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.trip_start_vector));
                    break;
                case "checkIn":
                    firstLabel.setVisibility(View.GONE);
                    // Check-ins have no action label and use the smaller subtitle size, with lines
                    // both above (except the first row) and below.
                    secondLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.default_subtitle_text_size));
                    if (position == 0) {
                        topLine.setVisibility(View.GONE);
                    } else {
                        topLine.setVisibility(View.VISIBLE);
                    }
                    bottomLine.setVisibility(View.VISIBLE);
                    startImg.setImageDrawable(activity.getResources().getDrawable(R.drawable.check_icon_vector));
                    break;
            }
            // INVISIBLE keeps the icon's space, so the row layout does not shift between rows with
            // and without a location.
            if (hasValidCoordinates(item)) {
                locIcon.setVisibility(View.VISIBLE);
            } else {
                locIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Gives the listener access to the enclosing adapter's items.
         */
        SessionBreakupAdapter getOuter() {
            return SessionBreakupAdapter.this;
        }

    }

    /**
     * Needs a non-empty array with non-zero values at indexes 0 and 1; for example, [12.97, 0.0]
     * counts as no location.
     */
    private boolean hasValidCoordinates(JSONObject at) {
        try {
            JSONArray coordinates = at.optJSONArray("coordinates");
            if (coordinates != null && coordinates.length() >0) {
                if (coordinates.optDouble(0) != 0 && coordinates.optDouble(1) != 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public void setItems(JSONArray items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Two types give ListView separate recycle pools, so a convertView always matches the holder
     * type its tag holds.
     */
    @Override
    public int getViewTypeCount() {
        return itemLayouts.length;
    }

    @Override
    public int getItemViewType(int position) {
        // "divider" rows map to type 0; every other row, including an empty one, maps to 1.
        JSONObject item = items.optJSONObject(position);
        String type = item.optString("type");
        if ("divider".equals(type)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;

        // A new view is inflated only when ListView has none to recycle for this type; otherwise
        // the stored holder is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated against parent for layout params but not attached, since ListView adds
                // the view itself.
                convertView = inflater.inflate(itemLayouts[getItemViewType(position)], parent, false);
                if (getItemViewType(position) == 0) {
                    holder = new DividerHolder(convertView);
                } else {
                    holder = new SessionItemHolder(convertView);
                }
                convertView.setTag(holder);
            } else {
                return null;
            }
        } else {
            // This cast relies on getViewTypeCount, because recycled views come from the pool of
            // the same type.
            holder = (ItemHolder) convertView.getTag();
        }

        holder.bindPosition(position);

        return convertView;
    }

}
