package mobi.calrono.app.feeds;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

import org.json.JSONArray;

/**
 * Base of the feed screens' list adapters. Rows are the JSON objects in comments; the channel and
 * group lists keep their parsed items in commentItems and feedItems instead.
 */
public abstract class FeedListAdapter extends BaseAdapter {
    protected Context context;
    public JSONArray comments = new JSONArray();
    public List<FeedChannel> commentItems;
    public List<GroupItem> feedItems;

    public FeedListAdapter(Context context, JSONArray comments) {
        this.context = context;
        this.comments = comments;
    }

    public FeedListAdapter(Context context, List<FeedChannel> commentItems) {
        this.context = context;
        this.commentItems = commentItems;
    }

    public FeedListAdapter(Context context, List<GroupItem> feedItems, int firstPosition) {
        this.context = context;
        this.feedItems = feedItems;
    }

    @Override
    public int getCount() {
        return comments.length();
    }

    @Override
    public Object getItem(int position) {
        return comments.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
