/*
 * Lets the user pick tags for one suggestion group and posts the choice. onCreateView reads the
 * arguments (preselected values, title, group id), requests suggestions, and sets up a flexbox
 * list whose adapter starts with the preselected names. The response handler keeps only the group
 * whose _id matches groupId, filling the adapter's tags and min/max limits. Tapping Done sends the
 * selected labels keyed by groupId and, on success, returns the selected tags as JSON in the
 * "tags" extra and finishes the activity. setAccount must be called before the view is created,
 * because the request reads account.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.FeedsApi;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionsFragment extends Fragment {

    /**
     * Holds the tag items, the selected names and the min/max limits set from the response.
     */
    private TagsAdapter adapter;

    RecyclerView tagsList;

    /**
     * Preselected entries from the "values" argument; getSelectedNames reads their "name" fields.
     */
    private JSONArray values;



    View loader;

    public JSONObject account;

    String title = "";

    /**
     * Matched against each suggestion group's _id, and used as the only key of the submitted
     * object.
     */
    String groupId = "";

    public SuggestionsFragment(){

    }

    private void closePage(View view) {
        getActivity().finish();
    }

    /**
     * An item counts as selected when its value (the name) is in adapter.selectedTags. Its label
     * (the _id) goes into the request, and both go into the result. With groupId "g" and a
     * selected item labelled "a1" with value "Music", bulkData is {"g":["a1"]} and the "tags"
     * extra is [{"name":"Music","_id":"a1"}].
     */
    private void submitSelection() {
        JSONArray tags = new JSONArray();

        JSONObject tagList = new JSONObject();

        final JSONArray selectedTags = new JSONArray();

        for (int i=0; i<adapter.tags.size(); i++){
            if (adapter.selectedTags.contains(adapter.tags.get(i).getValue())){
                tags.put(adapter.tags.get(i).getLabel());
                JSONObject obj = new JSONObject();
                CalronoHelper.putSafe(obj, "name", adapter.tags.get(i).getValue());
                CalronoHelper.putSafe(obj, "_id", adapter.tags.get(i).getLabel());

                selectedTags.put(obj);
            }
        }

        CalronoHelper.putSafe(tagList, groupId, tags);

        JsonObject data = new JsonObject();
        data.addProperty("data", tagList.toString());

        MultipartBody requestFile = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", tagList.toString()).build();

        // Only success closes the page; network errors, failures and error messages leave it open
        // with its selection.
        RetrofitFactory.createRetrofit(getActivity()).create(FeedsApi.class).getSocialInterests(requestFile).enqueue(new Callback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement response) {
                Intent it = new Intent();
                it.putExtra("tags", selectedTags.toString());

                Activity activity = getActivity();
                // The response can arrive after the fragment has left its activity, and in that
                // case no result is set.
                if (activity == null) {
                    return;
                }
                activity.setResult(Activity.RESULT_OK, it);
                activity.finish();
            }

            @Override
            public void onNetworkError(IOException e) {
            }

            @Override
            public void onFailure(Throwable t) {
            }

            @Override
            public void onError(String message) {

            }
        });

    }

    /**
     * Without arguments, values stays null and title and groupId keep their empty defaults.
     */
    private void readArguments() {
        if(getArguments() != null) {
            values = CalronoHelper.parseJsonArray(getArguments().getString("values"));
            title = getArguments().getString("name");
            groupId =  getArguments().getString("_id");
        }
    }

    /**
     * Sends an empty JSON object as bulkData along with the account and user ids from account, so
     * account must be non-null.
     */
    private void loadSuggestions() {
        JsonElement data = new JsonObject();
        MultipartBody requestFile = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", data.toString()).build();

        RetrofitFactory.createRetrofit(getActivity()).create(FeedsApi.class).getSuggestions(requestFile, account.optString("accountId"), account.optString("userId"))
                .enqueue(new Callback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement response) {
                loader.setVisibility(View.GONE);
                JSONObject resultData = CalronoHelper.parseJson(response.toString());
                JSONObject requestObject = resultData.optJSONObject("result");
                JSONArray suggestedFields = requestObject.optJSONArray("suggestions");
                for(int i=0; i<suggestedFields.length(); i++){
                    if (suggestedFields.optJSONObject(i).optString("_id").equals(groupId)){
                        // optInt yields 0 when min or max is missing.
                        adapter.pendingCount = suggestedFields.optJSONObject(i).optInt("min");
                        adapter.selectionLimit = suggestedFields.optJSONObject(i).optInt("max");
                        JSONArray values = suggestedFields.optJSONObject(i).optJSONArray("values");
                        for (int j=0; j<values.length(); j++) {
                            OptionItem item = new OptionItem();
                            // The label holds the _id and the value holds the name;
                            // submitSelection and getSelectedNames rely on this mapping.
                            item.setLabel(values.optJSONObject(j).optString("_id"));
                            item.setValue(values.optJSONObject(j).optString("name"));
                            adapter.tags.add(item);
                        }
                    }
                }

                // A single refresh after every matching group has been added.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNetworkError(IOException e) {
                showLoadError();
            }

            @Override
            public void onFailure(Throwable t) {
                showLoadError();
            }

            @Override
            public void onError(String message) {
                showLoadError();
            }
        });
    }

    /** The loader's context stays usable after the fragment is detached. */
    private void showLoadError() {
        loader.setVisibility(View.GONE);
        Toast.makeText(loader.getContext(), R.string.errorToast, Toast.LENGTH_SHORT).show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews runs before loadSuggestions because the callbacks use loader, and
        // readArguments runs before it because the response is filtered by groupId. The adapter is
        // assigned further down, before this method returns, and the success handler dereferences
        // it.
        View rootView = inflater.inflate(R.layout.fragment_select_suggestions, container, false);
        bindViews(rootView);
        readArguments();
        loadSuggestions();

        FlexboxLayoutManager manager = new FlexboxLayoutManager(getActivity());

        manager.setAlignItems(2);

        manager.setJustifyContent(2);

        tagsList.setLayoutManager(manager);

        adapter = new TagsAdapter(getActivity());

        // Preselecting by name makes response items whose name matches a passed value appear
        // selected and be included by submitSelection.
        adapter.selectedTags = this.getSelectedNames();

        tagsList.setAdapter(adapter);

        setHasOptionsMenu(true);
        return rootView;
    }

    private void bindViews(View rootView) {
        tagsList = rootView.findViewById(R.id.tagsList);
        loader = rootView.findViewById(R.id.loader);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.filter_page_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.action_done);
        View menuItemView  = menuItem.getActionView();

        TextView menuItemText = menuItemView.findViewById(R.id.menuItemText);
        menuItemText.setText(getString(R.string.select));
        menuItemText.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ripple_menu_item));
        menuItemText.setOnClickListener(v -> onDoneClicked(v));

        ToolbarStyler toolbarStyler = ((BaseActivity)getActivity()).getContentHelper();
        CachedTheme.getInstance(getActivity(), 0);
        toolbarStyler.setNavigationIcon(ContextCompat.getDrawable(getActivity(), R.drawable.baseline_clear_white_24dp));
        toolbarStyler.setStyledTitle("Select " + this.title);
        // The navigation icon closes the page without setting a result.
        toolbarStyler.setNavigationClickListener(v ->{
            closePage(v);
        });
    }

    private void onDoneClicked(View view) {
        submitSelection();
    }


    /**
     * Returns an empty list when no values argument was given.
     */
    public List<String> getSelectedNames() {
        List<String> selectedNames = new ArrayList<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                JSONObject valueObj = values.optJSONObject(i);
                String name = valueObj.optString("name");
                selectedNames.add(name);
            }
        }

        return selectedNames;
    }

    /**
     * Must be set before onCreateView, since loadSuggestions reads it.
     */
    public void setAccount(JSONObject account) {
        this.account = account;
    }

}
