/*
 * Draws each comment object from the inherited comments array into a reused feed_comment_item row,
 * reading owner, tags, comment, createdAt and _id. A time is passed through
 * DateStringConverter.convert and parsed back with the same pattern before it reaches
 * DateFormatter. The long-press popup either starts FeedCommentEditActivity for a result on the
 * activity or asks the activity to post a deletion for the comment's _id. The owner must call
 * scheduleRefreshReset to queue a redraw, and the queued runnable does not schedule another one.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;

import org.json.JSONObject;

/**
 * Comment rows of FeedCommentsActivity: the author's picture and name, the text with its mention
 * tags, and the time. A long press on one's own comment offers edit and delete.
 */
public class FeedCommentsAdapter extends FeedListAdapter {
    /**
     * One minute in milliseconds, the wait before the queued redraw runs.
     */
    static final long REFRESH_DELAY = 60000;

    FeedCommentsActivity activity;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Set while a redraw is queued by scheduleRefreshReset, so relative times such as "Just now"
     * move on while the screen stays open.
     */
    public boolean refreshPending;
    /**
     * Bound to the main looper, so the delayed notifyDataSetChanged runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public FeedCommentsAdapter(FeedCommentsActivity activity, org.json.JSONArray comments) {
        super(activity, comments);
        this.activity = activity;
    }

    public void scheduleRefreshReset() {
        // A call made while a redraw is queued does nothing, so every call within that minute
        // collapses into one redraw.
        if (refreshPending) return;
        refreshPending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the redraw, so a later call can queue the next one.
                refreshPending = false;
                notifyDataSetChanged();
            }
        }, REFRESH_DELAY);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.feed_comment_item, parent, false);
        }
        // A comment without an owner gets an empty object, so the picture, name and ownership
        // check below see empty strings instead of null.
        final JSONObject comment = comments.optJSONObject(position);
        JSONObject owner = comment.optJSONObject("owner");
        if (owner == null) owner = new JSONObject();

        FeedViewUtils.bindProfilePicOnly(convertView.findViewById(R.id.profileSection), owner);
        ((TextView) convertView.findViewById(R.id.name)).setText(owner.optString("name"));

        TextView commentText = convertView.findViewById(R.id.comment);
        // Only comments that carry a tags array get the built text with its spans, and
        // LinkMovementMethod is what makes those spans react to taps.
        if (comment.optJSONArray("tags") != null) {
            commentText.setText(FeedViewUtils.buildCommentText(activity, comment, activity.accountDetails, false));
            commentText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            commentText.setText(comment.optString("comment"));
        }

        TextView timeText = convertView.findViewById(R.id.time);
        // convert gives the time in the device zone in the same pattern, and dateFormat also uses
        // the device zone, so the parse yields the right instant. For example, a server time of
        // 10:00:00 in UTC becomes 12:00:00 on a device at UTC+2.
        try {
            timeText.setText(DateFormatter.formatOrEmpty(dateFormat.parse(DateStringConverter.convert(comment.optString("createdAt")))));
        } catch (Exception e) {
            timeText.setText("");
        }

        // Only the author may change a comment, and only once the server has given it an _id.
        final boolean own = owner.optString("_id").equals(activity.accountDetails.optString("userId"));
        // The listener is replaced on every bind, so a recycled row acts on its current comment
        // and position.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed for other users' comments and
                // for comments without an _id.
                if (!own || comment.optString("_id").equals("")) return false;
                showCommentMenu(v, position, comment);
                return true;
            }
        });
        return convertView;
    }

    private void showCommentMenu(View anchor, final int position, final JSONObject comment) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        popup.inflate(R.menu.feed_comment_popup);
        popup.setOnMenuItemClickListener(item -> {
            // Edit passes the whole comment as a JSON string along with its position. The result
            // returns to the activity under editRequestCode, not to this adapter.
            if (item.getItemId() == R.id.item_edit) {
                Intent intent = new Intent(activity, FeedCommentEditActivity.class);
                intent.putExtra("activity", "comment");
                intent.putExtra("data", comment.toString());
                intent.putExtra("accountId", activity.accountDetails.optString("accountId"));
                intent.putExtra("position", position);
                if (activity.source != null) intent.putExtra("source", activity.source);
                if (activity.sourceId != null) intent.putExtra("source_id", activity.sourceId);
                activity.startActivityForResult(intent, activity.editRequestCode);
                return true;
            } else if (item.getItemId() == R.id.item_delete) {
                // Delete is handed to the activity's postComment with true as the second argument.
                // This adapter does not remove the row itself.
                activity.postComment(comment.optString("_id"), true);
                return true;
            }
            return false;
        });
        popup.show();
    }
}
