/*
 * Declares ten bind methods, each taking one Feeds item, matching the bind calls FeedsAdapter
 * makes on every view holder.
 */
package mobi.calrono.app.newfeeds;

import mobi.calrono.app.feedsV2.models.Feeds;

public interface FeedItemActions {
    void bindMenu(Feeds data);

    void bindShare(Feeds data);

    void bindLikes(Feeds data);

    void bindAuthor(Feeds data);

    void bindContent(Feeds feed);

    void bindTags(Feeds data);

    void bindHeader(Feeds data);

    void bindComments(Feeds data);

    void bindLocation(Feeds data);

    void bindTime(Feeds data);

}
