/*
 * Shows a paged list of owners with a checkbox on each row and tracks which ones have been picked.
 * Selection lives in selectedIds, a list of owner ids. bind reads it to set each checkbox, and row
 * clicks add ids to it or remove them, subject to an optional selection limit. For the
 * "attndOwners" list type the picked Owner objects are also kept in selectedOwners by id.
 * getSelectedIdsJson turns the current ids into a JSON array.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Owner;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

public class OwnerListAdapter extends PagedListAdapter<Owner, OwnerListAdapter.OwnerViewHolder> {

    /**
     * Owners match by _id, but their contents never compare equal. So every matched row is rebound
     * whenever a new list is submitted, which refreshes its checkbox from selectedIds.
     */
    private static DiffUtil.ItemCallback<Owner> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<Owner>() {
                @Override
                public boolean areItemsTheSame(Owner oldItem, Owner newItem) {
                    return oldItem.get_id() != null && oldItem.get_id().equals(newItem.get_id());
                }

                @Override
                public boolean areContentsTheSame(Owner oldItem, Owner newItem) {
                    return false;
                }
            };

    boolean unlimited;

    /**
     * The maximum number of picks. A value of 0 or less means no limit, and so does unlimited.
     */
    int selectionLimit;

    String listType;

    public HashMap<String, Owner> selectedOwners;


    /**
     * Instance initializers run before this body, so the assignment here replaces the field's
     * empty list with the caller's list. Clicks then add and remove ids directly on that list.
     */
    OwnerListAdapter(boolean unlimited, String listType, int selectionLimit, List<String> selectedIds) {
        super(DIFF_CALLBACK);
        this.selectedOwners = new HashMap<>();
        this.unlimited = unlimited;
        this.selectionLimit = selectionLimit;
        this.listType = listType;
        this.selectedIds = selectedIds;
    }


    public List<String> selectedIds = new ArrayList<>();

    /**
     * Reflects selectedIds at the moment of the call.
     */
    public JSONArray getSelectedIdsJson() {
        return new JSONArray(this.selectedIds);
    }


    @Override
    public void onBindViewHolder(OwnerViewHolder holder, int position) {
        final Owner owner = getItem(position);
        holder.bind(owner);
    }

    @Override
    public OwnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.feed_invite_list, parent, false);
        return new OwnerViewHolder(view);
    }

    public class OwnerViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView designationText;
        TextView defaultText;
        CircularImageView profileImage;
        CheckBox selectionBox;

        OwnerViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.tvName);
            designationText = view.findViewById(R.id.tvDesig);
            defaultText = (TextView) view.findViewById(R.id.defText);
            profileImage = view.findViewById(R.id.profilePic);
            selectionBox = view.findViewById(R.id.checkBox);

        }

        public void bind(final Owner owner) {
            nameText.setText(owner.getName());
            designationText.setText(owner.getDesignations());
            loadProfileImage(owner);

            // The checkbox state comes only from selectedIds, so a recycled row shows the right
            // state.
            if (selectedIds.contains(owner.get_id())) {
                selectionBox.setChecked(true);
            } else {
                selectionBox.setChecked(false);
            }

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A click toggles the row unless the limit is reached and the row is
                    // unchecked. Example: with a limit of 3 and 3 ids selected, tapping a checked
                    // row removes it, while tapping an unchecked row only shows the limit toast.
                    if (unlimited || selectionLimit <= 0
                            || selectedIds.size() != outerAdapter().selectionLimit
                            || selectionBox.isChecked()) {
                        // The box flips from its current state while the list changes by id
                        // membership. The two stay in step because bind set the box from the same
                        // list.
                        selectionBox.setChecked(!selectionBox.isChecked());
                        if (selectedIds.contains(owner.get_id())) {
                            selectedIds.remove(owner.get_id());
                            // selectedOwners changes only for the "attndOwners" type, and a null
                            // listType skips it.
                            if (listType != null && listType.equals("attndOwners")) {
                                selectedOwners.remove(owner.get_id());
                            }
                        } else {
                            selectedIds.add(owner.get_id());
                            if (listType != null && listType.equals("attndOwners")) {
                                selectedOwners.put(owner.get_id(), owner);
                            }
                        }

                    } else {
                        Toast.makeText(v.getContext(),
                                v.getContext().getString(R.string.user_selection_validation, OwnerListAdapter.this.selectionLimit),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        /**
         * Draws the tinted circle with initials first, then clears them only if the thumbnail
         * loads. An unparseable pic_color leaves the circle untinted; any other exception is
         * caught and leaves whatever was already set.
         */
        public void loadProfileImage(Owner owner) {
            try {
                profileImage.setImageResource(R.drawable.circle_vector);
                profileImage.clearColorFilter();
                if (defaultText != null) defaultText.setText(FeedViewUtils.getInitials(owner.getName()));
                try {
                    profileImage.setColorFilter(Color.parseColor(owner.getPic_color()));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }

                if (owner.getProfile_pic_thumbnail() != null && !owner.getProfile_pic_thumbnail().equals("")) {
                    // The view's tag holds the original image URL, while the thumbnail URL is the
                    // one loaded.
                    profileImage.setTag(owner.getProfile_pic_original());
                    Callback callback = new Callback() {
                        @Override
                        public void onSuccess() {
                            profileImage.setColorFilter(0);
                            if (defaultText != null) defaultText.setText("");
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.v("", String.valueOf(e.getMessage()));
                        }
                    };
                    ImageLoader.loadCappedThumbnailWithCallback(owner.getProfile_pic_thumbnail(), profileImage, callback);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final OwnerListAdapter outerAdapter() {
            return OwnerListAdapter.this;
        }

    }

}
