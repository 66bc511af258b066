/*
 * Shared base for the timeline row holders. Its constructor looks up every view a row may contain
 * and creates the date formats, and bindCommon fills an activity row from one JSON entry. The date
 * and loader holders never call bindCommon, so views missing from their layouts can stay null
 * without harm.
 */
package mobi.calrono.appsv2.activityTimeline.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    protected TextView timeView;
    protected TextView actionView;
    protected TextView infoView;
    protected TextView nameView;
    protected TextView appNameView;
    protected SemiBoldAutoHideTextView stageNameView;
    protected SemiBoldAutoHideTextView ownerView;
    protected TextView defaultImageTextView;
    protected TextView designationView;
    protected ImageView imageView;
    protected SimpleDateFormat dateTimeFormat;
    protected SimpleDateFormat timeFormat;

    BaseViewHolder(View view) {
        super(view);

        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        // Two-line time, with the hour and minute above the AM/PM marker, which bindCommon
        // lowercases. E.g. 9:05 PM becomes "09:05", a line break, then "pm".
        timeFormat = new SimpleDateFormat("hh:mm\na", Locale.US);

        this.timeView = view.findViewById(R.id.time);
        this.actionView = view.findViewById(R.id.action);
        this.infoView = view.findViewById(R.id.info);
        this.nameView = view.findViewById(R.id.name);
        this.appNameView = view.findViewById(R.id.appName);
        this.stageNameView = view.findViewById(R.id.stageName);
        this.ownerView = view.findViewById(R.id.owner);
        this.defaultImageTextView = view.findViewById(R.id.defaultImageText);
        this.designationView = view.findViewById(R.id.desig);
        this.imageView = view.findViewById(R.id.image);
    }

    /**
     * Returns the filepath of the first logo entry, or null when the logo array is missing or
     * empty, so the caller falls back to initials.
     */
    private String getLogoPath(JSONObject profileObj) {
        JSONArray logoArr = profileObj.optJSONArray("logo");
        if(logoArr != null && logoArr.length() > 0) {
            JSONObject logoObj = logoArr.optJSONObject(0);
            if(logoObj != null) {
                return logoObj.optString("filepath");
            }
        }
        return null;
    }

    /**
     * Customer and contact entries get an empty app label; others show app_name capitalised.
     */
    private String getAppLabel(JSONObject jsonObject) {
        String label =  jsonObject.optString("app_code").equals("customers") || jsonObject.optString("app_code").equals("contacts")
                ? ""
                : FeedViewUtils.capitalize(jsonObject.optString("app_name"));
        return label;
    }

    /**
     * Returns the first designation, or an empty string when the array is missing or empty.
     */
    private String getDesignation(JSONObject userObj) {
        JSONArray designations = userObj.optJSONArray("designations");
        if(designations != null && designations.length() > 0) {
            return designations.optString(0);
        }
        return "";
    }

    /**
     * Every view is set on each bind, including the clears in the else branches, because recycled
     * holders would otherwise keep a previous entry's text or image.
     */
    public void bindCommon(JSONObject jsonObject) {
        actionView.setText(FeedViewUtils.capitalize(jsonObject.optString("action_type_lbl")));
        stageNameView.setText(FeedViewUtils.capitalize(jsonObject.optString("stage_name")));
        appNameView.setText(getAppLabel(jsonObject));

        if(jsonObject.optJSONObject("subject") != null) {
            nameView.setText(FeedViewUtils.capitalize(jsonObject.optJSONObject("subject").optString("name")));
            String logoPath = getLogoPath(jsonObject.optJSONObject("subject"));
            if (logoPath != null) {
                this.defaultImageTextView.setText("");
                ImageLoader.loadMedium(logoPath, imageView);
            } else {
                // Drops any bitmap left from a previous entry before the initials are set.
                imageView.setImageBitmap(null);
                this.defaultImageTextView.setText(FeedViewUtils.getInitials(jsonObject.optJSONObject("subject").optString("name")));
            }
        } else {
            nameView.setText("");
            imageView.setImageBitmap(null);
            defaultImageTextView.setText("");
        }

        if(jsonObject.optJSONObject("user") != null) {
            ownerView.setText(FeedViewUtils.capitalize(jsonObject.optJSONObject("user").optString("name")));
            designationView.setText(getDesignation(jsonObject.optJSONObject("user")));
        } else {
            ownerView.setText("");
            designationView.setText("");
        }

        // If created_at fails to parse, the time text is cleared; the info text does not depend
        // on it.
        this.infoView.setText(FeedViewUtils.getInitials(jsonObject.optString("app_name")));
        try {
            // created_at is normalised by DateStringConverter, parsed as dd-MM-yyyy HH:mm:ss, then
            // re-rendered as the two-line time.
            this.timeView.setText(timeFormat.format(
                    dateTimeFormat.parse(DateStringConverter.convert(jsonObject.optString("created_at"))))
                    .toLowerCase());
        } catch (Exception e) {
            this.timeView.setText("");
            e.printStackTrace();
        }
    }

    public abstract void bind(JSONObject jsonObject);
}
