/*
 * Renders one day's tracking chunks, read from a JSON summary, as a RecyclerView list with a
 * totals header on top. Adapter position 0 is the header and position p maps to chunk p - 1;
 * onBindViewHolder does that shift, so every holder's bind receives a chunk index. getItemViewType
 * picks one of four row kinds from the chunk's type, its place at either end of the list, the
 * tracking state and the selected date, and onCreateViewHolder inflates the matching layout and
 * holder subclass. The holders share the adapter's chunks, summary, activity and fragment, and the
 * control row hands start and stop requests back to the fragment.
 */
package mobi.calrono.app.systemapps.tripmeter_v2;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.leavemanagement.LeaveDateUtils;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.appsv2.TrackingHelper;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

class TripMeterAdapter extends RecyclerView.Adapter<TripMeterAdapter.TripViewHolder> {

    /**
     * Whole summary object passed to updateData; only the header row reads it, and it stays null
     * until updateData runs, so that call must come before a non-empty list binds its header.
     */
    private JSONObject summary;

    /**
     * Chunk objects in list order; each one's "type" string drives the row kind, icon, colours and
     * which point and date are shown. updateData replaces the whole array.
     */
    private JSONArray chunks;
    /**
     * Host activity, taken from the fragment at construction; holders read its theme colours and
     * fonts, and isLoggedInItem reads its account details and selected date.
     */
    private TripMeterV2Main activity;
    /**
     * Receives start and stop requests from the control row, and its fromDate decides whether a
     * timestamp also shows the date.
     */
    private DailyActivityFragment fragment;

    /**
     * The fragment must already be attached to a TripMeterV2Main: the cast throws for any other
     * activity type, and a detached fragment leaves activity null, which every holder constructor
     * dereferences.
     */
    TripMeterAdapter(DailyActivityFragment fragment, JSONArray chunks) {
        this.chunks = chunks;
        this.fragment = fragment;
        activity = (TripMeterV2Main) fragment.getActivity();
    }

    /**
     * Picks which point of a chunk stands for it as a neighbour location. A trip yields its
     * end_point when isNext is true and its start_point otherwise; start and login chunks yield
     * start_point, and any other type yields end_point. The result is null when the chosen key is
     * absent or not an object, since optJSONObject does not throw.
     */
    private JSONObject getPointObject(JSONObject object, boolean isNext) {
        JSONObject point;
        switch (object.optString("type")) {
            case "trip":
                if (isNext) {
                    point = object.optJSONObject("end_point");
                } else {
                    point = object.optJSONObject("start_point");
                }
                break;
            case "start":
            case "login":
                point = object.optJSONObject("start_point");
                break;
            default:
                point = object.optJSONObject("end_point");
                break;
        }
        return point;
    }

    /**
     * Colour for a row's vertical status line: the title colour for movement, stop and logout
     * types, green for stationary, transparent for invisible, the error colour for
     * location_disabled, and light grey for anything else, including start and login.
     */
    private int getStatusColor(String type) {
        switch (type) {
            case "trip":
            case "logout":
            case "on the move":
            case "stop":
                return ContextCompat.getColor(activity, R.color.calrono_title);
            case "stationary":
                return ContextCompat.getColor(activity, R.color.green);
            case "invisible":
                return ContextCompat.getColor(activity, R.color.transparent);
            case "location_disabled":
                return ContextCompat.getColor(activity, R.color.snack_bar_error);
            default:
                return ContextCompat.getColor(activity, R.color.light_grey);
        }
    }

    /**
     * Text colour for the activity label, parallel to getStatusColor but with orange for
     * stationary and the disabled-pen colour as the fallback; "invisible" has no case here and
     * also falls back.
     */
    private int getStatusTextColor(String type) {
        switch (type) {
            case "trip":
            case "logout":
            case "on the move":
            case "stop":
                return ContextCompat.getColor(activity, R.color.calrono_title);
            case "stationary":
                return ContextCompat.getColor(activity, R.color.orange);
            case "location_disabled":
                return ContextCompat.getColor(activity, R.color.snack_bar_error);
            default:
                return ContextCompat.getColor(activity, R.color.disabled_pen_color);
        }
    }

    // One extra row for the summary header at position 0
    @Override
    public int getItemCount() {
        // A null or empty array yields no rows at all, not even the header; otherwise n chunks
        // give n + 1 rows, so 3 chunks make rows 0 to 3.
        if (chunks == null)
            return 0;
        else
            return chunks.length() > 0 ? chunks.length() + 1 : 0;
    }

    /**
     * Takes an adapter position. Only the first row after the header (position 1) and the last row
     * (position equal to chunks.length()) can be continuation rows, and both look up chunk
     * position - 1 and compare its type with "continued". A middle chunk of that type falls
     * through to the ordinary trip layout.
     */
    private boolean isContinuation(int position) {
        if (position == 1 || position == chunks.length()) {
            JSONObject chunk = chunks.optJSONObject(position - 1);
            return chunk.optString("type").equals("continued");
        }
        return false;
    }

    /**
     * True only for the first chunk row when all of these hold: tracking is off for the accountId
     * in the activity's accountDetails, chunk 0 has type "on the move" or "Trip Ended", and the
     * activity's selected date is today. Such a row gets the start/stop control layout instead of
     * a trip item.
     */
    private boolean isLoggedInItem(int position) {
        return position == 1 && !CalronoHelper.isTrackingEnabled(activity.accountDetails.optString("accountId"), activity)
                && (chunks.optJSONObject(0).optString("type").equals("on the move") ||
                chunks.optJSONObject(0).optString("type").equals("Trip Ended")) &&
                LeaveDateUtils.isToday(activity.selectedDate);
    }

    // 0: summary, 1: trip item, 2: start/stop controls, 3/4: continued rows
    @Override
    public int getItemViewType(int position) {
        // The continuation check runs first, so a "continued" chunk at position 1 never becomes
        // the control row, even when the logged-in conditions also hold.
        if (position == 0)
            return 0;
        if (isContinuation(position))
            return getContinuedViewType(position);
        else if (isLoggedInItem(position))
            return 2;
        return 1;
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, int position) {
        // Shifts adapter position to chunk index; the header therefore receives -1, which
        // SummaryViewHolder ignores.
        holder.bind(position - 1);
    }

    @Override
    public TripMeterAdapter.TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Each view type number from getItemViewType maps to a layout and holder here; type 1, and
        // any number not listed, falls through to the rounded trip item below.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_trip_monitor_layout, parent, false);
                return new SummaryViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stop_trip_list_item_v2, parent, false);
                return new StopViewHolder(view);
            // Type 3 (the last chunk row) and type 4 (the first chunk row) share
            // ContinuedViewHolder and differ only in the inflated layout.
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.continued_from_yesterday_list_item_v2, parent, false);
                return new ContinuedViewHolder(view);
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.continued_to_tommorow_list_item_v2, parent, false);
                return new ContinuedViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.trip_list_item_rounded_rect_v2, parent, false);
        return new TripItemViewHolder(view);
    }

    /**
     * Runs each time a row enters the window, so the pulse restarts whenever a control row is
     * scrolled back into view or reused.
     */
    @Override
    public void onViewAttachedToWindow(TripViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof StopViewHolder) {
            StopViewHolder stopViewHolder = (StopViewHolder) holder;
            stopViewHolder.animatePulse();
        }
    }

    /**
     * Swaps in a new summary and its "chunks" array, which becomes null if the key is missing and
     * then gives a zero item count. RecyclerView is not notified here, so the caller has to signal
     * the change before the list redraws.
     */
    void updateData(JSONObject summary) {
        this.summary = summary;
        this.chunks = summary.optJSONArray("chunks");
    }

    /**
     * Adapter position 1 (the first chunk) maps to 4, the continued-to-tomorrow layout; the other
     * continuation position, the last row, maps to 3, continued-from-yesterday.
     */
    private int getContinuedViewType(int position) {
        if (position == 1)
            return 4;
        return 3;
    }

    /**
     * Common base so the adapter can bind every row kind through one call; the default bind does
     * nothing.
     */
    class TripViewHolder extends RecyclerView.ViewHolder {

        TripViewHolder(View view) {
            super(view);
        }

        public void bind(int position) {

        }
    }

    /**
     * Row for an ordinary chunk: an icon on a vertical status line, an address title and full
     * address, a timestamp, a status badge and activity and duration labels. Views, fonts and base
     * colours are set once per holder in the constructor; bind then restyles the views on every
     * call, so a reused row does not keep another chunk's look.
     */
    private class TripItemViewHolder extends TripViewHolder {
        TextView displayAddressText, fullAddressText, statusText, durationText, timeText, activityText;
        ImageView statusImage;
        View statusLine;

        TripItemViewHolder(View view) {
            super(view);
            bindViews();
            applyTypefaces();
            applyTextColors();
        }

        private void bindViews() {
            displayAddressText = (TextView) itemView.findViewById(R.id.displayAddress);
            fullAddressText = (TextView) itemView.findViewById(R.id.fullAddress);
            activityText = (TextView) itemView.findViewById(R.id.activityTxt);
            durationText = (TextView) itemView.findViewById(R.id.durationAndDistance);
            statusText = (TextView) itemView.findViewById(R.id.status);
            timeText = (TextView) itemView.findViewById(R.id.timeStamp);
            statusImage = (ImageView) itemView.findViewById(R.id.statusImg);
            statusLine = itemView.findViewById(R.id.statusLine);
        }

        /**
         * Shows the activity label and, except for location_disabled, the duration label. Trips
         * show duration and distance joined by a comma; every other type shows the duration only.
         * A missing duration or total_distance reads as 0 through optLong.
         */
        private void bindDuration(JSONObject item, String type) {
            activityText.setVisibility(View.VISIBLE);
            if (type.equals("location_disabled")) {
                durationText.setVisibility(View.GONE);
                activityText.setText("Location Disabled");
            } else {
                durationText.setVisibility(View.VISIBLE);
                activityText.setText(item.optString("type"));
            }
            String duration = CalronoHelper.formatDuration(item.optLong("duration")) + ", " + CalronoHelper.formatDistance(item.optLong("total_distance"));
            if (type.equals("trip"))
                durationText.setText(duration);
            else
                durationText.setText(CalronoHelper.formatDuration(item.optLong("duration")).toString());
        }

        /**
         * Chooses the bold status badge. Start, login and stop show the raw type, and logout shows
         * the auto-logout string when is_auto_logout is set. A stationary or trip chunk flagged
         * isLoggedOut reads as logout or auto logout, a trip whose activity is checkin reads
         * "check-in", and every other case hides the badge.
         */
        private void bindStatus(String type, JSONObject item) {
            statusText.setVisibility(View.VISIBLE);
            switch (type) {
                case "start":
                case "login":
                case "stop":
                    statusText.setText(type);
                    break;
                case "logout":
                    if (item.optBoolean("is_auto_logout", false))
                        statusText.setText(R.string.auto_logout);
                    else
                        statusText.setText(type);
                    break;
                case "stationary":
                case "trip":
                    if (item.optBoolean("isLoggedOut", false)) {
                        if (item.optBoolean("is_auto_logout", false))
                            statusText.setText(R.string.auto_logout);
                        else
                            statusText.setText("logout");
                    } else if (type.equals("trip") && item.optString("activity").equals("checkin"))
                        statusText.setText("check-in");
                    else
                        statusText.setVisibility(View.GONE);
                    break;
                default:
                    statusText.setVisibility(View.GONE);
            }
        }

        /**
         * Position is a chunk index. Start and login get the start marker, stop and logout the
         * stop marker; other types inspect the chunk itself, using the stop marker when it is
         * flagged isLoggedOut, the check-in marker when its activity is checkin, and the plain
         * checkpoint otherwise.
         */
        private void bindStatusImage(String type, int position) {
            switch (type) {
                case "start":
                case "login":
                    statusImage.setImageResource(R.drawable.activity_start_point);
                    break;
                case "stop":
                case "logout":
                    statusImage.setImageResource(R.drawable.trip_stop_point);
                    break;
                default:
                    if (chunks.optJSONObject(position).optBoolean("isLoggedOut"))
                        statusImage.setImageResource(R.drawable.trip_stop_point);
                    else if (chunks.optJSONObject(position).optString("activity").equals("checkin"))
                        statusImage.setImageResource(R.drawable.activity_checkpoint_trip_metre);
                    else
                        statusImage.setImageResource(R.drawable.activity_checkpoint);
                    break;
            }
        }

        /**
         * Base colours from the activity's theme; bindAddress and bindRowStyle later override the
         * title and activity label colours per row.
         */
        private void applyTextColors() {
            displayAddressText.setTextColor(activity.themeHelper.primaryTextColor);
            fullAddressText.setTextColor(activity.themeHelper.primaryTextColor);
            timeText.setTextColor(activity.themeHelper.primaryTextColor);
            durationText.setTextColor(activity.themeHelper.secondaryTextColor);
            statusText.setTextColor(activity.themeHelper.primaryTextColor);
            activityText.setTextColor(activity.themeHelper.primaryTextColor);
        }

        private void applyTypefaces() {
            displayAddressText.setTypeface(activity.themeHelper.themeCache.getBoldFont());
            fullAddressText.setTypeface(activity.themeHelper.themeCache.getRegularFont());
            timeText.setTypeface(activity.themeHelper.themeCache.getRegularFont());
            statusText.setTypeface(activity.themeHelper.themeCache.getBoldFont());
            durationText.setTypeface(activity.themeHelper.themeCache.getRegularFont());
            activityText.setTypeface(activity.themeHelper.themeCache.getBoldFont());
        }

        /**
         * GONE is turned into INVISIBLE so the activity and duration labels keep their space and
         * the row height stays the same; only the status line itself can be removed.
         */
        private void setContentVisibility(int visible) {
            if (visible == View.GONE) visible = View.INVISIBLE;
            activityText.setVisibility(visible);
            durationText.setVisibility(visible);
        }

        /**
         * Applies the value to the status line and, through setContentVisibility, to the labels,
         * so passing GONE removes the line but only hides the labels.
         */
        private void setLineVisibility(int visible) {
            statusLine.setVisibility(visible);
            setContentVisibility(visible);
        }

        /**
         * Shows the title above the full address when either is non-empty; optString returns an
         * empty string for a missing key, so an absent field counts as empty, and a point without
         * a title hides the title view. A null point, or one with neither field, shows the
         * no-address placeholder in the hint colour and removes the full-address line. Both
         * branches set visibility and colour, so a reused row is fully reset.
         */
        private void bindAddress(JSONObject point) {
            if (point != null && (!point.optString("title").equals("") || !point.optString("address").equals(""))) {
                fullAddressText.setVisibility(View.VISIBLE);
                if (point.optString("title").equals(""))
                    displayAddressText.setVisibility(View.GONE);
                else {
                    displayAddressText.setText(point.optString("title"));
                    displayAddressText.setTextColor(ContextCompat.getColor(activity, R.color.black));
                    displayAddressText.setVisibility(View.VISIBLE);
                }
                fullAddressText.setText(point.optString("address"));
            } else {
                displayAddressText.setText(R.string.no_address_available);
                displayAddressText.setTextColor(ContextCompat.getColor(activity, R.color.hint_color));
                displayAddressText.setVisibility(View.VISIBLE);
                fullAddressText.setText("");
                fullAddressText.setVisibility(View.GONE);
            }
        }

        /**
         * Chunk index 1 directly after a leading "continued" chunk, unless it is a start or login,
         * gets 20 by 5 dp layout params and a white background image with both address views
         * hidden. Every other row gets the 21 dp square icon chosen by bindStatusImage and a
         * visible full address.
         */
        private void bindRowStyle(String type, int position) {
            if (position == 1 && chunks.optJSONObject(0).optString("type").equals("continued") &&
                    !type.equals("login") && !type.equals("start")) {
                ViewGroup.LayoutParams params = statusImage.getLayoutParams();
                params.width = CalronoHelper.dpToPx(20, activity);
                params.height = CalronoHelper.dpToPx(5, activity);
                statusImage.setImageResource(R.drawable.white_background);
                displayAddressText.setVisibility(View.GONE);
                fullAddressText.setVisibility(View.INVISIBLE);
                if (chunks.length() > 2 && chunks.optJSONObject(2).optString("type").equals("continued"))
                    statusLine.getBackground().setColorFilter(getStatusColor(type), PorterDuff.Mode.SRC_IN);
                else
                    statusLine.getBackground().setColorFilter(getStatusColor(type), PorterDuff.Mode.SRC_IN);
            } else {
                ViewGroup.LayoutParams params = statusImage.getLayoutParams();
                params.width = CalronoHelper.dpToPx(21, activity);
                params.height = CalronoHelper.dpToPx(21, activity);
                statusImage.setLayoutParams(params);
                bindStatusImage(type, position);
                statusImage.setVisibility(View.VISIBLE);
                fullAddressText.setVisibility(View.VISIBLE);
                // For the row just before a trailing "continued" chunk, SRC_IN tints only the
                // opaque pixels of the line's background; elsewhere SRC paints the status colour
                // over the whole background. With 5 chunks this is index 3 when chunk 4 is
                // continued.
                if (position == chunks.length() - 2 && chunks.optJSONObject(position + 1).optString("type").equals("continued"))
                    statusLine.getBackground().setColorFilter(getStatusColor(type), PorterDuff.Mode.SRC_IN);
                else
                    statusLine.getBackground().setColorFilter(getStatusColor(type), PorterDuff.Mode.SRC);
            }
            activityText.setTextColor(getStatusTextColor(type));
        }

        /**
         * Order matters: the style is set first, then the line and labels are made visible so a
         * reused row starts from a known state, and only then are labels hidden or filled. Start,
         * login, stop and logout rows carry no duration, so their labels are hidden; a start or
         * login that is the last chunk also loses its line, e.g. index 4 of 5 chunks.
         */
        private void bindRow(String type, int position, JSONObject item) {
            bindRowStyle(type, position);
            setLineVisibility(View.VISIBLE);
            if (type.equals("start") || type.equals("login") || type.equals("stop") || type.equals("logout")) {
                if (position == chunks.length() - 1 && (type.equals("start") || type.equals("login")))
                    setLineVisibility(View.GONE);
                else
                    setContentVisibility(View.GONE);
            } else
                bindDuration(item, type);
        }

        /**
         * eDate arrives as dd-MM-yyyy HH:mm:ss and is rewritten into an ISO-style pattern that
         * Joda's DateTime constructor can parse. A row on the same local date as the fragment's
         * fromDate shows only the time; others add day, month and year. The text is lowercased, so
         * "09:30 PM" is shown as "09:30 pm".
         */
        private void bindTime(String type, String eDate, JSONObject item) {
            bindStatus(type, item);
            String endDate = DateUtils2.convertDateFormat(eDate, "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            final DateTime datetime = new DateTime(endDate);
            String date;
            if (fragment.fromDate.toLocalDate().equals(datetime.toLocalDate())) {
                date = CalronoHelper.formatDateTime(datetime, "hh:mm a");
            } else {
                date = CalronoHelper.formatDateTime(datetime, "dd MMM, yyyy hh:mm a");
            }
            if (date != null)
                timeText.setText(date.toLowerCase());
        }

        /**
         * Chooses the point and date to show from the chunk type: start and login use start_point
         * and start_date, while other types use end_point and end_date. Stationary chunks are
         * handled separately below.
         */
        @Override
        public void bind(int position) {
            super.bind(position);
            JSONObject item = chunks.optJSONObject(position);
            JSONObject point;
            String type = item.optString("type"), endDate = item.optString("end_date");
            switch (type) {
                case "start":
                case "login":
                    point = item.optJSONObject("start_point");
                    endDate = item.optString("start_date");
                    break;
                case "stationary":
                    // A stationary chunk takes its location from the neighbouring chunk
                    if (position > 0) {
                        JSONObject nextObject = chunks.optJSONObject(position - 1);
                        point = getPointObject(nextObject, false);
                    } else {
                        JSONObject previousObject = chunks.optJSONObject(position + 1);
                        point = previousObject != null ? getPointObject(previousObject, true) : null;
                    }
                    break;
                default:
                    point = item.optJSONObject("end_point");
                    break;
            }
            // A logout address, when present, overrides whatever point the type selected above.
            if (item.optBoolean("isLoggedOut")) {
                if (item.has("logout_address"))
                    point = item.optJSONObject("logout_address");
            }
            // bindTime also sets the status badge; bindRow runs last because it fixes the final
            // visibility of the line and labels.
            bindTime(type, endDate, item);
            bindAddress(point);
            bindRow(type, position, item);
        }
    }

    /**
     * Control row shown in place of the first chunk when isLoggedInItem holds: a coloured status
     * line, an activity label and either a start or a stop button, plus two views pulsed from
     * onViewAttachedToWindow.
     */
    private class StopViewHolder extends TripViewHolder {

        TextView activityText;
        ImageView stopButton;
        ImageView startButton;
        View statusLine, pulseView1, pulseView2;

        StopViewHolder(View view) {
            super(view);
            bindViews();
            setListeners();
            pulseView1 = itemView.findViewById(R.id.view1);
            pulseView2 = itemView.findViewById(R.id.view2);
        }

        private void bindViews() {
            statusLine = itemView.findViewById(R.id.statusLine);
            stopButton = (ImageView) itemView.findViewById(R.id.stopBtn);
            startButton = (ImageView) itemView.findViewById(R.id.startBtn);
            activityText = (TextView) itemView.findViewById(R.id.activityTxt);
        }

        /**
         * A single tap on start asks the fragment to start a trip.
         */
        View.OnClickListener startClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.startTrip();
            }
        };


        /**
         * A plain tap on stop ends nothing; it only shows the stop-trip hint as a long toast.
         */
        View.OnClickListener stopInfoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(activity, R.string.stop_trip_info_txt, Toast.LENGTH_LONG).show();
            }
        };

        // Stopping a trip requires a long press
        View.OnLongClickListener stopLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clicks are switched off before stopTrip runs, so a second long press on this row
                // cannot fire it again; bind turns them back on the next time the holder is bound.
                stopButton.setClickable(false);
                stopButton.setLongClickable(false);

                fragment.stopTrip();
                return true;
            }
        };

        private void setListeners() {
            startButton.setOnClickListener(startClickListener);
            stopButton.setOnClickListener(stopInfoClickListener);
            stopButton.setOnLongClickListener(stopLongClickListener);
        }

        /**
         * Pulses both views with the same scale parameters and a 2000 ms duration, the second
         * starting 1000 ms after the first through postDelayed.
         */
        void animatePulse() {
            int duration = 2000, delay = 1000;
            TrackingHelper.startPulseAnimation(pulseView1, 0.5f, 0.5f, 1.0f, 1.0f, duration);
            pulseView2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TrackingHelper.startPulseAnimation(pulseView2, 0.5f, 0.5f, 1.0f, 1.0f, duration);
                }
            }, delay);
        }

        /**
         * Clickability is reset first because the long-press handler turns it off on this holder.
         * An "on the move" chunk shows the in-progress label and the stop button; any other type
         * shows its raw type and the start button. The other button is made INVISIBLE, so it keeps
         * its layout space.
         */
        @Override
        public void bind(int position) {
            super.bind(position);
            startButton.setClickable(true);
            stopButton.setClickable(true);
            stopButton.setLongClickable(true);
            JSONObject item = chunks.optJSONObject(position);
            String type = item.optString("type");
            if (type.equals("on the move"))
                activityText.setText(R.string.in_progress);
            else
                activityText.setText(type);
            statusLine.setBackgroundColor(getStatusColor(type));
            activityText.setTextColor(getStatusTextColor(type));
            if (type.equals("on the move")) {
                stopButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
                stopButton.setClickable(true);
            } else {
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                startButton.setClickable(true);
            }
        }
    }

    /**
     * Row for a "continued" chunk at either end of the list, showing which side the activity
     * carries over to and, when the chunk has a start_date, the day the login began.
     */
    private class ContinuedViewHolder extends TripViewHolder {
        TextView continuedText, loggedInTitle;

        ContinuedViewHolder(View view) {
            super(view);
            continuedText = (TextView) view.findViewById(R.id.continuedText);
            loggedInTitle = (TextView) view.findViewById(R.id.loggedInTitle);

            continuedText.setTextColor(activity.themeHelper.primaryTextColor);
            loggedInTitle.setTextColor(activity.themeHelper.secondaryTextColor);
            continuedText.setTypeface(activity.themeHelper.themeCache.getRegularFont());
            loggedInTitle.setTypeface(activity.themeHelper.themeCache.getRegularFont());
        }

        /**
         * Position is a chunk index: chunk 0 reads continued to tomorrow, the last chunk reads
         * continued from yesterday, and the generic continued string covers any other index.
         * start_date is reformatted from dd-MM-yyyy HH:mm:ss to MMM dd, yyyy for the logged-in
         * line.
         */
        @Override
        public void bind(int position) {
            super.bind(position);
            String continuedString = activity.getString(R.string.continued);
            if (position == 0)
                continuedString = activity.getString(R.string.continued_to_tomorrow);
            if (position == chunks.length() - 1)
                continuedString = activity.getString(R.string.continued_from_yesterday);
            continuedText.setText(continuedString);
            if (chunks.optJSONObject(position).has("start_date")) {
                String output = CalronoHelper.reformatDateStr(chunks.optJSONObject(position).optString("start_date"),
                        "dd-MM-yyyy HH:mm:ss", "MMM dd, yyyy");
                loggedInTitle.setText(activity.getString(R.string.logged_in_on_date, output));
            }
        }
    }

    /**
     * Header row with the day's totals, taken from the summary object rather than added up from
     * the chunks.
     */
    private class SummaryViewHolder extends TripViewHolder {
        TextView tripsCountText, distanceText, durationText, tripsLabel, distanceLabel, durationLabel;

        SummaryViewHolder(View view) {
            super(view);
            bindViews(view);
            applyTypefaces();
        }

        private void bindViews(View view) {
            tripsCountText = (TextView) view.findViewById(R.id.noOfTrips);
            distanceText = (TextView) view.findViewById(R.id.total_distance);
            durationText = (TextView) view.findViewById(R.id.duration);
            tripsLabel = (TextView) view.findViewById(R.id.num_of_trips_txt);
            distanceLabel = (TextView) view.findViewById(R.id.total_distance_txt);
            durationLabel = (TextView) view.findViewById(R.id.total_duration_txt);
        }

        private void applyTypefaces() {
            tripsCountText.setTypeface(activity.themeHelper.themeCache.getBoldFont());
            distanceText.setTypeface(activity.themeHelper.themeCache.getBoldFont());
            durationText.setTypeface(activity.themeHelper.themeCache.getBoldFont());
            tripsLabel.setTypeface(activity.themeHelper.themeCache.getRegularFont());
            distanceLabel.setTypeface(activity.themeHelper.themeCache.getRegularFont());
            durationLabel.setTypeface(activity.themeHelper.themeCache.getRegularFont());
        }

        /**
         * Ignores the position it receives, which is -1 for the header. trips_count is shown in
         * its string form, and total_distance and duration go through the shared formatters,
         * reading 0 when missing.
         */
        @Override
        public void bind(int position) {
            super.bind(position);
            tripsCountText.setText(summary.optString("trips_count"));
            distanceText.setText(CalronoHelper.formatDistance(summary.optLong("total_distance")));
            durationText.setText(CalronoHelper.formatDuration(summary.optLong("duration")));
        }
    }
}
