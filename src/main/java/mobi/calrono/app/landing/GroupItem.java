/*
 * Shows one page of follow suggestions, using either the user adapter or the channel adapter owned
 * by the host SuggestionActivity, and lets the user follow every listed suggestion at once.
 * Tapping the bottom bar collects each suggestion's _id, marks each entry as followed in the
 * shared adapter data, redraws the list, and then sends all the ids in one bulk follow request.
 */
package mobi.calrono.app.landing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.PostCallback;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupItem extends Fragment {

    SuggestionActivity activity;
    /**
     * Decides which of the activity's adapters this page shows. It is read only once, in
     * onCreateView, so it must be set before the view is created.
     */
    boolean usersMode;

    SuggestionAdapter adapter;
    ListView listView;
    LinearLayout bottomLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestion_fragment, container, false);
        // The host must be a SuggestionActivity, because the cast fails for any other activity.
        activity = (SuggestionActivity) getActivity();
        listView = (ListView) v.findViewById(R.id.suggestionList);
        listView.setDivider(null);
        bottomLayout = v.findViewById(R.id.bottomLayout);
        if (usersMode) {
            adapter = activity.userAdapter;
        } else {
            adapter = activity.channelAdapter;
        }
        listView.setAdapter(adapter);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = usersMode ? "users" : "channels";
                JSONArray jsonArray = new JSONArray();
                JSONObject param = new JSONObject();
                for (int i = 0; i < adapter.suggestions.length(); i++) {
                    jsonArray.put(adapter.suggestions.optJSONObject(i).optString("_id"));
                    CalronoHelper.putSafe(adapter.suggestions.optJSONObject(i), "following", Boolean.TRUE);
                }
                // The list is redrawn before the request goes out, so the followed state shows at
                // once, and the callback below does not change it.
                adapter.notifyDataSetChanged();
                CalronoHelper.putSafe(param, key, jsonArray);

                FeedViewUtils.bulkFollowUsers(activity, param, new PostCallback() {
                    @Override
                    public void onResult(String response, int responseCode) {

                    }
                });
            }
        });
        return v;
    }
}
