/*
 * Shows tags as toggleable chips that can be filtered by name. selectedIds holds the selected tag
 * ids, and allTags holds the matching tag objects; the constructor marks every tag passed to it as
 * selected. filteredTags is the list the RecyclerView displays, and it is empty until
 * setDisplayedTags or applyFilter supplies one. A click toggles the chip's tag in both selection
 * lists and redraws it. applyFilter narrows the display by a case-insensitive substring and tells
 * the visibility listener whether an exact name match is missing.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects;

import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder> {

    /**
     * Public and replaced by reference, so any caller holding the list it passed sees it being
     * displayed.
     */
    public List<TagsDetail> filteredTags = new ArrayList<>();
    private OnVisibilityChangeListener visibilityListener;
    private OnTagClickListener tagClickListener;
    private List<TagsDetail> allTags = new ArrayList<>();
    private List<String> selectedIds = new ArrayList<>();

    public TagsAdapter(List<TagsDetail> tags, OnVisibilityChangeListener visListener, OnTagClickListener clickListener, boolean shouldSelectAll) {
        Handler handler = new Handler();
        // A null or empty list leaves both selection lists empty.
        if (tags != null && tags.size() > 0)
            addTags(tags);
        this.visibilityListener = visListener;
        this.tagClickListener = clickListener;
    }

    private void addTags(List<TagsDetail> tags) {
        for (int i = 0; i < tags.size(); i++) {
            TagsDetail tag = tags.get(i);
            selectedIds.add(tag.getId());
            allTags.add(tag);
        }
    }

    @Override
    public int getItemCount() {
        return filteredTags.size();
    }

    /**
     * Puts the new tag at the top of the displayed list and marks it selected at the same time.
     */
    public void insertTag(String tagId, TagsDetail tag) {
        filteredTags.add(0, tag);
        selectedIds.add(tagId);
        allTags.add(tag);
        notifyItemInserted(0);
        notifyDataSetChanged();
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(int value);
    }

    public List<TagsDetail> getAllTags() {
        return allTags;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    public interface OnTagClickListener {
        void onTagSelected();
    }

    class TagViewHolder extends RecyclerView.ViewHolder {

        TextView tagText;
        View.OnClickListener clickListener = view -> onTagClicked(view);


        public TagViewHolder(View itemView) {
            super(itemView);

            tagText = (TextView) itemView.findViewById(R.id.tagTxt);
            tagText.setTypeface(FontProvider.getInstance(itemView.getContext()).getMediumFont());
        }

        private void onTagClicked(View view) {
            tagClickListener.onTagSelected();
            // The position comes from the tag that bind stored on the item view, not from the
            // holder. It indexes the current filteredTags list.
            int position = (Integer) view.getTag();
            TagsDetail tag = filteredTags.get(position);
            toggleSelection(tag);
        }

        private void toggleSelection(TagsDetail tag) {
            // Selection is decided by id. The tag object is then added to or removed from allTags,
            // which keeps the two lists in step.
            if (selectedIds.contains(tag.getId())) {
                selectedIds.remove(tag.getId());
                allTags.remove(tag);
            } else {
                selectedIds.add(tag.getId());
                allTags.add(tag);
            }
            notifyItemChanged(getAdapterPosition());
        }

        private void updateTagStyle(String itemAt) {
            // Selected chips get a blue fill with white text, and the others get a white
            // grey-outlined shape with blue text.
            if (selectedIds.contains(itemAt)) {
                tagText.setBackgroundResource(R.drawable.rounded_calrono_blue_shape);
                tagText.setTextColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.pure_white));
            } else {
                tagText.setBackgroundResource(R.drawable.rounded_white_shape_grey_stroke);
                tagText.setTextColor(androidx.core.content.ContextCompat.getColor(itemView.getContext(), R.color.calrono_blue));
            }
        }

        void bind(int pos) {
            itemView.setTag(pos);
            itemView.setOnClickListener(clickListener);
            tagText.setText(filteredTags.get(pos).getName());
            updateTagStyle(filteredTags.get(pos).getId());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.projects_custom_tags_item, parent, false);
        TagViewHolder holder = new TagViewHolder(view);
        return holder;
    }


    /**
     * Returns a pair: whether some name equals the constraint ignoring case, and every tag whose
     * name contains it. For example, with "Design" and "Designer", "design" gives true with both
     * tags, and "desig" gives false with both tags. Any exception, such as a null name, makes it
     * return null.
     */
    public Pair<Boolean, List<TagsDetail>> filterTags(List<TagsDetail> tagsDetails, String constraint) {
        Boolean isAlreadyExist = false;
        List<TagsDetail> tags = new ArrayList<>();
        try {
            for (int i = 0; i < tagsDetails.size(); i++) {
                if (tagsDetails.get(i).getName().toLowerCase().contains(constraint.toLowerCase())) {
                    tags.add(tagsDetails.get(i));
                }
            }

            for (int i = 0; i < tagsDetails.size(); i++) {
                if (tagsDetails.get(i).getName().toLowerCase().equals(constraint.toLowerCase())) {
                    isAlreadyExist = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return new Pair<>(isAlreadyExist, tags);
    }

    //Updating view
    public void setDisplayedTags(List<TagsDetail> tagsDetails) {
        filteredTags = tagsDetails;
        notifyDataSetChanged();
    }

    public void applyFilter(String query, List<TagsDetail> detailList) {
        // A blank or whitespace-only query shows the given list unfiltered and sends GONE.
        if (query.trim().equals("")) {
            setDisplayedTags(detailList);
            visibilityListener.onVisibilityChanged(View.GONE);
        } else {
            Pair<Boolean, List<TagsDetail>> filterResults = filterTags(detailList, query);
            try {
                this.filteredTags = filterResults.second;
                if (filteredTags == null && filteredTags.size() == 0) {
                    notifyItemRangeRemoved(0, filteredTags.size());
                } else {
                    notifyDataSetChanged();
                }
                // VISIBLE is sent only when no existing tag has exactly the typed name.
                if (!(filterResults.first)) {
                    visibilityListener.onVisibilityChanged(View.VISIBLE);
                } else {
                  visibilityListener.onVisibilityChanged(View.GONE);
                }

            } catch (Exception e) {
                // If filterTags returned null, reading its fields throws before filteredTags is
                // reassigned. The view is then just refreshed with the previous list.
                notifyDataSetChanged();
            }
        }

    }

}
