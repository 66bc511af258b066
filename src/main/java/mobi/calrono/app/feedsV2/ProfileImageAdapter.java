/*
 * Shows a paged list of profile images and opens an image viewer dialog on tap. Rows are diffed by
 * image string and pic_color. Each holder loads its picture over a pic_color background. On tap it
 * opens ImageViewerDialogFragment for userId at the tapped position, passing the adapter's whole
 * current list as the images. setUserId has to be called before any tap for the dialog to get a
 * user.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedListAdapter;
import androidx.transition.Fade;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.ImageModel;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.ImageViewerDialogFragment;
import mobi.calrono.appsv2.adapters.DetailsTransition;

import org.json.JSONArray;

public class ProfileImageAdapter extends PagedListAdapter<ImageModel, ProfileImageAdapter.ProfileImageViewHolder> {

    public ProfileImageAdapter() {
        super(diffCallback);
    }

    @Override
    public void onBindViewHolder(ProfileImageViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public ProfileImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_profile_image, null, false);
        return new ProfileImageViewHolder(view);
    }

    String userId;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Two rows are the same item when their image strings match, so a changed pic_color alone
     * counts as a content change to the same row.
     */
    private static DiffUtil.ItemCallback<ImageModel> diffCallback =
            new DiffUtil.ItemCallback<ImageModel>() {

                @Override
                public boolean areItemsTheSame(ImageModel oldFeed,
                                               ImageModel newFeed) {
                    return TextUtils.equals(oldFeed.image, newFeed.image);
                }

                @Override
                public boolean areContentsTheSame(ImageModel oldUser,
                                                  ImageModel newUser) {
                    return TextUtils.equals(oldUser.image, newUser.image)
                            && TextUtils.equals(oldUser.pic_color, newUser.pic_color);
                }
            };

    public class ProfileImageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public ProfileImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
        }

        public void bind(ImageModel model) {
            loadImage(model);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONArray imageArray = new JSONArray();
                    imageArray.put(model.image);
                    // Requires the row's context to be an AppCompatActivity, since its support
                    // fragment manager shows the dialog.
                    FragmentManager fm = ((AppCompatActivity) view.getContext()).getSupportFragmentManager();
                    // getAdapterPosition gives the holder's current position, which can differ
                    // from the one it was bound at after the list changes.
                    ImageViewerDialogFragment editNameDialogFragment = ImageViewerDialogFragment.newInstance(userId, "user", getAdapterPosition());
                    // The shared element and fade transitions are only set on API 21 and later;
                    // older devices show the dialog without them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        editNameDialogFragment.setSharedElementEnterTransition(new DetailsTransition());
                        editNameDialogFragment.setEnterTransition(new Fade());
                        editNameDialogFragment.setExitTransition(new Fade());
                        editNameDialogFragment.setSharedElementReturnTransition(new DetailsTransition());
                    }

                    editNameDialogFragment.show(fm, "fragment_edit_name");
                    // The dialog gets the full current list rather than only the tapped image; the
                    // position passed above selects the image within it.
                    editNameDialogFragment.setImages(getOuter().getCurrentList());
                }
            });
        }

        /**
         * When the image is null or empty, the picture and background are cleared so a recycled
         * holder does not keep the previous item's content.
         */
        public void loadImage(ImageModel feed) {
            try {
                if (feed.image != null && !feed.image.equals("")) {
                    ImageLoader.loadImageSafely(feed.image, imageView);
                    // A pic_color that Color.parseColor cannot read throws. The catch below prints
                    // it, after the image load has already started.
                    imageView.setBackgroundColor(Color.parseColor(feed.pic_color));
                } else {
                    imageView.setImageDrawable(null);
                    imageView.setBackgroundColor(Color.TRANSPARENT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Lets the click listener reach the adapter's current list.
         */
        ProfileImageAdapter getOuter() {
            return ProfileImageAdapter.this;
        }
    }

}
