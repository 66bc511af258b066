/*
 * Shows a group's description and pins as chips inside GroupsDetailActivity, fed by a LiveData
 * query on the local Room database for the activity's groupId. A "pins" argument holding a JSON
 * array string turns on picking mode. In picking mode, selected pins are filled, and any tap sets
 * an activity result with the pin and finishes. Without the argument, taps open tag search with
 * the group's id and name. onCreateView builds the view once and assigns the activity before
 * loading pins and observing, because observeGroup reads activity.groupId.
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
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.ActivityLauncher;

import org.json.JSONArray;

public class GroupDetailsFragment extends Fragment {

    View rootView;
    TextView descriptionView;
    FlexboxLayout tagsLayout;
    GroupsDetailActivity activity;
    private JSONArray selectedPins;

    private void loadPins() {
        final Bundle args = getArguments();
        if (args != null && args.containsKey("pins"))
            selectedPins = CalronoHelper.parseJsonArray(getArguments().getString("pins"));
    }

    /**
     * Subscribes with the fragment as lifecycle owner. Each non-null emission rewrites the
     * description and rebuilds every chip from scratch.
     */
    private void observeGroup() {
        // Needs activity already set, since both the application context and groupId come from it.
        CalronoDBTools.getInstance(activity.getApplicationContext()).getEventDao().getGroup(activity.groupId).observe(this, new Observer<GroupModel>() {
            @Override
            public void onChanged(final GroupModel group) {
                // A null emission leaves the current description and chips unchanged.
                if (group != null) {
                    if (group.getDescription() != null && !group.getDescription().equals(""))
                        descriptionView.setText(group.getDescription());
                    else
                        descriptionView.setText(R.string.no_description_added_yet);
                    // Removing the old chips before adding new ones keeps re-emissions from
                    // duplicating them.
                    tagsLayout.removeAllViews();
                    if (group.getPins() != null) {
                        for (int i = 0; i < group.getPins().size(); i++) {
                            final View pinView = getLayoutInflater().inflate(R.layout.projects_custom_tags_item, null, false);
                            ((TextView) pinView.findViewById(R.id.tagTxt)).setText(group.getPins().get(i));
                            // A pin that containsId finds in selectedPins gets white text on
                            // filled blue; every other pin gets the blue outline.
                            if (selectedPins != null && FeedViewUtils.containsId(group.getPins().get(i), selectedPins)) {
                                ((TextView) pinView.findViewById(R.id.tagTxt)).setTextColor(Color.WHITE);
                                ((TextView) pinView.findViewById(R.id.tagTxt)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.rounded_calrono_blue_shape));
                            } else {
                                ((TextView) pinView.findViewById(R.id.tagTxt)).setTextColor(ContextCompat.getColor(activity, R.color.calrono_blue));
                                ((TextView) pinView.findViewById(R.id.tagTxt)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.rounded_white_shape_blue_stroke));
                            }
                            // Final copy of the index for the listener, which looks the pin up
                            // again on the group captured in this emission.
                            final int tagPosition = i;
                            ((TextView) pinView.findViewById(R.id.tagTxt)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Browse mode opens tag search for the tapped text with the
                                    // group's id and name.
                                    if (selectedPins == null) {
                                        ActivityLauncher.openTagSearch(getActivity(), ((TextView) view).getText().toString(), "channel", group.getId(), group.getName());
                                    } else if (FeedViewUtils.containsId(group.getPins().get(tagPosition), selectedPins)) {
                                        // Picking mode sends type false for a pin already in the
                                        // selection and true otherwise, then the host finishes
                                        // with RESULT_OK.
                                        Intent data = new Intent();
                                        data.putExtra("pin", group.getPins().get(tagPosition));
                                        data.putExtra("type", false);
                                        activity.setResult(Activity.RESULT_OK, data);
                                        activity.finish();
                                    } else {
                                        Intent data = new Intent();
                                        data.putExtra("pin", group.getPins().get(tagPosition));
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
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view and registers the observer; later calls return the
        // cached root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.channel_home, container, false);
            // Assigned before observeGroup, which dereferences it.
            activity = ((GroupsDetailActivity) getActivity());
            loadPins();
            descriptionView = rootView.findViewById(R.id.description);
            tagsLayout = rootView.findViewById(R.id.tagsList);
            observeGroup();
        }
        return rootView;
    }
}
