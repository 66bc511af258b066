/*
 * Binds an event row in the feed: name, cover image, RSVP status pill, cancelled badge, location,
 * number of people going and a start–end date range. Taps on the content view or the event card
 * open the event details screen for the row the holder currently shows. The event itself is bound
 * from the bindComments hook, which calls bindEvent; bindEvent runs loadImages, bindRsvp and
 * bindLocation2, then sets the count and dates. The other hooks forward to FeedViewHolder helpers.
 * The adapter's feedType and searchText are read only when details are opened.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feedsV2.EventDetailsActivity;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;

public class EventViewHolder extends FeedViewHolder {
    public TextView nameView, dateView, locationView, goingView;
    public ImageView profileImage3;
    public TextView statusView;
    public TextView statusBadge;


    /**
     * A separate tap target from the base contentView; both open the same details screen.
     */
    View cardView;

    /**
     * Both click handlers read getAdapterPosition at tap time rather than at construction, so a
     * recycled holder opens the row it shows now.
     */
    public EventViewHolder(View v, Fragment fragment, FeedsAdapter feedAdapter) {
        super(v, fragment, feedAdapter);
        SimpleDateFormat dateParser = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);
        nameView = itemView.findViewById(R.id.eventName);
        dateView = itemView.findViewById(R.id.eventDate);
        locationView = itemView.findViewById(R.id.eventLocation);
        goingView = itemView.findViewById(R.id.no_of_ppl_going);
        profileImage3 = itemView.findViewById(R.id.img_eventProfile);
        statusView = itemView.findViewById(R.id.txt_yourEventStatus);
        statusBadge = itemView.findViewById(R.id.event_status);
        cardView = itemView.findViewById(R.id.event_card);


        setClickListeners();
        contentView.setOnClickListener(this::onCardClick);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEventDetails(getAdapterPosition());
            }
        });
    }

    /**
     * RecyclerView reports NO_POSITION (-1) while the holder is unbound or being removed;
     * returning early avoids asking the adapter for an invalid index.
     */
    private void openEventDetails(int position) {
        if (position < 0) return;

        BaseFeeds baseFeeds = feedAdapter.getFeed(position);
        // Rows with a null or empty id are not tappable through to details.
        if (baseFeeds.getId() != null && !baseFeeds.getId().equals("")) {
            Intent i = new Intent(fragment.getActivity(), EventDetailsActivity.class);
            i.putExtra("_id", baseFeeds.getId());

            // The source extra is main_feed only when feedType equals wall; a null or any other
            // type gives normal_post.
            if (feedAdapter.feedType != null && feedAdapter.feedType.equals("wall")) {
                i.putExtra("source", "main_feed");

            } else {
                i.putExtra("source", "normal_post");
            }

            i.putExtra("search_key", feedAdapter.searchText);
            fragment.startActivity(i);
        }
    }
    /**
     * The bitmap is cleared first so a recycled row does not show the previous event's cover while
     * the new one loads.
     */
    private void loadImages( final Feeds item) {
        profileImage3.setImageBitmap(null);
        if (item.getImages() != null && item.getImages().size() > 0) {
             // The Intent is built once per bind and captured by the listener; its extras are
             // filled only when the cover is tapped.
             Intent i  = new Intent(fragment.getContext(), FullScreenImageDisply.class);
            ImageLoader.loadImageSafely(item.getImages().get(0), profileImage3);

            profileImage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The full-screen viewer gets a one-element JSON array holding only the first
                    // image, opened at position 0.
                    JSONArray jar = new JSONArray();
                    jar.put(item.getImages().get(0));
                    i.putExtra("images", jar.toString());
                    i.putExtra("root", "");
                    i.putExtra("position", 0);
                    fragment.startActivity(i);
                }
            });
        } else {
            // Without images the default cover is shown, and the listener and clickability are
            // removed, because a recycled view may still hold the listener from an earlier row
            // that had images.
            ImageLoader.loadResource(R.drawable.default_event_cover_pic, profileImage3);
            profileImage3.setOnClickListener(null);
            profileImage3.setClickable(false);
        }
    }
    /**
     * A location with a null name shows only its address. Otherwise name and address are the two
     * arguments to the comma_with_space format string.
     */
    private void bindLocation2(Feeds item) {
        if (item.getLocation() != null) {

            if (item.getLocation().getName() == null) {
                locationView.setText(item.getLocation().getAddress());
            } else {
                locationView.setText(String.format(itemView.getContext().getString(R.string.comma_with_space), item.getLocation().getName(), item.getLocation().getAddress()));
            }
        } else {
            // Clearing the text keeps a recycled row from showing the previous event's location.
            locationView.setText("");
        }
    }

    /**
     * Text is chosen first: a non-empty status maps going, ngoing and maybe to labels and any
     * other value to the are-you-going prompt. A null or empty status shows the prompt only while
     * the end date is not past, and hides the pill after it. Styling and clickability are then set
     * from the disabled and cancelled flags and the end date, and may replace the text with
     * checked_in.
     */
    private void bindRsvp( final Feeds item) {
        if (item.getStatus() != null && !item.getStatus().equals("")) {
            statusView.setVisibility(View.VISIBLE);
            switch (item.getStatus()) {
                case "going":
                    statusView.setText(itemView.getContext().getString(R.string.status_going));
                    break;
                case "ngoing":
                    statusView.setText(itemView.getContext().getString(R.string.status_not_going));
                    break;
                case "maybe":
                    statusView.setText(itemView.getContext().getString(R.string.status_maybe));
                    break;
                default:
                    statusView.setText(itemView.getContext().getString(R.string.are_you_going));
                    break;
            }
        } else if (!FeedViewUtils.isPastDate(FeedViewUtils.formatDate(item.getEnd_date()))) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setText(itemView.getContext().getString(R.string.are_you_going));
        } else {
            statusView.setVisibility(View.GONE);
        }

        // getCanceled is compared with true here and unboxed later in bindEvent, so it must be
        // non-null.
        if (item.getCanceled() == true) {
            statusBadge.setVisibility(View.VISIBLE);
        } else {
            statusBadge.setVisibility(View.GONE);
        }
        // The active style, white text on the accent background, is used only when the event is
        // not disabled, not cancelled and not yet ended.
        if (item.getDisabled() == false && item.getCanceled() == false && !FeedViewUtils.isPastDate(FeedViewUtils.formatDate(item.getEnd_date()))) {
            statusView.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.add_new_suggestions_bg));
            statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.pure_white));
            // getUser_checkin_status is dereferenced on this path, so it must be non-null.
            // Checked-in users see checked_in and get no RSVP menu.
            if (item.getUser_checkin_status().equals("checkin")) {
                statusView.setOnClickListener(null);
                statusView.setText(itemView.getContext().getString(R.string.checked_in));
            } else {
                // The listener captures this bind's item, so the menu acts on the event the row
                // currently shows.
                statusView.setOnClickListener(view -> onRsvpClick(item, view));
            }
        } else {
            // Disabled, cancelled or ended events are greyed and not clickable. Their text stays
            // as chosen above, except that a disabled, not-ended, checked-in event shows
            // checked_in.
            statusView.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.rounded_rect_shape_grey_shade4));
            statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
            statusView.setOnClickListener(null);
            if (item.getDisabled() == true && !FeedViewUtils.isPastDate(FeedViewUtils.formatDate(item.getEnd_date())) && item.getUser_checkin_status().equals("checkin")) {
                statusView.setText(itemView.getContext().getString(R.string.checked_in));
            }
        }
    }

    private void onCardClick(View view) {
        openEventDetails(getAdapterPosition());
    }

    /**
     * The cast requires the fragment to be attached to a BaseActivity, which provides the account
     * id passed to the menu.
     */
    private void onRsvpClick(Feeds item, View view) {
        EventDetailsActivity.showEventMenu(fragment.getContext(), item, ((BaseActivity) fragment.getActivity()).getAccountId(), view, feedAdapter);
    }

    public void bindEvent(final Feeds item) {
        nameView.setText(item.getName());
        loadImages(item);
        bindRsvp(item);
        bindLocation2(item);
        // getQuantityString picks the plural form from the count and also passes the count as the
        // format argument, so a count of 1 uses the singular form.
        goingView.setText(itemView.getContext().getResources().getQuantityString(R.plurals.person_going, item.getGoing_count(), item.getGoing_count()));

        // The start date is parsed as dd-MM-yyyy HH:mm:ss directly, while the end date first goes
        // through FeedViewUtils.formatDate. Both are shown as EEE d MMM joined by a dash.
        try {
            dateView.setText(
                    DateUtils2.convertDateFormat(item.getStart_date(), "dd-MM-yyyy HH:mm:ss", "EEE d MMM") +
                            " - " +
                            DateUtils2.convertDateFormat(FeedViewUtils.formatDate(item.getEnd_date()), "dd-MM-yyyy HH:mm:ss", "EEE d MMM")
            );

        } catch (Exception e) {
            // If either conversion throws, the raw start date string is shown instead of the
            // range.
            dateView.setText(item.getStart_date());
        }
        // Cancelled events get grey date text; any other event gets the exit_text_color colour.
        if (item.getCanceled()) {
            dateView.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
        } else {
            dateView.setTextColor(itemView.getContext().getResources().getColor(R.color.exit_text_color));
        }
    }

    /**
     * Each hook below forwards to a FeedViewHolder helper; the event body itself is bound from
     * bindComments.
     */
    @Override
    public void bindMenu(Feeds feeds) {
        onFeedBound(feeds);
    }

    @Override
    public void bindShare(Feeds feeds) {
        bindPins(feeds);
    }

    @Override
    public void bindLikes(Feeds feeds) {
        bindLikeState(feeds);
    }

    @Override
    public void bindAuthor(Feeds feeds) {
        bindDate(feeds);
    }

    @Override
    public void bindContent(Feeds feeds) {
        bindOwnerActions(feeds);
    }

    @Override
    public void bindTags(Feeds feeds) {
        bindCommentCount(feeds);
    }

    @Override
    public void bindHeader(Feeds feeds) {
        bindSource(feeds);
    }

    @Override
    public void bindComments(Feeds feeds) {
        bindEvent(feeds);
    }

    @Override
    public void bindLocation(Feeds feeds) {
        bindShareVisibility(feeds);
    }

    @Override
    public void bindTime(Feeds feeds) {
        bindText(feeds);
    }
}
