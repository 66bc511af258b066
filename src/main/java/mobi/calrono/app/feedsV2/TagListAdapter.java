/*
 * RecyclerView adapter that draws a list of tag strings as chips and handles taps in one of two
 * modes. Selection styling and click decisions come from the host activity, which must be set with
 * setHost and implement FieldSource; toggle mode also casts it to TagSearchActivity. With
 * singleSelect false, a tap either returns the pin as an activity result or opens tag search,
 * routed by type. With singleSelect true, a tap flips the chip's style and reports the tag as
 * added or removed.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.feeds.player.VideoPlayerManager;
import mobi.calrono.appsv2.ActivityLauncher;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.TagSearchActivity;

public class TagListAdapter extends RecyclerView.Adapter<TagListAdapter.TagViewHolder> {

    /**
     * Must be set through setHost before any item is bound, since bind calls methods on it.
     */
    private FragmentActivity host;
    List<String> tags;
    private Boolean singleSelect = false;
    String type;
    /**
     * Label passed to tag search for types other than poll; it stays empty until setSource is
     * called.
     */
    String source = "";
    String id;

    public TagListAdapter(List<String> tags, String type, Boolean singleSelect, String id) {
        this.tags = tags;
        this.singleSelect = singleSelect;
        this.type = type;
        this.id = id;
    }

    /**
     * Starts in toggle mode with no tags, so the list shows zero items until setTags supplies
     * some.
     */
    public TagListAdapter(String type) {
        this.type = type;
        singleSelect = true;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return tags == null ? 0 : tags.size();
    }

    @Override
    public void onBindViewHolder(TagViewHolder holder, int position) {
        holder.bind(tags.get(position));
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.feeds_tag_list_item, parent, false);
        return new TagViewHolder(view);
    }

    public void setHost(FragmentActivity host) {
        this.host = host;
    }

    /**
     * Replaces the data and mode without calling notifyDataSetChanged, unlike setTags.
     */
    public void update(List<String> tags, String type, Boolean singleSelect, String id) {
        this.tags = tags;
        this.singleSelect = singleSelect;
        this.type = type;
        this.id = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTags(final List<String> tags) {
        this.tags = tags;
        notifyDataSetChanged();
    }

    private void notifyTagAdded(String text) {
        ((TagSearchActivity) this.host).onTagAdded(text);
    }

    /**
     * Finishes the host with RESULT_OK and an Intent holding the pin. Its type flag is true when
     * FeedItemDetail.containsPin does not find the pin in the host's field list.
     */
    private void returnPin(String pinText) {
        FieldSource activity = (FieldSource) this.host;
        Intent data = new Intent();
        data.putExtra("pin", pinText);
        data.putExtra("type", !FeedItemDetail.containsPin(pinText, activity.getFieldList()));
        this.host.setResult(Activity.RESULT_OK, data);
        this.host.finish();
    }

    private void notifyTagRemoved(String text) {
        ((TagSearchActivity) this.host).onTagRemoved(text);
    }

    private void styleSelected(TextView tagView) {
        tagView.setBackgroundDrawable(ContextCompat.getDrawable(tagView.getContext(), R.drawable.rounded_calrono_blue_shape));
        tagView.setTextColor(Color.WHITE);
    }

    private void styleUnselected(TextView tagView) {
        tagView.setBackgroundDrawable(ContextCompat.getDrawable(tagView.getContext(), R.drawable.rounded_white_shape_grey_stroke));
        tagView.setTextColor(ContextCompat.getColor(tagView.getContext(), R.color.calrono_title));
    }

    public interface TagSearchCallback {
        void onTagAdded(String text);

        void onTagRemoved(String text);
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public TagViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tagTxt);
            // In toggle mode the row itself is made non-clickable, and taps are handled only by
            // the label's own listener.
            if (singleSelect) itemView.setClickable(false);
        }

        public void bind(final String pin) {
            final FieldSource activity = (FieldSource) host;
            label.setText(pin);
            label.setOnClickListener((view) -> this.handleClick(activity, pin, view));
            // Both branches set background and text colour, so a recycled view never keeps the
            // previous tag's style.
            if (activity.containsField(pin)) styleSelected(label);
            else styleUnselected(label);
        }

        private void handleClick(FieldSource activity, String pin, View view) {
            // Any playing video is detached before the tap is handled.
            VideoPlayerManager.getInstance().detachAndSave();
            if (!singleSelect) {
                // When isEmptyForm is true, the pin goes back to the caller and the host finishes
                // instead of opening search.
                if (activity.isEmptyForm())
                    returnPin(pin);
                else if (!type.equals("user") && !type.equals("wall")) {
                    if (type.equals("poll"))
                        ActivityLauncher.openTagSearch(itemView.getContext(), label.getText().toString(), type, id, "Polls");
                    else
                        ActivityLauncher.openTagSearch(itemView.getContext(), label.getText().toString(), type, id, source);
                } else
                    ActivityLauncher.openTagSearch(itemView.getContext(), label.getText().toString(), "wall", id, source);
            } else {
                // Toggle mode does nothing unless hasMoreFields is true. The chip restyles at
                // once, and the host is told through onTagAdded or onTagRemoved.
                if (activity.hasMoreFields()) {
                    if (!activity.containsField(pin)) {
                        styleSelected(label);
                        notifyTagAdded(label.getText().toString());
                    } else {
                        styleUnselected(label);
                        notifyTagRemoved(label.getText().toString());
                    }
                }
            }
        }
    }
}
