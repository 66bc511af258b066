/*
 * Displays a read-only horizontal run of tag labels taken from the lbl of each object in a JSON
 * array. A new array passed to setTags takes effect only after the caller notifies the adapter,
 * and there is no way to remove a tag from here.
 */
package mobi.calrono.appsv2.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.app.views.AutoHideTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    JSONArray tags;

    public TagAdapter(JSONArray tags) {
        this.tags = tags;
    }

    public void setTags(JSONArray tags) {
        this.tags = tags;
    }

    @Override
    public int getItemCount() {
        // The activity may return null for a filter with no saved tags; that shows nothing.
        if (tags == null)
            return 0;

        return tags.length();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        TagViewHolder vh = (TagViewHolder) holder;
        vh.bind(i);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_item, null, false);
        return new TagViewHolder(view);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        AutoHideTextView tagText;

        public TagViewHolder(View itemView) {
            super(itemView);

            tagText = itemView.findViewById(R.id.tag);

        }

        public void bind(int i) {

            // Entries that are not objects leave the text untouched.
            JSONObject selectedObject = tags.optJSONObject(i);
            if(selectedObject != null)
            tagText.setText(selectedObject.optString("lbl"));

        }
    }




}
