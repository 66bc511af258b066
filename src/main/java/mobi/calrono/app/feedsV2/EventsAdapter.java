/*
 * Shows paged Events rows as cards in a RecyclerView: name, attendee count, location, date range,
 * cover picture and an RSVP status button. Rows come from the PagedList that the list fragment
 * submits, and the diff callback from DiffCallbackFactory decides which rows changed. When a card
 * is tapped, the holder reads the owning fragment's view model and tags. The detail screen
 * therefore opens with the current search term and, on a TagSearchActivity host, with the selected
 * tags. How the status button looks, and whether it responds, depends on the cancel flag, the
 * filter type and the event's end date.
 */
package mobi.calrono.app.feedsV2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.paging.PagedListAdapter;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.newfeeds.DiffCallbackFactory;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.views.SemiBoldTextView;
import mobi.calrono.appsv2.TagSearchActivity;

public class EventsAdapter extends PagedListAdapter<Events, EventsAdapter.EventViewHolder> {

    /**
     * The list type the fragment was created with. bindStatusButton compares it with "past",
     * "tags" and "global_search" to decide whether the button is greyed out.
     */
    String filterType;
    BaseActivity activity;
    /**
     * Read at tap time for its viewModel and tags, so changes made after construction still reach
     * the detail screen.
     */
    EventsListFragment fragment;

    public EventsAdapter(String type, BaseActivity host, EventsListFragment newEventListFragment) {
        super(DiffCallbackFactory.getInstance().eventsCallback());
        filterType = type;
        activity = host;
        fragment= newEventListFragment;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_card_item, parent, false));
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        Events event = getItem(position);
        holder.bindEvent(event);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView dateView;
        TextView locationView;
        TextView goingView;
        ImageView coverView;
        TextView statusView;
        SemiBoldTextView canceledView;

        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US);

        public EventViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.eventName);
            dateView = itemView.findViewById(R.id.eventDate);
            locationView = itemView.findViewById(R.id.eventLocation);
            goingView = itemView.findViewById(R.id.no_of_ppl_going);
            coverView = itemView.findViewById(R.id.img_eventProfile);
            statusView = itemView.findViewById(R.id.txt_yourEventStatus);
            canceledView = itemView.findViewById(R.id.event_status);

        }

        /**
         * The search term and tag list are read from the fragment when the card is tapped. Both
         * paths use request code 1. When the host is a TagSearchActivity, the activity starts the
         * detail screen, so the result goes to the activity rather than the fragment.
         */
        private void openEventDetails(Events event, View view) {
            Intent intent = new Intent(activity, EventDetailsActivity.class);
            intent.putExtra("_id", event.getId());
            intent.putExtra("source", "event");
            EventsViewModel eventDataSource = fragment.viewModel;
            // The view model is assigned in the fragment's onCreateView, so the search key is only
            // added once it exists. A term that is still unset is put as null.
            if (eventDataSource != null) {
                String key = eventDataSource.searchTerm.getValue();
                intent.putExtra("search_key", key);
            }
            if (fragment.getActivity() instanceof TagSearchActivity) {
                intent.putExtra("pins", fragment.tags.toString());
                fragment.getActivity().startActivityForResult(intent, 1);
            } else {
                fragment.startActivityForResult(intent, 1);
            }
        }

        /**
         * Sets the label from the RSVP status, then picks the style. An empty status and any value
         * other than the three known ones both give the are-you-going prompt.
         */
        private void bindStatusButton(Events event) {
            statusView.setVisibility(View.VISIBLE);

            if (!event.getStatus().equals("")) {
                switch (event.getStatus()) {
                    case "going":
                        statusView.setText(itemView.getContext().getString(R.string.status_going));
                        break;
                    case "maybe":
                        statusView.setText(itemView.getContext().getString(R.string.status_maybe));
                        break;
                    case "ngoing":
                        statusView.setText(itemView.getContext().getString(R.string.status_not_going));
                        break;
                    default:
                        statusView.setText(itemView.getContext().getString(R.string.are_you_going));
                        break;
                }
            } else {
                statusView.setText(itemView.getContext().getString(R.string.are_you_going));
            }
            // Because && binds tighter than ||, the button is greyed out in three cases: the event
            // is canceled, the list is the past list, or a tags or global search list shows an
            // event whose end date has passed. For example, an event with a past end date on the
            // upcoming list stays active.
            if (event.getCanceled() ||
                    (filterType.equals("past") || (filterType.equals("tags") || filterType.equals("global_search")) &&
                            FeedViewUtils.isPastDate(FeedViewUtils.formatDate(event.getEnd_date())))) {
                statusView.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.rounded_rect_shape_grey_shade4));
                statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
                // A greyed button drops any listener left over from the holder's previous item.
                statusView.setOnClickListener(null);
            } else {
                statusView.setBackground(itemView.getContext().getResources().getDrawable(R.drawable.add_new_suggestions_bg));
                statusView.setTextColor(itemView.getContext().getResources().getColor(R.color.pure_white));
                // A checked-in user gets a fixed label that replaces the status text set above,
                // and the button gets no listener.
                if (event.getUser_checkin_status().equals("checkin")) {
                    statusView.setOnClickListener(null);
                    statusView.setText(itemView.getContext().getString(R.string.checked_in));
                } else
                    statusView.setOnClickListener(view -> openEventDetailsWithTransition(event, view));
            }
        }

        private void openEventDetailsWithTransition(Events event, View view) {
            EventDetailsActivity.showEventMenu(activity.getApplicationContext(), event, activity.getAccountId(), view, EventsAdapter.this);
        }

        /**
         * Every branch sets its view, so a recycled holder shows nothing from its previous event.
         */
        public void bindEvent(Events event) {

            nameView.setText(event.getName());
            // The count is passed twice: once to choose the plural form and once as the format
            // argument. A count of 1 picks the singular text.
            goingView.setText(itemView.getContext().getResources().getQuantityString(R.plurals.person_going, event.getGoing_count(), event.getGoing_count()));

            if (event.getLocation() != null) {
                // A location without a name shows only its address. Otherwise the text is the
                // name, a comma and a space, then the address; name A and address B give "A, B".
                if (event.getLocation().getName() == null) {
                    locationView.setText(event.getLocation().getAddress());
                } else {
                    locationView.setText(event.getLocation().getName() + ", " + event.getLocation().getAddress());
                }
            } else {
                // Cleared rather than left alone, since the holder may still show a previous
                // event's place.
                locationView.setText("");
            }

            if (event.getCanceled()) {
                canceledView.setVisibility(View.VISIBLE);
                canceledView.setText(R.string.canceled);
                dateView.setTextColor(itemView.getContext().getResources().getColor(R.color.grey_text_clr));
            } else {
                canceledView.setVisibility(View.GONE);
                dateView.setTextColor(itemView.getContext().getResources().getColor(R.color.exit_text_color));
            }

            bindStatusButton(event);

            // The whole card opens the detail screen; the status button has its own listener, set
            // in bindStatusButton.
            itemView.setOnClickListener(view -> openEventDetails(event, view));
            try {
                // The start date is read in the pattern dd-MM-yyyy HH:mm:ss. The end date first
                // goes through FeedViewUtils.formatDate. Both are shown as weekday, day and short
                // month, joined by a dash.
                dateView.setText(
                        DateUtils2.convertDateFormat(event.getStart_date(), "dd-MM-yyyy HH:mm:ss", "EEE d MMM") +
                                " - " + DateUtils2.convertDateFormat(FeedViewUtils.formatDate(event.getEnd_date()), "dd-MM-yyyy HH:mm:ss", "EEE d MMM"));
            } catch (Exception e) {
                // Any failure in either conversion falls back to the raw start date text alone.
                dateView.setText(event.getStart_date());
            }
            List<String> images = event.getImages();
            // Only the first image is used as the cover. A null or empty list gets the default
            // picture, so a recycled holder does not keep another event's cover.
            if (images != null && images.size() > 0) {
                ImageLoader.loadMedium(images.get(0), coverView);
            } else {
                coverView.setImageResource(R.drawable.default_event_cover_pic);
            }
        }
    }
}
