/*
 * Lists tag strings as chips that toggle selection on a tap and report a long-pressed position to
 * an ItemSelectionListener. tags holds every shown tag and selectedTags the chosen ones, matched
 * by string value. bind fills a chip blue when it is selected and outlines it otherwise.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.ItemSelectionListener;

public class TagListAdapter2 extends RecyclerView.Adapter<TagListAdapter2.TagViewHolder> {

    /**
     * Checked with contains, so equal strings in tags share one selection state.
     */
    public List<String> selectedTags = new ArrayList<>();

    public List<String> tags = new ArrayList<>();
    int selectedBackground = R.drawable.rounded_calrono_blue_shape;
    int unselectedBackground = R.drawable.rounded_white_shape_blue_stroke;
    int selectedTextColor = Color.WHITE;

    /**
     * May be null; a long press is then consumed without any report.
     */
    ItemSelectionListener listener;

    public TagListAdapter2(ItemSelectionListener listener){
        this.listener = listener;
    }

    /**
     * Leaves selectedTags as it is, so tags added back later show as selected again.
     */
    public void clearTags() {
        tags.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
        holder.bind(tags.get(position));
    }

    @Override
    public int getItemCount() {
        return tags == null ? 0 : tags.size();
    }

    @NonNull
    @Override
    public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new TagViewHolder(inflater.inflate(R.layout.projects_custom_tags_item,parent,false));
    }

    public void removeTag(int position){
        // The tag is read before it leaves tags; removing it from selectedTags by value drops one
        // matching entry.
        selectedTags.remove(tags.get(position));
        tags.remove(position);
        notifyItemRemoved(position);
    }

    public void setTags(List<String> selected_tags) {
        // The given list becomes selectedTags itself rather than a copy, and its items are
        // appended to tags. No notify is issued, so call this before the list is shown or notify
        // afterwards.
        this.selectedTags = selected_tags;
        tags.addAll(selected_tags);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder{

        TextView tagText;

        public TagViewHolder(@NonNull View itemView) {
            super(itemView);
            tagText = itemView.findViewById(R.id.tagTxt);
        }

        public void bind(String tag){
            tagText.setText(tag);

            if(selectedTags.contains(tag)) {
                tagText.setBackgroundResource(selectedBackground);
                tagText.setTextColor(selectedTextColor);
            }else{
                tagText.setBackgroundResource(unselectedBackground);
                tagText.setTextColor(ContextCompat.getColor(tagText.getContext(), R.color.calrono_blue));
            }

            tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the tag by value, then rebinds only this position so its style
                    // changes.
                    if (selectedTags.contains(tag)) {
                        selectedTags.remove(tag);
                    } else
                        selectedTags.add(tag);
                    notifyItemChanged(getAdapterPosition());
                }
            });

            tagText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The position is read at press time, so it reflects any removals made since
                    // bind.
                    int position = getAdapterPosition();
                    if(listener != null){
                        listener.onItemPicked(position);
                    }
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * Appends the new tags and reports only that range without touching the selection; example: 3
     * existing tags and 2 new ones give an insert of 2 items at index 3.
     */
    public void submitList(List<String> new_tags){
        int last_index = tags.size();
        tags.addAll(new_tags);
        notifyItemRangeInserted(last_index,new_tags.size());
    }
}
