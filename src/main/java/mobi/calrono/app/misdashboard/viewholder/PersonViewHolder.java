/*
 * Binds one dashboard row that describes a person, reading everything from a JSON row whose
 * "headers" array lists column ids. Header 0's "_id" keys the person object (name, designations,
 * optional pic_color and profile_pic_thumbnail), and headers 1 and 2, when present, key the value
 * and percentage entries. The avatar starts as a tinted circle with the name's initials. When a
 * thumbnail URL exists, ImageLoader fetches it, and its callback clears the tint and hides the
 * initials. Filter, download and item-update hooks are empty here.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.Random;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.app.views.SemiBoldAutoHideTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonViewHolder extends DashboardViewHolder {
    public CircularImageView image;
    public SemiBoldAutoHideTextView name;
    public String profilePicUrl;
    public AutoHideTextView designation;
    public TextView nameInitials;
    public TextView value;
    public TextView percentage;
    private final Drawable defaultImage;

    public PersonViewHolder(View itemView) {
        super(itemView);
        this.name = (SemiBoldAutoHideTextView) itemView.findViewById(R.id.name);
        this.value = (TextView) itemView.findViewById(R.id.value);
        this.percentage = (TextView) itemView.findViewById(R.id.percentage);
        this.image = (CircularImageView) itemView.findViewById(R.id.image);
        this.designation = (AutoHideTextView) itemView.findViewById(R.id.designation);
        this.nameInitials = (TextView) itemView.findViewById(R.id.nameInitials);
        // Captured from the inflated layout before any bind, so rows without a thumbnail can put
        // the placeholder back on a recycled holder that earlier loaded a picture.
        this.defaultImage = this.image.getDrawable();

    }


    @Override
    public void openFilter(int pos, JSONObject reqObj, JSONObject currentFilter) {

    }

    @Override
    public void bind(JSONObject obj, WidgetsFragment frag, int pos) {
        this.position = pos;
        JSONArray headers = obj.optJSONArray("headers");
        // With exactly two headers, column 1 goes into the percentage view and the value view is
        // hidden. For headers [person, pct], the view shows obj[pct._id].value.
        if (headers.length() == 2) {
            this.value.setVisibility(View.GONE);
            this.percentage.setVisibility(View.VISIBLE);
            JSONObject percentageHeader = headers.optJSONObject(1);
            this.percentage.setText(obj.optJSONObject(percentageHeader.optString("_id")).optString("value"));
        } else if (headers.length() > 2) {
            this.percentage.setVisibility(View.VISIBLE);
            this.value.setVisibility(View.VISIBLE);
            JSONObject valueHeader = headers.optJSONObject(1);
            this.value.setText(obj.optJSONObject(valueHeader.optString("_id")).optString("value"));
            JSONObject percentageHeader = headers.optJSONObject(2);
            this.percentage.setText(obj.optJSONObject(percentageHeader.optString("_id")).optString("value"));
        } else {
            this.percentage.setVisibility(View.GONE);
            this.value.setVisibility(View.GONE);
        }

        // Column 0 is required: its "_id" must name an object in the row, or the chained calls
        // below fail.
        JSONObject headerObject = headers.optJSONObject(0);
        this.designation.setText(obj.optJSONObject(headerObject.optString("_id")).optString("designations"));

        this.name.setText(obj.optJSONObject(headerObject.optString("_id")).optString("name"));
        // An explicit pic_color wins; Color.parseColor throws IllegalArgumentException if the
        // string is not a colour it recognises.
        if (obj.optJSONObject(headerObject.optString("_id")).has("pic_color")) {
            this.image.setColorFilter(Color.parseColor(obj.optJSONObject(headerObject.optString("_id")).optString("pic_color")));
        } else {
            // A fresh random palette entry is picked on every bind, so the same person's tint can
            // change when the row is rebound.
            int idx = new Random().nextInt(ThemeColors.PALETTE.length);
            this.image.setColorFilter(Color.parseColor(ThemeColors.PALETTE[idx]));
        }
        // Reset to visible on every bind because a recycled holder may still carry the INVISIBLE
        // state set by an earlier successful load.
        this.nameInitials.setVisibility(View.VISIBLE);
        this.nameInitials.setText(FeedViewUtils.getInitials(obj.optJSONObject(headerObject.optString("_id")).optString("name")));
        if (obj.optJSONObject(headerObject.optString("_id")).has("profile_pic_thumbnail")) {
            this.profilePicUrl = obj.optJSONObject(headerObject.optString("_id")).optString("profile_pic_thumbnail");
            // Once the picture loads, drop the color tint and hide the initials
            Callback cb = new Callback() {
                @Override
                public void onSuccess() {
                    image.clearColorFilter();
                    nameInitials.setVisibility(View.INVISIBLE);
                }

                // On failure the tint and initials stay as the visible avatar.
                @Override
                public void onError(Exception e) {
                }
            };
            ImageLoader.loadFullWithCallback(profilePicUrl, image, cb);
        } else {
            // No thumbnail: restore the layout's original drawable so the initials show over the
            // tint.
            this.image.setImageDrawable(defaultImage);
        }
    }

    @Override
    public void markDownloading(JSONArray currentData, int pos) {

    }

    @Override
    public void updateItem(JSONObject item, int pos) {

    }
}
