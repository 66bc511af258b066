/*
 * Shows a list of events as cards, each with a reformatted start date, the event name, a location
 * line and a cover image. Each bind reads one Events item from the list that setEvents stored and
 * fills the holder's four views. A tap on a row opens EventDetailsActivity with that event's id.
 * setEvents only swaps the list reference, so the caller must refresh the adapter after calling
 * it.
 */
package mobi.calrono.app.myday.mydayAdapters.innerAdapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.EventDetailsActivity;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.LocationModel;
import mobi.calrono.app.util.DateUtils2;
import mobi.calrono.app.util.ImageLoader;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder> {
    /**
     * The events being shown. setEvents can set this to null, and getItemCount then reports zero
     * rows.
     */
    List<Events> events = new ArrayList<>();
    /**
     * Used to start EventDetailsActivity on a row tap, so it must be a context that can start
     * activities.
     */
    Context context;

    public EventsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds "name, address" from the event's location, or returns an empty string when the event
     * has no location. The name and the address are each added only when non-null, with ", "
     * between them when both are present.
     */
    private String formatLocation(Events event) {
        String location = "";
        LocationModel loc = event.getLocation();
        if (loc != null) {
            if (loc.getName() != null) location += loc.getName();
            if (loc.getAddress() != null) location += (location.isEmpty() ? "" : ", ") + loc.getAddress();
        }
        return location;
    }

    @Override
    public void onBindViewHolder(@NonNull EventViewHolder holder, int position) {
        final Events event = events.get(position);
        // Parses the start date in "dd-MM-yyyy HH:mm:ss" form and shows it as "dd MMM yyyy hh:mm
        // a", so a 24-hour time of 14:30:00 appears as 02:30 PM.
        holder.dateText.setText(
                DateUtils2.convertDateFormat(event.getStart_date(), "dd-MM-yyyy HH:mm:ss",
                        "dd MMM yyyy hh:mm a"));
        holder.eventName.setText(event.getName());
        holder.venueText.setText(formatLocation(event));
        List<String> imgs = event.getImages();
        // Only the first image is used. With a null or empty list the default cover is set
        // explicitly, so a recycled row does not keep the previous event's image.
        if (imgs != null && imgs.size() > 0) {
            ImageLoader.loadImageSafely(imgs.get(0), holder.coverImage);
        } else {
            holder.coverImage.setImageResource(R.drawable.default_event_cover_pic);
        }
        // The listener is set again on every bind and captures the final event, so a tap opens
        // whichever event this row was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EventDetailsActivity.class);
                intent.putExtra("_id", event.getId());
                intent.putExtra("source", "event");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return events == null ? 0 : events.size();
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_layout, parent, false);
        return new EventViewHolder(itemView);
    }

    /**
     * Stores the reference only and does not call any notify method.
     */
    public void setEvents(List<Events> events) {
        this.events = events;
    }

    class EventViewHolder extends RecyclerView.ViewHolder {

        TextView dateText;
        TextView eventName;
        TextView venueText;
        ImageView coverImage;

        public EventViewHolder(@NonNull View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_textView);
            eventName = itemView.findViewById(R.id.event_name_textView);
            venueText = itemView.findViewById(R.id.venue_textView);
            CardView cardView = itemView.findViewById(R.id.event_cardView);
            coverImage = itemView.findViewById(R.id.event_imageView);
        }
    }
}
