/*
 * Implements PostDao over the other_post table by passing SQL and bound arguments to DaoSupport's
 * helpers. Paged reads return DataSource.Factory of Feeds, filtered by account, source type and at
 * most one owner column. Single reads return LiveData, and writes go through upsert or execute.
 * Several interface methods are aliases that share one query or delegate to another method. The
 * inherited db is used directly only for the transaction around the bulk insert.
 */
package mobi.calrono.app.room.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;

/**
 * PostDao over the other_post table, each query as PostDao declares it.
 */
public final class PostDaoImpl extends DaoSupport implements PostDao {

    /**
     * Shared single-row lookup for getPost, getFeed, getFeedById and updatePost. The post id binds
     * first and the source type second, so callers must pass arguments in that order.
     */
    private static final String POST = "SELECT * FROM other_post WHERE id = ? AND sourceType = ?";

    public PostDaoImpl(RoomDatabase db) {
        super(db);
    }

    /**
     * Builds every paged query. The caller's where text holds only ? placeholders and is joined
     * between fixed SQL, while args bind to those placeholders in order. Rows come back in SQLite
     * rowid order rather than by any post field.
     */
    private DataSource.Factory<Integer, Feeds> postPages(String where, Object... args) {
        return pages(Feeds.class, "other_post", "SELECT * FROM other_post WHERE " + where + " ORDER BY rowid", args);
    }

    @Override
    public DataSource.Factory<Integer, Feeds> getPostsByType(String accountId, String type) {
        return postPages("account_id = ? AND sourceType = ?", accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, Feeds> getUserPosts(String accountId, String userId, String type) {
        return postPages("account_id = ? AND user__id = ? AND sourceType = ?", accountId, userId, type);
    }

    @Override
    public DataSource.Factory<Integer, Feeds> getChannelPosts(String accountId, String channelId, String type) {
        // A channel id may sit in either channelId or channel_id, so the same value is bound
        // twice. With channel "c1" the args are account, c1, c1, type, matching the four
        // placeholders.
        return postPages("account_id = ? AND (channelId = ? OR channel_id = ?) AND sourceType = ?", accountId, channelId, channelId, type);
    }

    @Override
    public DataSource.Factory<Integer, Feeds> getGroupPosts(String accountId, String groupId, String type) {
        return postPages("account_id = ? AND (groupId = ? OR group_id = ?) AND sourceType = ?", accountId, groupId, groupId, type);
    }

    @Override
    public DataSource.Factory<Integer, Feeds> getEventPosts(String accountId, String eventId, String type) {
        return postPages("account_id = ? AND event_id = ? AND sourceType = ?", accountId, eventId, type);
    }

    @Override
    public LiveData<Feeds> getPost(String id, String accountId, String sourceType) {
        return liveOne(Feeds.class, "other_post", POST, id, sourceType);
    }

    @Override
    public LiveData<Feeds> getFeed(String id, String accountId, String sourceType) {
        return liveOne(Feeds.class, "other_post", POST, id, sourceType);
    }

    @Override
    public LiveData<Feeds> getFeedById(String id, String accountId, String sourceType) {
        return liveOne(Feeds.class, "other_post", POST, id, sourceType);
    }

    @Override
    public void insert(OtherPosts post) {
        upsert("other_post", post);
    }

    @Override
    public void insertPost(OtherPosts post) {
        upsert("other_post", post);
    }

    @Override
    public void updatePost(OtherPosts post) {
        // Rewrites a post only when a row with the same id and source type already exists. For a
        // post not stored yet this does nothing, unlike insert and insertPost.
        if (one(Feeds.class, POST, post.getId(), post.getSourceType()) != null) upsert("other_post", post);
    }

    @Override
    public void insertPosts(List<OtherPosts> feeds, String type) {
        // Runs PostDao's default insertPosts inside one transaction. If it throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every row it wrote, so
        // the batch is stored whole or not at all.
        db.beginTransaction();
        try {
            PostDao.DefaultImpls.insertPosts(this, feeds, type);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteById(String id) {
        execute("DELETE FROM other_post WHERE id = ?", id);
    }

    @Override
    public void deletePosts(String type, String accountId) {
        execute("DELETE FROM other_post WHERE sourceType = ? AND account_id = ?", type, accountId);
    }

    @Override
    public OtherPosts findByTempId(String tempId) {
        return one(OtherPosts.class, "SELECT * FROM other_post WHERE temp_id = ? LIMIT 1", tempId);
    }

    @Override
    public void deleteBySourceId(String id) {
        // Removes a channel's posts, matching either channel column as getChannelPosts does.
        execute("DELETE FROM other_post WHERE channelId = ? OR channel_id = ?", id, id);
    }

    @Override
    public void deleteByGroupId(String id) {
        execute("DELETE FROM other_post WHERE groupId = ? OR group_id = ?", id, id);
    }

    @Override
    public void setDisabled(String id, int disabled) {
        execute("UPDATE other_post SET disabled = ? WHERE id = ?", disabled, id);
    }

    @Override
    public void updateCommentCount(String id, int count) {
        execute("UPDATE other_post SET comment_count = ? WHERE id = ?", count, id);
    }

    @Override
    public void updatePostName(String id, String name) {
        execute("UPDATE other_post SET name = ? WHERE id = ?", name, id);
    }

    @Override
    public void updateGroupInfo(String name, String thumbnail, String original, String groupId) {
        // Rewrites the copied group name and pictures on every post whose group_id equals groupId;
        // the bind order is name, thumbnail, original, groupId.
        execute("UPDATE other_post SET group_name = ?, group_profile_pic_thumbnail = ?, group_profile_pic_original = ? WHERE group_id = ?", name, thumbnail, original, groupId);
    }

    @Override
    public void updateSourceDetails(String name, String thumbnail, String original, String id) {
        execute("UPDATE other_post SET channel_name = ?, channel_profile_pic_thumbnail = ?, channel_profile_pic_original = ? WHERE channel_id = ?", name, thumbnail, original, id);
    }

    @Override
    public void updateLike(String id, int liked, int likedCount) {
        execute("UPDATE other_post SET liked = ?, liked_count = ? WHERE id = ?", liked, likedCount, id);
    }

    @Override
    public void updateLikes(String id, int liked, int likedCount) {
        // Alias of updateLike, as is updateLikeStatus; both write liked and liked_count in one
        // statement.
        updateLike(id, liked, likedCount);
    }

    @Override
    public void updateLikeStatus(String id, int liked, int likedCount) {
        updateLike(id, liked, likedCount);
    }

    @Override
    public void updateLikeAndCommentCount(String id, int liked, int likedCount, int commentCount) {
        // A single UPDATE writes all three columns rather than calling updateLike and
        // updateCommentCount in turn.
        execute("UPDATE other_post SET liked = ?, liked_count = ?, comment_count = ? WHERE id = ?", liked, likedCount, commentCount, id);
    }

    @Override
    public void updatePollVotes(String id, Integer totalVotes, int voted, int multipleSelected, String options) {
        execute("UPDATE other_post SET total_votes = ?, voted = ?, multiple_option_selected = ?, options = ? WHERE id = ?", totalVotes, voted, multipleSelected, options, id);
    }

    @Override
    public void updateVotes(String id, Integer totalVotes, int voted, int multipleSelected, String options) {
        updatePollVotes(id, totalVotes, voted, multipleSelected, options);
    }
}
