/*
 * Shows one category's selectable tags in a flex-wrapped RecyclerView driven by TagsAdapter.
 * loadCategory must run before the view is created. At that point onCreateView copies the category
 * name, id, min and max counts and the tag list into a new adapter.
 */
package mobi.calrono.appsv2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;

import mobi.calrono.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionFragment extends Fragment {
    public int minSelect;
    public String categoryName;
    RecyclerView tagsList;
    View loader;
    /**
     * Handed to the adapter by reference, so the adapter sees the same list this fragment fills.
     */
    ArrayList<OptionItem> tags = new ArrayList<>();
    private TagsAdapter adapter;
    int maxSelect;
    public String categoryId;

    private void bindViews(View view) {
        tagsList = (view.findViewById(R.id.tagsList));
        this.loader = view.findViewById(R.id.loader);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.fragment_select_suggestion, null, false);
        bindViews(view);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        layoutManager.setAlignItems(2);
        layoutManager.setJustifyContent(2);
        tagsList.setLayoutManager(layoutManager);
        adapter = new TagsAdapter(getActivity());
        adapter.setFilter(categoryName);
        adapter.tags=tags;
        adapter.selectionLimit=maxSelect;
        // The category's minimum starts the adapter's pending count, while its maximum becomes the
        // selection limit.
        adapter.pendingCount=minSelect;
        adapter.sourceId = categoryId;
        tagsList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The data is already in memory from loadCategory, so the loader is hidden at once.
        loader.setVisibility(View.GONE);
        return view;
     }

    /**
     * Each call appends to tags without clearing it, so loading twice duplicates entries. Missing
     * min and max become 0, and the category must hold a "values" array.
     */
    public void loadCategory(JSONObject category) {
        JSONObject  catConfig   = category;
        categoryName            = catConfig.optString("name");
        minSelect               = catConfig.optInt("min");
        maxSelect               = catConfig.optInt("max");
        categoryId               = catConfig.optString("_id");
        JSONArray tagsJson      = catConfig.optJSONArray("values");
        for(int i=0; i< tagsJson.length(); i++) {
            OptionItem tagItem = new OptionItem();
            // The value gets the tag's "name" and the label gets its "_id".
            tagItem.setValue(tagsJson.optJSONObject(i).optString("name"));
            tagItem.setLabel(tagsJson.optJSONObject(i).optString("_id"));
            tags.add(tagItem);
        }
    }
}
