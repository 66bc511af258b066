/*
 * Shows each string in a JSONArray as a filled blue chip with white text; the chips have no
 * selection state and no click handling.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;

import org.json.JSONArray;

public class SearchTagAdapter extends RecyclerView.Adapter<SearchTagAdapter.SearchTagViewHolder>
{

    /**
     * Read directly for the count and the text, so after changing it the caller must notify the
     * adapter.
     */
    public JSONArray tags;

    public SearchTagAdapter(JSONArray tags) {
        this.tags = tags;
    }

    @NonNull
    @Override
    public SearchTagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return new SearchTagViewHolder(inflater.inflate(R.layout.projects_custom_tags_search_item,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull SearchTagViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // tags must be non-null, because length() is called on it directly.
        return tags.length();
    }

    public class SearchTagViewHolder extends RecyclerView.ViewHolder{

        TextView tagText;

        public SearchTagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.tagTxt);
            // The style is set once per holder because every chip looks the same.
            tagText.setBackgroundResource(R.drawable.rounded_calrono_blue_shape);
            tagText.setTextColor(Color.WHITE);
        }

        public void bind(int position){
            // optString returns an empty string instead of throwing when the index holds no value.
            String tag  = tags.optString(position);

            tagText.setText(tag);
        }
    }
}
