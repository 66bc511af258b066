package mobi.calrono.app.feedsV2;

/**
 * Events of the tag search screen: TagListAdapter reports each pin added to or removed from the
 * search through TagSearchCallback.
 */
public interface TagSearchEvents {
    interface TagSearchCallback extends TagListAdapter.TagSearchCallback {
    }
}
