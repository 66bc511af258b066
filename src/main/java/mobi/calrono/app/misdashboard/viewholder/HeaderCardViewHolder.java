/*
 * Shows a header row of up to three slots, each filled from one entry of the response's headers
 * array. An entry's _id names a key of the response whose object holds that slot's data. Type text
 * shows the object's value, and type user shows its name plus a round avatar with initials, a tint
 * and an optional thumbnail. bind decides how many slots are visible, and bindHeader fills one
 * slot and its image layout.
 */
package mobi.calrono.app.misdashboard.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.Random;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.misdashboard.ThemeColors;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeaderCardViewHolder extends DashboardViewHolder {
    public TextView firstValue, secondValue, thirdValue;
    /**
     * Set for each user slot that has a thumbnail, so after bind it holds the last such address,
     * or a value left from an earlier bind.
     */
    public String profilePicUrl;
    private LinearLayout firstLayout, secondLayout, thirdLayout;
    private View firstImageLayout, secondImageLayout, thirdImageLayout;

    public HeaderCardViewHolder(View itemView) {
        super(itemView);
        firstLayout = (LinearLayout) itemView.findViewById(R.id.layout1);
        secondLayout = (LinearLayout) itemView.findViewById(R.id.layout2);
        thirdLayout = (LinearLayout) itemView.findViewById(R.id.layout3);
        firstValue = (TextView) itemView.findViewById(R.id.value1);
        secondValue = (TextView) itemView.findViewById(R.id.value2);
        thirdValue = (TextView) itemView.findViewById(R.id.value3);
        firstImageLayout = itemView.findViewById(R.id.imageLayout1);
        secondImageLayout = itemView.findViewById(R.id.imageLayout2);
        thirdImageLayout = itemView.findViewById(R.id.imageLayout3);
        //Hide user pictures till a user type is selected
        firstImageLayout.setVisibility(View.GONE);
        secondImageLayout.setVisibility(View.GONE);
        thirdImageLayout.setVisibility(View.GONE);
    }

    /**
     * Header rows have no per-widget updates, downloading state or filter screen, so these three
     * overrides do nothing.
     */
    @Override
    public void updateItem(JSONObject widgetData, int itemPosition) {

    }

    @Override
    public void markDownloading(JSONArray data, int itemPosition) {

    }

    @Override
    public void bind(JSONObject parsedResponse, WidgetsFragment fragment, int itemPosition) {
        position = itemPosition;
        JSONArray headers = parsedResponse.optJSONArray("headers");
        // All slots are made visible first because a recycled holder may have hidden some in an
        // earlier bind.
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.VISIBLE);
        thirdLayout.setVisibility(View.VISIBLE);
        // Zero headers hide every slot; one to three fill that many slots from the left. Example:
        // two headers fill slots one and two and hide slot three.
        if (headers.length() <= 3) {
            switch (headers.length()) {
                case 0:
                    firstLayout.setVisibility(View.GONE);
                    secondLayout.setVisibility(View.GONE);
                    thirdLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    bindHeader(firstValue, parsedResponse, 0, firstImageLayout);
                    secondLayout.setVisibility(View.GONE);
                    thirdLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    bindHeader(firstValue, parsedResponse, 0, firstImageLayout);
                    bindHeader(secondValue, parsedResponse, 1, secondImageLayout);
                    thirdLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    bindHeader(firstValue, parsedResponse, 0, firstImageLayout);
                    bindHeader(secondValue, parsedResponse, 1, secondImageLayout);
                    bindHeader(thirdValue, parsedResponse, 2, thirdImageLayout);
                    break;
            }
        } else {//There are more than three
            // Only the first three headers are shown; with five, entries 3 and 4 stay unused.
            bindHeader(firstValue, parsedResponse, 0, firstImageLayout);
            bindHeader(secondValue, parsedResponse, 1, secondImageLayout);
            bindHeader(thirdValue, parsedResponse, 2, thirdImageLayout);
        }
    }

    /**
     * Fills one slot from headers[position]. A type other than text or user changes neither the
     * text nor the image layout, so both keep what an earlier bind left.
     */
    private void bindHeader(TextView textView, JSONObject parsedResponse, int position, View view) {
        JSONArray headerArray = parsedResponse.optJSONArray("headers");
        if (headerArray.optJSONObject(position).optString("type").equals("text")) {
            view.setVisibility(View.GONE);
            // The header's _id is the key of the response object whose value is shown.
            textView.setText(parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).optString("value"));
        } else if (headerArray.optJSONObject(position).optString("type").equals("user")) {
            // User slots show the image layout with the initials visible until a thumbnail loads.
            view.setVisibility(View.VISIBLE);
            CircularImageView imageView = (CircularImageView) view.findViewById(R.id.image);
            TextView nameInitials = (TextView) view.findViewById(R.id.nameInitials);
            nameInitials.setVisibility(View.VISIBLE);

            //Check if we have a pictureColor
            if(parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).has("pic_color")){
                //Set the pic_color
                imageView.setColorFilter(Color.parseColor(parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).optString("pic_color")));
            } else {
                //Pick a random color from the palette
                int color = new Random().nextInt(ThemeColors.PALETTE.length);
                // nextInt gives an index from 0 to PALETTE.length - 1. A new pick is made on each
                // bind, so the same user may get a different tint after rebinding.
                imageView.setColorFilter(Color.parseColor(ThemeColors.PALETTE[color]));
            }
            //Set the name initials for this item
            nameInitials.setText(FeedViewUtils.getInitials(parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).optString("name")));

            // Without profile_pic_thumbnail, the tinted circle with initials stays.
            if(parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).has("profile_pic_thumbnail")) {
                profilePicUrl = parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).optString("profile_pic_thumbnail");
                // On success the tint is cleared and the initials are hidden; INVISIBLE keeps
                // their space so the layout does not shift. On error nothing changes and the
                // initials stay shown.
                ImageLoader.loadFullWithCallback(profilePicUrl, imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        imageView.clearColorFilter();
                        nameInitials.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
            // The user's name becomes the slot text whether or not an image load was started.
            textView.setText(parsedResponse.optJSONObject(headerArray.optJSONObject(position).optString("_id")).optString("name"));
        }
    }

    @Override
    public void openFilter(int position, JSONObject widgetData, JSONObject data) {

    }
}
