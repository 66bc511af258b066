/*
 * Shows a channel's description and its pins as tappable chips inside the host
 * ChannelDetailsActivity. The chips are redrawn each time the activity's channel LiveData emits.
 * An optional "pins" argument, holding a JSON array string, turns on picking mode. In picking
 * mode, pins found in that array are drawn filled, and tapping any pin hands it back to the caller
 * as the activity result and closes the activity. Without the argument, tapping a pin opens tag
 * search scoped to the channel. The layout, view lookups and observer are set up once and reused
 * when the view is recreated.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.flexbox.FlexboxLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;

public class ChannelDetailsFragment extends Fragment {

    /**
     * Cached so later onCreateView calls reuse the inflated layout and do not register a second
     * observer.
     */
    View rootView;
    TextView descriptionView;
    FlexboxLayout tagsLayout;
    ChannelDetailsActivity activity;
    /**
     * Pins the caller has already chosen. It stays null when no "pins" argument was given, and
     * null selects browse mode instead of picking mode.
     */
    private JSONArray selectedPins;

    private void loadPins() {
        if (getArguments() != null && getArguments().containsKey("pins"))
            selectedPins = CalronoHelper.parseJsonArray(getArguments().getString("pins"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.channel_home, container, false);
            loadPins();
            descriptionView = rootView.findViewById(R.id.description);
            tagsLayout = rootView.findViewById(R.id.tagsList);
            // The host must be a ChannelDetailsActivity, otherwise this cast throws; its channel
            // LiveData is the only data source here.
            activity = ((ChannelDetailsActivity) getActivity());
            // Observing with the fragment as lifecycle owner ties the subscription to the
            // fragment, so updates stop once it is destroyed.
            activity.channel.observe(this, new Observer<ChannelModel>() {
                        @Override
                        public void onChanged(final ChannelModel channel) {
                            if (channel != null) {
                                // Clearing first keeps repeated emissions from stacking duplicate
                                // chips.
                                tagsLayout.removeAllViews();
                                // A null or empty description falls back to a placeholder string.
                                if (channel.getDescription() != null && !channel.getDescription().equals(""))
                                    descriptionView.setText(channel.getDescription());
                                else
                                    descriptionView.setText(R.string.no_description_added_yet);
                                if (channel.getPins() != null) {
                                    if (channel.getPins() != null) {
                                        for (int i = 0; i < channel.getPins().size(); i++) {
                                            final View pinView = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                                            ((TextView) pinView.findViewById(R.id.tagTxt)).setText(channel.getPins().get(i));
                                            // Example: with selectedPins ["a"] and channel pins
                                            // ["a","b"], if containsId matches "a", then "a" is
                                            // drawn white on filled blue and "b" blue on a white
                                            // outlined shape.
                                            if (selectedPins != null && FeedViewUtils.containsId(channel.getPins().get(i), selectedPins)) {
                                                ((TextView) pinView.findViewById(R.id.tagTxt)).setTextColor(Color.WHITE);
                                                ((TextView) pinView.findViewById(R.id.tagTxt)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.rounded_calrono_blue_shape));
                                            } else {
                                                ((TextView) pinView.findViewById(R.id.tagTxt)).setTextColor(ContextCompat.getColor(activity, R.color.calrono_blue));
                                                ((TextView) pinView.findViewById(R.id.tagTxt)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.rounded_white_shape_blue_stroke));
                                            }
                                            // Copied into a final local so the click listener
                                            // reads this chip's own pin rather than a shared loop
                                            // variable.
                                            final int tagPosition = i;
                                            ((TextView) pinView.findViewById(R.id.tagTxt)).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Browse mode opens tag search for the tapped text,
                                                    // scoped by the channel's id and name.
                                                    if (selectedPins == null) {
                                                        ActivityLauncher.openTagSearch(getActivity(), ((TextView) view).getText().toString(), "channel", channel.getId(), channel.getName());
                                                    } else if (FeedViewUtils.containsId(channel.getPins().get(tagPosition), selectedPins)) {
                                                        // Picking mode, pin already selected: the result
                                                        // carries the pin with type false, then the activity
                                                        // closes.
                                                        Intent data = new Intent();
                                                        data.putExtra("pin", channel.getPins().get(tagPosition));
                                                        data.putExtra("type", false);
                                                        activity.setResult(Activity.RESULT_OK, data);
                                                        activity.finish();
                                                    } else {
                                                        // The pin is not yet in the selection, so the same
                                                        // result is sent with type true instead.
                                                        Intent data = new Intent();
                                                        data.putExtra("pin", channel.getPins().get(tagPosition));
                                                        data.putExtra("type", true);
                                                        activity.setResult(Activity.RESULT_OK, data);
                                                        activity.finish();
                                                    }
                                                }
                                            });
                                            tagsLayout.addView(pinView);
                                        }
                                    }
                                }
                            }
                        }
                    }
            );
        }
        return rootView;
    }
}
