/*
 * Maps each FeedDao call to one of DaoSupport's helpers: pages for paged lists, liveOne for rows
 * watched by id, one and list for direct reads, upsert and update for model writes, and execute
 * for SQL that deletes rows or sets columns. Paged channel and group lists share builders that add
 * ORDER BY rowid. Group lists split on join_status into the account's own groups and the rest.
 * Methods that call FeedDao.DefaultImpls run the interface's Kotlin default bodies; some of them
 * wrap that call in one transaction. Wall lists are read per account with the highest seq_id
 * first.
 */
package mobi.calrono.app.room.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.UserProfileModel;

/**
 * FeedDao over feeds_wall, channels, groups, userProfile (and events for My Day), each query as
 * FeedDao declares it.
 */
public final class FeedDaoImpl extends DaoSupport implements FeedDao {

    /**
     * Every by-id feed LiveData below, from getFeedById to observeById, runs this one query, so
     * all of them return the same row for the same id.
     */
    private static final String FEED = "SELECT * FROM feeds_wall WHERE id = ?";
    private static final String CHANNEL = "SELECT * FROM channels WHERE id = ?";
    private static final String GROUP = "SELECT * FROM groups WHERE id = ?";
    /**
     * LIMIT 1 keeps one from reading more than a single row.
     */
    private static final String PROFILE = "SELECT * FROM userProfile WHERE id = ? LIMIT 1";

    public FeedDaoImpl(RoomDatabase db) {
        super(db);
    }

    /* feeds */

    @Override
    public DataSource.Factory<Integer, Feeds> getWallFeeds(String accountId) {
        // The pages are watched on feeds_wall, so a write to that table for any account makes the
        // pager reload. The highest seq_id comes first, for example 12, 9, 4.
        return pages(Feeds.class, "feeds_wall", "SELECT * FROM feeds_wall WHERE account_id = ? ORDER BY seq_id DESC", accountId);
    }

    @Override
    public List<Feeds> getFeedsList(String accountId) {
        // Same query as getWallFeeds, but read at once on the calling thread into a full list.
        return list(Feeds.class, "SELECT * FROM feeds_wall WHERE account_id = ? ORDER BY seq_id DESC", accountId);
    }

    @Override
    public LiveData<Feeds> getFeedById(String id) {
        // liveOne re-queries on every feeds_wall change, so an edit to a different feed also
        // recomputes this value.
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public LiveData<Feeds> getFeedLive(String id) {
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public LiveData<Feeds> getEventFeed(String id) {
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public LiveData<Feeds> getPollFeed(String id) {
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public LiveData<Feeds> getPostFeed(String id) {
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public LiveData<Feeds> observeFeed(String id) {
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public LiveData<Feeds> observeById(String id) {
        return liveOne(Feeds.class, "feeds_wall", FEED, id);
    }

    @Override
    public void insertFeed(Feeds feed) {
        upsert("feeds_wall", feed);
    }

    @Override
    public void insertFeeds(List<Feeds> feeds) {
        // The whole list is written in one transaction, and rows whose id already exists are
        // replaced.
        upsert("feeds_wall", feeds);
    }

    @Override
    public void deleteFeedsByAccount(String accountId) {
        execute("DELETE FROM feeds_wall WHERE account_id = ?", accountId);
    }

    @Override
    public void replaceFeeds(List<Feeds> feeds, String accountId) {
        db.beginTransaction();
        try {
            // Whatever the FeedDao default body writes is committed together, or rolled back
            // together if it throws.
            FeedDao.DefaultImpls.replaceFeeds(this, feeds, accountId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateFeed(Feeds feed) {
        // This is the only feed write that uses update. updateFeedRecord, updatePostFeed and
        // updatePollFeed use upsert, so they also add a feed that is not stored yet.
        update("feeds_wall", feed);
    }

    @Override
    public void updateFeedRecord(Feeds feeds) {
        upsert("feeds_wall", feeds);
    }

    @Override
    public void updatePostFeed(Feeds feed) {
        upsert("feeds_wall", feed);
    }

    @Override
    public void updatePollFeed(Feeds feed) {
        upsert("feeds_wall", feed);
    }

    @Override
    public void deleteFeed(Feeds feed) {
        // Only the model's id is used. A null id binds NULL, which matches no row.
        execute("DELETE FROM feeds_wall WHERE id = ?", feed.getId());
    }

    @Override
    public void deleteFeedById(String id) {
        execute("DELETE FROM feeds_wall WHERE id = ?", id);
    }

    @Override
    public void insertFeedPost(Feeds post) {
        db.beginTransaction();
        try {
            FeedDao.DefaultImpls.insertFeedPost(this, post);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void updateCommentCount(String id, String type, int count) {
        execute("UPDATE feeds_wall SET comment_count = ? WHERE id = ?", count, id);
    }

    @Override
    public void updateFeedName(String id, String name) {
        execute("UPDATE feeds_wall SET name = ? WHERE id = ?", name, id);
    }

    @Override
    public void updateLike(String id, int liked, int likedCount) {
        execute("UPDATE feeds_wall SET liked = ?, liked_count = ? WHERE id = ?", liked, likedCount, id);
    }

    @Override
    public void updateLikeAndCommentCount(String id, int liked, int likedCount, int commentCount) {
        // Sets liked, liked_count and comment_count in one statement, so the three values are
        // changed together.
        execute("UPDATE feeds_wall SET liked = ?, liked_count = ?, comment_count = ? WHERE id = ?", liked, likedCount, commentCount, id);
    }

    @Override
    public void deleteAll() {
        // Empties feeds_wall for every account, whereas deleteFeedsByAccount removes only one
        // account's rows.
        execute("DELETE FROM feeds_wall");
    }

    @Override
    public void deleteAllPending() {
        // Removes the rows whose temp column holds any value; rows with NULL in temp stay.
        execute("DELETE FROM feeds_wall WHERE temp IS NOT NULL");
    }

    @Override
    public void deleteAllCached() {
        // Empties the channels table for every account and leaves feeds_wall alone.
        execute("DELETE FROM channels");
    }

    @Override
    public void insertEvent(Events event) {
        // Writes to the events table, as EventDaoImpl.insertEvent does.
        upsert("events", event);
    }

    /* channels */

    @Override
    public LiveData<ChannelModel> getChannel(String id) {
        return liveOne(ChannelModel.class, "channels", CHANNEL, id);
    }

    @Override
    public ChannelModel getChannelNow(String id) {
        // Direct read on the calling thread; returns null when no channel has this id.
        return one(ChannelModel.class, CHANNEL, id);
    }

    @Override
    public LiveData<ChannelModel> observeChannel(String id) {
        return liveOne(ChannelModel.class, "channels", CHANNEL, id);
    }

    private DataSource.Factory<Integer, ChannelModel> channelPages(String where, Object... args) {
        // Each caller's condition is joined to a fixed ORDER BY rowid. Values stay as ? arguments,
        // and changes to the channels table reload the pages.
        return pages(ChannelModel.class, "channels", "SELECT * FROM channels WHERE " + where + " ORDER BY rowid", args);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> getFollowingChannels(int following, String accountId, String type) {
        // The following and suggested lists run the same query, and the caller's following value
        // picks which set comes back. DaoSupport binds that int as a long.
        return channelPages("following = ? AND account_id = ? AND sourceType = ?", following, accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> getSuggestedChannels(int following, String accountId, String type) {
        return channelPages("following = ? AND account_id = ? AND sourceType = ?", following, accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> searchFollowingChannels(int following, String query, String accountId, String type) {
        // LIKE with the query between % signs is a substring match: "ops" matches a channel named
        // "DevOps Team", since SQLite's LIKE ignores ASCII case. A % or _ typed in the query also
        // acts as a wildcard.
        return channelPages("following = ? AND name LIKE '%' || ? || '%' AND account_id = ? AND sourceType = ?", following, query, accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> searchSuggestedChannels(int following, String query, String accountId, String type) {
        return channelPages("following = ? AND name LIKE '%' || ? || '%' AND account_id = ? AND sourceType = ?", following, query, accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> getAdminChannels(String accountId, String type) {
        // Returns every channel of the account and source type, with no following filter.
        // getTaggedChannels and getGlobalSearchChannels run this same query.
        return channelPages("account_id = ? AND sourceType = ?", accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> searchAdminChannels(String accountId, String type, String query) {
        return channelPages("account_id = ? AND sourceType = ? AND name LIKE '%' || ? || '%'", accountId, type, query);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> getTaggedChannels(String accountId, String type) {
        return channelPages("account_id = ? AND sourceType = ?", accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, ChannelModel> getGlobalSearchChannels(String accountId, String type) {
        return channelPages("account_id = ? AND sourceType = ?", accountId, type);
    }

    @Override
    public void insertChannel(ChannelModel channel) {
        upsert("channels", channel);
    }

    @Override
    public void saveChannel(ChannelModel channel) {
        upsert("channels", channel);
    }

    @Override
    public void updateChannel(ChannelModel channel) {
        upsert("channels", channel);
    }

    @Override
    public void insertChannels(List<ChannelModel> channels, String type) {
        // Unlike replaceChannels, no transaction is opened here around the FeedDao default body.
        FeedDao.DefaultImpls.insertChannels(this, channels, type);
    }

    @Override
    public void deleteChannelsByType(String accountId, String source) {
        execute("DELETE FROM channels WHERE account_id = ? AND sourceType = ?", accountId, source);
    }

    @Override
    public void deleteFollowedChannels(String accountId, int following, String source) {
        // Arguments follow the order of the ? marks, so following is passed last even though it
        // comes second in the signature.
        execute("DELETE FROM channels WHERE account_id = ? AND sourceType = ? AND following = ?", accountId, source, following);
    }

    @Override
    public void replaceChannels(String accountId, String type, List<ChannelModel> channels) {
        db.beginTransaction();
        try {
            // Whatever the default body writes is committed together, or rolled back together if
            // it throws.
            FeedDao.DefaultImpls.replaceChannels(this, accountId, type, channels);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void replaceFollowedChannels(String accountId, int following, String type, List<ChannelModel> channels) {
        db.beginTransaction();
        try {
            FeedDao.DefaultImpls.replaceFollowedChannels(this, accountId, following, type, channels);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void syncChannelById(String id) {
        // Sets id to itself, so no value changes, but the matching row is still written. That
        // counts as a change to channels for the LiveData and pages observing the table.
        execute("UPDATE channels SET id = id WHERE id = ?", id);
    }

    @Override
    public void deleteChannel(String id) {
        execute("DELETE FROM channels WHERE id = ?", id);
    }

    @Override
    public void deleteChannelSource(String id) {
        // Both the channelId and channel_id columns are matched, so the id is bound twice.
        execute("DELETE FROM feeds_wall WHERE channelId = ? OR channel_id = ?", id, id);
    }

    @Override
    public void updateSourceDetails(String name, String thumbnail, String original, String id) {
        // Rewrites the cached channel name and pictures on every feed row whose channel_id
        // matches.
        execute("UPDATE feeds_wall SET channel_name = ?, channel_profile_pic_thumbnail = ?, channel_profile_pic_original = ? WHERE channel_id = ?", name, thumbnail, original, id);
    }

    /* groups */

    private DataSource.Factory<Integer, GroupModel> groupPages(String where, Object... args) {
        return pages(GroupModel.class, "groups", "SELECT * FROM groups WHERE " + where + " ORDER BY rowid", args);
    }

    /**
     * A NULL join_status is not IN the list, so rows with no status are left out of the account's
     * own groups.
     */
    private static final String MINE = "join_status IN ('joined', 'invited')";
    /**
     * IFNULL turns NULL into an empty string, so those rows land here. Each group row fits exactly
     * one of MINE and OTHERS: 'joined' or 'invited' goes to MINE, and NULL or any other value goes
     * to OTHERS.
     */
    private static final String OTHERS = "IFNULL(join_status, '') NOT IN ('joined', 'invited')";

    @Override
    public DataSource.Factory<Integer, GroupModel> getGroups(String accountId) {
        return groupPages("account_id = ? AND " + MINE, accountId);
    }

    @Override
    public DataSource.Factory<Integer, GroupModel> getSearchGroups(String accountId) {
        // No join_status filter, so it returns the account's own groups and the other groups
        // alike.
        return groupPages("account_id = ?", accountId);
    }

    @Override
    public DataSource.Factory<Integer, GroupModel> getExploreGroups(String accountId) {
        return groupPages("account_id = ? AND " + OTHERS, accountId);
    }

    @Override
    public DataSource.Factory<Integer, GroupModel> getGroupsByPhrase(String phrase, String accountId) {
        // phrase is bound first because its ? comes first in the condition.
        return groupPages("name LIKE '%' || ? || '%' AND account_id = ? AND " + MINE, phrase, accountId);
    }

    @Override
    public DataSource.Factory<Integer, GroupModel> getExploreGroupsByPhrase(String phrase, String accountId) {
        return groupPages("name LIKE '%' || ? || '%' AND account_id = ? AND " + OTHERS, phrase, accountId);
    }

    @Override
    public void clearGroups(String accountId) {
        // Removes only the account's own groups and keeps the explore rows, whereas
        // clearSearchGroups removes both.
        execute("DELETE FROM groups WHERE account_id = ? AND " + MINE, accountId);
    }

    @Override
    public void clearSearchGroups(String accountId) {
        execute("DELETE FROM groups WHERE account_id = ?", accountId);
    }

    @Override
    public void clearExploreGroups(String accountId) {
        execute("DELETE FROM groups WHERE account_id = ? AND " + OTHERS, accountId);
    }

    @Override
    public LiveData<GroupModel> getGroup(String id) {
        return liveOne(GroupModel.class, "groups", GROUP, id);
    }

    @Override
    public GroupModel getGroupNow(String id) {
        // Direct read on the calling thread; returns null when no group has this id.
        return one(GroupModel.class, GROUP, id);
    }

    @Override
    public LiveData<GroupModel> getGroupById(String id) {
        return liveOne(GroupModel.class, "groups", GROUP, id);
    }

    @Override
    public LiveData<GroupModel> getGroupLiveData(String id) {
        return liveOne(GroupModel.class, "groups", GROUP, id);
    }

    @Override
    public LiveData<GroupModel> observeGroup(String id) {
        return liveOne(GroupModel.class, "groups", GROUP, id);
    }

    @Override
    public LiveData<GroupModel> observeGroupById(String id) {
        return liveOne(GroupModel.class, "groups", GROUP, id);
    }

    @Override
    public void insertGroup(GroupModel group) {
        upsert("groups", group);
    }

    @Override
    public void saveGroup(GroupModel group) {
        upsert("groups", group);
    }

    @Override
    public void updateGroup(GroupModel group) {
        // Writes the whole model, adding it when no row has its id.
        upsert("groups", group);
    }

    @Override
    public void insertGroups(List<GroupModel> groups, String accountId) {
        // Calls the FeedDao default body with no transaction opened here.
        FeedDao.DefaultImpls.insertGroups(this, groups, accountId);
    }

    @Override
    public void updateGroupProfile(String name, String thumbnail, String original, String id) {
        // updateGroupProfile and updateGroupDetails run the same statement.
        execute("UPDATE groups SET name = ?, profile_pic_thumbnail = ?, profile_pic_original = ? WHERE id = ?", name, thumbnail, original, id);
    }

    @Override
    public void updateGroupDetails(String name, String thumbnail, String original, String id) {
        execute("UPDATE groups SET name = ?, profile_pic_thumbnail = ?, profile_pic_original = ? WHERE id = ?", name, thumbnail, original, id);
    }

    @Override
    public void updateGroupName(String name, String id) {
        execute("UPDATE groups SET name = ? WHERE id = ?", name, id);
    }

    @Override
    public void updateMemberCount(int count, String id) {
        execute("UPDATE groups SET member_count = ? WHERE id = ?", count, id);
    }

    @Override
    public void updateProfilePics(String thumbnail, String original, String id) {
        execute("UPDATE groups SET profile_pic_thumbnail = ?, profile_pic_original = ? WHERE id = ?", thumbnail, original, id);
    }

    @Override
    public void deleteGroup(String id) {
        execute("DELETE FROM groups WHERE id = ?", id);
    }

    @Override
    public void deleteGroupEntries(String id) {
        // Deletes the feed rows whose groupId matches; the group row itself stays.
        execute("DELETE FROM feeds_wall WHERE groupId = ?", id);
    }

    /* user profile */

    @Override
    public void insertUserProfile(UserProfileModel model) {
        upsert("userProfile", model);
    }

    @Override
    public void saveUserProfile(UserProfileModel model) {
        upsert("userProfile", model);
    }

    @Override
    public UserProfileModel getUserProfile(String userId) {
        // Returns null when no profile has this id.
        return one(UserProfileModel.class, PROFILE, userId);
    }

    @Override
    public LiveData<UserProfileModel> observeUserProfile(String userId) {
        return liveOne(UserProfileModel.class, "userProfile", PROFILE, userId);
    }

    @Override
    public void updateCoverPic(String userId, String coverPic, String fields, int completion) {
        // The picture, edited-fields text and completion are written in one statement, so they
        // change together.
        execute("UPDATE userProfile SET cover_pic = ?, profile_edit_fields = ?, completion_percentage = ? WHERE id = ?", coverPic, fields, completion, userId);
    }

    @Override
    public void updateProfilePic(String userId, String thumbnail, String original, String fields, int completion) {
        execute("UPDATE userProfile SET profile_pic_thumbnail = ?, profile_pic_original = ?, profile_edit_fields = ?, completion_percentage = ? WHERE id = ?", thumbnail, original, fields, completion, userId);
    }

    @Override
    public void clearCoverPic(String userId, String fields, int completion) {
        // NULL is written directly in the SQL, so only fields, completion and the user id are
        // bound.
        execute("UPDATE userProfile SET cover_pic = NULL, profile_edit_fields = ?, completion_percentage = ? WHERE id = ?", fields, completion, userId);
    }

    @Override
    public void clearProfilePic(String userId, String fields, int completion) {
        execute("UPDATE userProfile SET profile_pic_thumbnail = NULL, profile_pic_original = NULL, profile_edit_fields = ?, completion_percentage = ? WHERE id = ?", fields, completion, userId);
    }

    @Override
    public void updateFollowingCount(String userId, int count) {
        execute("UPDATE userProfile SET following_count = ? WHERE id = ?", count, userId);
    }

    @Override
    public void markChannelsRead(String userId, String bio) {
        // Sets bio on the row with this user id; no other column changes.
        execute("UPDATE userProfile SET bio = ? WHERE id = ?", bio, userId);
    }
}
