/*
 * Binds the host activity's list of login sessions to rows that show the OS name, a browser image
 * and the last-visit time. Each row's logout icon opens a confirmation dialog, then posts a logout
 * for that session's "_id". A successful response removes the session from the host's list,
 * refreshes the rows and closes the host when none are left. The adapter keeps no data of its own:
 * count and items come from activity.sessions.
 */
package mobi.calrono.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

public class WebLoginSessionsAdapter extends BaseAdapter {

    private WebLoginSessionsActivity activity;
    /**
     * These view fields point at the views of the row most recently bound, shared across all rows.
     * The theme helpers act on them, so they run only after getView has set the fields for the
     * current row.
     */
    CircularImageView browserImage;
    private ImageView logoutIcon;
    private TextView lastActiveText;
    private TextView osNameText;



    public WebLoginSessionsAdapter(WebLoginSessionsActivity activity) {
        this.activity = activity;
    }

    /**
     * Ends one session by its "_id". On a successful response, that session's row is removed. The
     * host closes once no sessions remain.
     */
    private void logoutSession(final int position) {
        // The session object is captured now, so the callback removes this same object even if
        // positions shift before the response arrives.
        final JSONObject session = getItem(position);
        JSONObject obj = new JSONObject();
        JSONObject logoutData = new JSONObject();
        CalronoHelper.putSafe(logoutData, "userid", FeedViewUtils.getUserId(activity));
        CalronoHelper.putSafe(logoutData, "account", CacheStore.getString(activity, "currentAccountId"));
        CalronoHelper.putSafe(logoutData, "sessionid", getItem(position).optString("_id"));
        CalronoHelper.putSafe(obj, "url", AppConstants.baseUrl + "calrono/logout-device-info/");
        CalronoHelper.putSafe(obj, "data", logoutData);
        new PostToServerTask(activity,
                new PostCallback() {
                    @Override
                    public void onResult(String result, int statusCode) {
                        // A status outside 200–299, or a body without "success": true, ends the
                        // callback with no change and no message.
                        if (statusCode < 200 || statusCode >= 300
                                || !CalronoHelper.parseJson(result).optBoolean("success"))
                            return;

                        // remove takes the object captured earlier. The adapter is still notified
                        // after finish so the rows match the shortened list.
                        activity.sessions.remove(session);
                        if(activity.sessions.size()<1)
                            activity.finish();
                        notifyDataSetChanged();
                        Toast.makeText(activity, "successfully logged out", Toast.LENGTH_SHORT).show();

                    }
                },2,activity.accountDetails.optString("accountId")).execute(obj);
    }

    private void loadBrowserImage(String url, ImageView logoImage) {
        ImageLoader.loadMedium(url, logoImage);
    }


    /**
     * Returning false for every position keeps rows from being selectable list items, so only the
     * logout icon inside a row reacts to taps.
     */
    @Override
    public boolean isEnabled(int arg0) {
        return false;
    }

    private void applyTextColors() {


        lastActiveText.setTextColor(activity.theme.textColor);
        osNameText.setTextColor(activity.theme.secondaryTextColor);


    }

    private void applyTypefaces() {
        lastActiveText.setTypeface(activity.theme.fonts.getRegularFont());
        osNameText.setTypeface(activity.theme.fonts.getLightFont());

    }

    /**
     * Yes logs out the session at the position bound when the icon was tapped. Cancel, and back
     * with setCancelable(true), close the dialog with no request.
     */
    private void confirmSessionLogout(String message, final int position ) {
        new AlertDialog.Builder(this.activity)
                .setMessage(message)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        logoutSession(position);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create().show();
    }
    @Override
    public JSONObject getItem(int position) {
        // Reads straight from the host's list, so the adapter only reflects changes made there
        // after notifyDataSetChanged.
        return activity.sessions.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Item ids are just positions.
        return arg0;
    }

    @Override
    public int getCount() {
        return this.activity.sessions.size();
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = convertView;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            rowView = inflater.inflate(R.layout.logged_in_accounts_list_layout, null);
        }
        // Rows are recycled, so look up this row's views and bind the listener to this position every time
        lastActiveText = (TextView) rowView.findViewById(R.id.lastActiveText);
        osNameText = (TextView) rowView.findViewById(R.id.osName);
        browserImage = (CircularImageView) rowView.findViewById(R.id.browserImage);
        logoutIcon = (ImageView) rowView.findViewById(R.id.logoutFromWeb);
        logoutIcon.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                confirmSessionLogout(activity.getString(R.string.single_device_logout_confirmation_text), position);
            }
        });


        osNameText.setText(getItem(position).optString("os_name"));
        loadBrowserImage(getItem(position).optString("image"), browserImage );

        // "last_visit" must match day-month-year with 24-hour time. Text that does not parse
        // leaves date null, and the row's last-active text is then blank.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        Date date = null;
        try {date =  sdf.parse(getItem(position).optString("last_visit"));}catch (ParseException e){e.printStackTrace();}
        long now = System.currentTimeMillis();
        String time;
        if (date == null) {
            lastActiveText.setText("");
        } else if (DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.DAY_IN_MILLIS).equals("Today") ||
                DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.DAY_IN_MILLIS).equals("Yesterday")) {
            // Only the exact strings "Today" and "Yesterday" take this branch, giving text such as
            // "Today 02:30 PM". Older visits fall to the absolute "dd-MMM-yy hh:mm a" form below.
            time = DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.DAY_IN_MILLIS) + " " + android.text.format.DateFormat.format("hh:mm a", date);
            lastActiveText.setText(time);
        } else {
            lastActiveText.setText(android.text.format.DateFormat.format("dd-MMM-yy hh:mm a", date));
        }

        // Runs after the field lookups above, so the fonts and colours land on this row's views.
        applyTypefaces();
        applyTextColors();

        return rowView;


    }
}
