package mobi.calrono.appsv2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.landing.SuggestionActivity;

/**
 * Selection is keyed by option value, while SuggestionActivity is told the option label.
 */
public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {
    public String sourceId;
    public List<String> selectedTags = new ArrayList<>();
    public ArrayList<OptionItem> tags = new ArrayList<>();
    int unselectedBackground;
    int selectedBackground;
    int selectedTextColor;
    /**
     * Stays 0 until set, and at 0 no tag can be selected.
     */
    int selectionLimit;
    int pendingCount;
    private Context context;

    public TagsAdapter(Context context) {
        this.context = context;
        selectedBackground = R.drawable.rounded_calrono_blue_shape;
        unselectedBackground = R.drawable.rounded_white_shape_blue_stroke;
        selectedTextColor = Color.WHITE;
    }

    /**
     * Does nothing. The tags list is always shown in full.
     */
    public void setFilter(String filter) {
        // No filtering is applied.
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.projects_custom_tags_item, viewGroup, false);
        return new TagViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TagViewHolder projectsTagsViewHolder, int i) {
        projectsTagsViewHolder.bind(tags.get(i));
    }


    @Override
    public int getItemCount() {
        return tags.size();
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        TextView tagText;

        public TagViewHolder(View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.tagTxt);
        }

        /**
         * Deselecting is always allowed. Selecting is refused with a toast once selectionLimit is
         * reached. SuggestionActivity is notified only when it is the context.
         */
        private void toggleTag(OptionItem item, View view) {
            if (selectedTags.contains(item.getValue())) {
                selectedTags.remove(item.getValue());
                if (context instanceof SuggestionActivity) {
                    ((SuggestionActivity) context).removeSelection(sourceId, item.getLabel());
                }
            } else {
                if (selectedTags.size() >= selectionLimit) {
                    Toast.makeText(itemView.getContext(), "Maximum of " + selectionLimit + " Allowed", Toast.LENGTH_LONG).show();
                } else {
                    selectedTags.add(item.getValue());
                    if (context instanceof SuggestionActivity) {
                        ((SuggestionActivity) context).addSelection(sourceId, item.getLabel());
                    }
                }
            }
            // Rebinds only this row so its colours match the new state.
            notifyItemChanged(getAdapterPosition());
        }

        public void bind(OptionItem item) {
            // Shows the option value, not its label.
            tagText.setText(item.getValue());
            if (selectedTags.contains(item.getValue())) {
                tagText.setBackgroundResource(selectedBackground);
                tagText.setTextColor(selectedTextColor);
            } else {
                tagText.setBackgroundResource(unselectedBackground);
                tagText.setTextColor(ContextCompat.getColor(tagText.getContext(), R.color.calrono_blue));
            }
            itemView.setOnClickListener(view -> toggleTag(item, view));

        }
    }
}
