/*
 * Top-of-feed row that shows the bound item's owner picture and turns each section (content, poll,
 * videos, images, files, gallery, tags) into a button. Each button starts NewPostActivity for a
 * result, with a source string for that section. The constructor hides the whole row inside
 * TagSearchActivity and hides the video, file and poll sections inside PollFeedFragment. Of the
 * bind overrides, only bindLikes, bindTags and bindComments do work; bindComments stores the item,
 * sets the picture and installs all the section listeners.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.myday.utils.AvatarUtils;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.NewPostActivity;
import mobi.calrono.appsv2.PollFeedFragment;
import mobi.calrono.appsv2.TagSearchActivity;

public class PostHeaderHolder extends FeedViewHolder {
    View videoSection;
    LinearLayout contentSection;
    Feeds feeds;
    ImageView userPicture;
    LinearLayout tagsSection;
    LinearLayout photosSection, gallerySection, fileSection;
    LinearLayout pollSection;

    public PostHeaderHolder(final View itemView, final Fragment fragment, final FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);

        //hide it's self if it's a tag search activity.
        if (fragment.getActivity() instanceof TagSearchActivity) {
            // Zero-size layout params together with GONE keep the row from taking any space in the
            // list.
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }

        videoSection = itemView.findViewById(R.id.video);
        TextView txtCurrentUser = itemView.findViewById(R.id.name);
        contentSection = itemView.findViewById(R.id.content);
        ImageView imgAddPoll = itemView.findViewById(R.id.ivPoll);
        LinearLayout lnrAddPollAdded = itemView.findViewById(R.id.templist);
        pollSection = itemView.findViewById(R.id.poll);
        photosSection = itemView.findViewById(R.id.photos);
        gallerySection= itemView.findViewById(R.id.gallery);
        tagsSection = itemView.findViewById(R.id.tags);
        fileSection = itemView.findViewById(R.id.file);
        userPicture = itemView.findViewById(R.id.currentUserPic);


        // This check is made against the fragment itself, unlike the activity check above.
        if (fragment instanceof PollFeedFragment) {
            videoSection.setVisibility(View.GONE);
            fileSection.setVisibility(View.GONE);
            pollSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindMenu(Feeds feeds) {

    }

    @Override
    public void bindShare(final Feeds data) {

    }

    @Override
    public void bindLikes(final Feeds data) {
        bindLikeState(data);
    }

    @Override
    public void bindAuthor(final Feeds data) {

    }


    @Override
    public void bindContent(final Feeds data) {

    }

    @Override
    public void bindTags(final Feeds data) {
        bindCommentCount(data);
    }


    @Override
    public void bindHeader(Feeds data) {

    }

    private void loadOwnerAvatar(ImageView imageView, String thumbnailUrl, String name, String colorCode) {
        AvatarUtils.setAvatar(imageView, thumbnailUrl, name, colorCode);
    }

    @Override
    public void bindComments(final Feeds data) {
        feeds = data;

        // With no owner, the picture view is left as it was.
        if (null != feeds.getOwner()) {
            if (null != feeds.getOwner().getProfile_pic_thumbnail()) {
                ImageLoader.loadThumbnail(feeds.getOwner().getProfile_pic_thumbnail(), userPicture);
            } else {
                // Reached only when the thumbnail is null, so AvatarUtils receives null as the URL
                // together with the owner's name and color code.
                loadOwnerAvatar(userPicture, feeds.getOwner().getProfile_pic_thumbnail(), feeds.getOwner().getName(), feeds.getOwner().getPic_color());
            }
        }

        // The content section passes the post's own source, while every other section passes a
        // fixed string that names it.
        contentSection.setOnClickListener(createPostClickListener(feeds.getSource(), feeds));
        pollSection.setOnClickListener(createPostClickListener("poll", feeds));
        videoSection.setOnClickListener(createPostClickListener("videos", feeds));
        photosSection.setOnClickListener(createPostClickListener("images", feeds));
        fileSection.setOnClickListener(createPostClickListener("files", feeds));
        gallerySection.setOnClickListener(createPostClickListener("gallery", feeds));
        tagsSection.setOnClickListener(createPostClickListener("tags", feeds));
    }

    private View.OnClickListener createPostClickListener(final String source, final Feeds post) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap does something only when FeedViewUtils.isDifferent(id, temp_id) returns
                // true; otherwise it is ignored.
                if (FeedViewUtils.isDifferent(post.getId(), post.getTemp_id())) {
                    Intent intent = new Intent(fragment.getActivity(), NewPostActivity.class);
                    intent.putExtra("postedIn", post.getPostedIn());
                    intent.putExtra("_id", post.getId());
                    intent.putExtra("source", source);
                    intent.putExtra("other_post_source", feedAdapter.feedType);
                    intent.putExtra("event_post_source", post.getSource());
                    // source_id is filled from the group, event or channel, depending on the
                    // adapter's feedType. Any other type, or a null feedType, sends null.
                    String source_id = null;
                    String atr_source = feedAdapter.feedType;
                    if (atr_source != null) {
                        if (atr_source.equals("group"))
                            source_id = post.getGroup().getId();
                        else if (feedAdapter.feedType.equals("event"))
                            source_id = post.getEvent().getId();
                        else if (feedAdapter.feedType.equals("channel"))
                            source_id = post.getChannel().getId();
                    }
                    intent.putExtra("source_id", source_id);
                    // Started through the fragment with request code 100, so the result is
                    // delivered to that fragment's onActivityResult.
                    fragment.startActivityForResult(intent, 100);
                }
            }
        };
    }

    @Override
    public void bindLocation(final Feeds data) {

    }

    @Override
    public void bindTime(final Feeds data) {

    }
}
