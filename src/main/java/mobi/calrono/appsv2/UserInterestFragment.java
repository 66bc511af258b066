/*
 * Shows a user's interest tags in a RecyclerView through SuggestionListAdapter and lets a picker
 * activity replace them. Arguments from newInstance are read once, when the view is first built.
 * If the profile owner is the signed-in account, an extra entry with the user's name and add set
 * to true is appended to the list. launchSuggestionPicker sends the current list to
 * SelectSuggestionActivity under request code 1, and onActivityResult swaps in the returned tags,
 * appends the add entry again and rebuilds the adapter.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInterestFragment extends Fragment {

    JSONArray interests;
    RecyclerView suggestionList;
    View rootView;
    String userName = "",ownerId = "";
    private String reportId = "";
    SuggestionListAdapter suggestionAdapter;

    /**
     * A null label array leaves values unset in the arguments.
     */
    public static UserInterestFragment newInstance(JSONArray label,String name,String reportId,String ownerId) {
        Bundle args = new Bundle();

        if(label != null)
            args.putString("values", label.toString());

        args.putString("name", name);
        args.putString("_id", reportId);
        args.putString("userId", ownerId);

        UserInterestFragment fragment = new UserInterestFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1){

                // The returned tags replace the list outright, so the add entry that was sent to
                // the picker is present again only if it is re-appended below.
                interests = CalronoHelper.parseJsonArray(data.getStringExtra("tags"));

                // Both this check and the one in loadArguments require the host to be a
                // UserProfileActivity with accountDetails; any other host throws a
                // ClassCastException.
                if(ownerId.equals(((UserProfileActivity)getActivity()).accountDetails.optString("userId"))) {
                    JSONObject addTags = new JSONObject();
                    CalronoHelper.putSafe(addTags, "name", userName);
                    CalronoHelper.putSafe(addTags, "add", true);
                    interests.put(addTags);
                }

                suggestionAdapter = new SuggestionListAdapter(interests,this);
                suggestionList.setAdapter(suggestionAdapter);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and kept. A later onCreateView returns it without re-reading the
        // arguments or appending a second add entry.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.user_interest_fragment, null, false);

            loadArguments();

            suggestionList = (RecyclerView)rootView.findViewById(R.id.suggestionList);
            suggestionList.setLayoutManager(new LinearLayoutManager(getContext()));
            suggestionList.setHasFixedSize(true);
            suggestionList.setItemViewCacheSize(20);
            suggestionList.setDrawingCacheEnabled(true);

            suggestionAdapter = new SuggestionListAdapter(interests,this);
            suggestionList.setAdapter(suggestionAdapter);
        }

        return rootView;
    }

    public void loadArguments() {

        Bundle b = getArguments();

        if (b != null) {

            interests = CalronoHelper.parseJsonArray(b.getString("values"));
            userName = b.getString("name");
            reportId = b.getString("_id");
            ownerId = b.getString("userId");
        }

        // Only the owner gets the add entry, placed last. For example, owner u1 viewing their own
        // profile with tags [art, golf] gets [art, golf, add entry].
        if(ownerId.equals(((UserProfileActivity)getActivity()).accountDetails.optString("userId"))) {
            JSONObject addTags = new JSONObject();
            CalronoHelper.putSafe(addTags, "name", userName);
            CalronoHelper.putSafe(addTags,"add",true);
            interests.put(addTags);
        }
    }

    public void launchSuggestionPicker(){
        Intent intent = new Intent(getActivity(),SelectSuggestionActivity.class);
        intent.putExtra("name",userName);
        intent.putExtra("_id",reportId);
        // The list passed to the picker includes the add entry whenever one was appended.
        intent.putExtra("values",interests.toString());
        startActivityForResult(intent,1);
    }
}
