/*
 * Keeps the wall posts, channels, groups and user profiles of an account in Room, and serves them
 * as paged DataSource factories, as LiveData or as plain synchronous reads. Lists are refilled
 * through the replace* transactions, which delete one slice (an account's wall, a channel
 * sourceType, or its followed channels) and then save the new rows. The insert helpers stamp each
 * row with its sourceType or account_id before a REPLACE insert. Single fields such as counts,
 * likes, names and pictures change through UPDATE statements that leave the rest of the row as it
 * was, and every LiveData reader of the table then re-emits. Several readers and writers are the
 * same statement under different names.
 */
package mobi.calrono.app.room.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import mobi.calrono.app.feedsV2.models.ChannelModel
import mobi.calrono.app.feedsV2.models.Events
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.feedsV2.models.GroupModel
import mobi.calrono.app.feedsV2.models.UserProfileModel

/**
 * The wall (feeds_wall), channels, groups and user profiles of CalronoDBTools. Rows are keyed by
 * id alone, so a channel or group seen in several lists is stored once.
 */
@Dao
interface FeedDao {

    /* ---------------- FEEDS ---------------- */

    /**
     * Newest first by seq_id: the "new post" header ("zzzzzzzzzzzzzzz") leads, then local drafts
     * ("yyyyy..."), then the server's posts; later pages carry smaller seq_ids.
     */
    @Query("SELECT * FROM feeds_wall WHERE account_id = :accountId ORDER BY seq_id DESC")
    fun getWallFeeds(accountId: String): DataSource.Factory<Int, Feeds>

    /**
     * Synchronous and unpaged: returns the whole wall in getWallFeeds' order, or an empty list
     * when the account has none.
     */
    @Query("SELECT * FROM feeds_wall WHERE account_id = :accountId ORDER BY seq_id DESC")
    fun getFeedsList(accountId: String): List<Feeds>

    /**
     * Emits null while no row has the id, and is re-run whenever feeds_wall changes; the readers
     * below it run the same query.
     */
    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun getFeedById(id: String): LiveData<Feeds?>

    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun getFeedLive(id: String): LiveData<Feeds?>

    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun getEventFeed(id: String): LiveData<Feeds?>

    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun getPollFeed(id: String): LiveData<Feeds?>

    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun getPostFeed(id: String): LiveData<Feeds?>

    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun observeFeed(id: String): LiveData<Feeds?>

    @Query("SELECT * FROM feeds_wall WHERE id = :id")
    fun observeById(id: String): LiveData<Feeds?>

    /**
     * REPLACE deletes any row with the same id and inserts this one, so every column of the cached
     * copy is overwritten.
     */
    @Insert(onConflict = REPLACE)
    fun insertFeed(feed: Feeds)

    @Insert(onConflict = REPLACE)
    fun insertFeeds(feeds: List<Feeds>)

    @Query("DELETE FROM feeds_wall WHERE account_id = :accountId")
    fun deleteFeedsByAccount(accountId: String)

    /**
     * The delete and the insert share one transaction, so readers see either the old wall or the
     * new one. Other accounts' rows are untouched, and an empty feeds list just clears the
     * account's wall.
     */
    @Transaction
    fun replaceFeeds(feeds: List<Feeds>, accountId: String) {
        deleteFeedsByAccount(accountId)
        insertFeeds(feeds)
    }

    /**
     * Only a stored row with the same key is changed, as a whole; a feed that is not stored (an
     * event or poll kept elsewhere) is not added to the wall.
     */
    @Update(onConflict = REPLACE)
    fun updateFeed(feed: Feeds)

    /**
     * An insert with REPLACE, not an update: unlike updateFeed, it adds the feed when no row has
     * its id.
     */
    @Insert(onConflict = REPLACE)
    fun updateFeedRecord(feeds: Feeds)

    /**
     * Same REPLACE insert as updateFeedRecord.
     */
    @Insert(onConflict = REPLACE)
    fun updatePostFeed(feed: Feeds)

    @Insert(onConflict = REPLACE)
    fun updatePollFeed(feed: Feeds)

    /**
     * Room matches the row by primary key only; when none matches, nothing is deleted.
     */
    @Delete
    fun deleteFeed(feed: Feeds)

    @Query("DELETE FROM feeds_wall WHERE id = :id")
    fun deleteFeedById(id: String)

    /**
     * Swaps a local draft for the server's copy: the row stored under the draft's temporary id is
     * deleted and the post is inserted under its own id. Both steps run in one transaction, so the
     * wall never shows both rows or neither.
     */
    @Transaction
    fun insertFeedPost(post: Feeds) {
        deleteFeedById(post.temp_id.toString())
        updateFeedRecord(post)
    }

    /**
     * Posts, polls and events share the row, so the type does not narrow the update.
     */
    @Query("UPDATE feeds_wall SET comment_count = :count WHERE id = :id")
    fun updateCommentCount(id: String, type: String, count: Int)

    @Query("UPDATE feeds_wall SET name = :name WHERE id = :id")
    fun updateFeedName(id: String, name: String)

    /**
     * The flag and the count are written in one statement, so the two never disagree; an unknown
     * id changes nothing.
     */
    @Query("UPDATE feeds_wall SET liked = :liked, liked_count = :likedCount WHERE id = :id")
    fun updateLike(id: String, liked: Int, likedCount: Int)

    @Query("UPDATE feeds_wall SET liked = :liked, liked_count = :likedCount, comment_count = :commentCount WHERE id = :id")
    fun updateLikeAndCommentCount(id: String, liked: Int, likedCount: Int, commentCount: Int)

    /**
     * Empties the wall of every account, not just one.
     */
    @Query("DELETE FROM feeds_wall")
    fun deleteAll()

    /**
     * Posts made on the device and not yet confirmed by the server carry temp.
     */
    @Query("DELETE FROM feeds_wall WHERE temp IS NOT NULL")
    fun deleteAllPending()

    /**
     * Clears the channels table for all accounts; feeds_wall is untouched.
     */
    @Query("DELETE FROM channels")
    fun deleteAllCached()

    /**
     * An event of My Day, into the events table.
     */
    @Insert(onConflict = REPLACE)
    fun insertEvent(event: Events)

    /* ---------------- CHANNELS ---------------- */

    @Query("SELECT * FROM channels WHERE id = :id")
    fun getChannel(id: String): LiveData<ChannelModel?>

    /**
     * Synchronous; returns null when the channel is not stored.
     */
    @Query("SELECT * FROM channels WHERE id = :id")
    fun getChannelNow(id: String): ChannelModel?

    @Query("SELECT * FROM channels WHERE id = :id")
    fun observeChannel(id: String): LiveData<ChannelModel?>

    /**
     * ORDER BY rowid keeps save order; because REPLACE deletes and reinserts, a re-saved channel
     * gets a new rowid and moves to the end. getSuggestedChannels is the same query, so only the
     * following argument separates the two lists.
     */
    @Query("SELECT * FROM channels WHERE following = :following AND account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getFollowingChannels(following: Int, accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE following = :following AND account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getSuggestedChannels(following: Int, accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    /**
     * query matches any part of the name; SQLite LIKE ignores case only for ASCII letters.
     */
    @Query("SELECT * FROM channels WHERE following = :following AND name LIKE '%' || :query || '%' AND account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun searchFollowingChannels(following: Int, query: String, accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    /**
     * Same query as searchFollowingChannels. A % or _ typed in query acts as a LIKE wildcard, and
     * an empty query matches every channel whose name is not null.
     */
    @Query("SELECT * FROM channels WHERE following = :following AND name LIKE '%' || :query || '%' AND account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun searchSuggestedChannels(following: Int, query: String, accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    /**
     * getAdminChannels, getTaggedChannels and getGlobalSearchChannels run one query; the type
     * alone picks the list.
     */
    @Query("SELECT * FROM channels WHERE account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getAdminChannels(accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE account_id = :accountId AND sourceType = :type AND name LIKE '%' || :query || '%' ORDER BY rowid")
    fun searchAdminChannels(accountId: String, type: String, query: String): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getTaggedChannels(accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getGlobalSearchChannels(accountId: String, type: String): DataSource.Factory<Int, ChannelModel>

    /**
     * insertChannel, saveChannel and updateChannel are the same REPLACE insert, so each one adds
     * the channel when it is missing.
     */
    @Insert(onConflict = REPLACE)
    fun insertChannel(channel: ChannelModel)

    @Insert(onConflict = REPLACE)
    fun saveChannel(channel: ChannelModel)

    @Insert(onConflict = REPLACE)
    fun updateChannel(channel: ChannelModel)

    /**
     * Not a transaction by itself; replaceChannels and replaceFollowedChannels wrap it. Setting
     * sourceType changes the caller's objects, and because a channel is one row by id, saving it
     * here moves it out of any other type's list: a channel saved under type A and then under type
     * B shows only in B.
     */
    fun insertChannels(channels: List<ChannelModel>, type: String) {
        for (item in channels) {
            item.sourceType = type
            saveChannel(item)
        }
    }

    /**
     * Clears one type's list for the account; rows of other types and other accounts remain.
     */
    @Query("DELETE FROM channels WHERE account_id = :accountId AND sourceType = :source")
    fun deleteChannelsByType(accountId: String, source: String)

    /**
     * Narrower than deleteChannelsByType: it removes only the type's rows whose following flag
     * equals the argument.
     */
    @Query("DELETE FROM channels WHERE account_id = :accountId AND sourceType = :source AND following = :following")
    fun deleteFollowedChannels(accountId: String, following: Int, source: String)

    /**
     * The type's channels are cleared before the new ones are saved, in one transaction.
     */
    @Transaction
    fun replaceChannels(accountId: String, type: String, channels: List<ChannelModel>) {
        deleteChannelsByType(accountId, type)
        insertChannels(channels, type)
    }

    @Transaction
    fun replaceFollowedChannels(accountId: String, following: Int, type: String, channels: List<ChannelModel>) {
        // Only rows with the same following value are removed first, so the type's other rows stay
        // while the new channels are saved on top.
        deleteFollowedChannels(accountId, following, type)
        insertChannels(channels, type)
    }

    /**
     * A channel is one row whatever lists show it, so this only tells the lists' observers to
     * read it again.
     */
    @Query("UPDATE channels SET id = id WHERE id = :id")
    fun syncChannelById(id: String)

    /**
     * Removes only the channel row; its wall posts are removed through deleteChannelSource.
     */
    @Query("DELETE FROM channels WHERE id = :id")
    fun deleteChannel(id: String)

    /**
     * The wall posts made in the channel.
     */
    @Query("DELETE FROM feeds_wall WHERE channelId = :id OR channel_id = :id")
    fun deleteChannelSource(id: String)

    /**
     * The channel's name and pictures as its wall posts show them.
     */
    @Query("UPDATE feeds_wall SET channel_name = :name, channel_profile_pic_thumbnail = :thumbnail, channel_profile_pic_original = :original WHERE channel_id = :id")
    fun updateSourceDetails(name: String?, thumbnail: String?, original: String?, id: String)

    /* ---------------- GROUPS ---------------- */

    /*
     * My groups are those the member has joined or is invited to (join_status); Explore holds the
     * others. A group is one row whichever list brought it.
     */
    @Query("SELECT * FROM groups WHERE account_id = :accountId AND join_status IN ('joined', 'invited') ORDER BY rowid")
    fun getGroups(accountId: String): DataSource.Factory<Int, GroupModel>

    /**
     * Every group of the account, whatever its join_status.
     */
    @Query("SELECT * FROM groups WHERE account_id = :accountId ORDER BY rowid")
    fun getSearchGroups(accountId: String): DataSource.Factory<Int, GroupModel>

    /**
     * IFNULL turns a missing join_status into '', so groups without a status land in Explore; a
     * plain NULL NOT IN (...) would evaluate to NULL and drop them.
     */
    @Query("SELECT * FROM groups WHERE account_id = :accountId AND IFNULL(join_status, '') NOT IN ('joined', 'invited') ORDER BY rowid")
    fun getExploreGroups(accountId: String): DataSource.Factory<Int, GroupModel>

    /**
     * My groups filtered by a name fragment; getExploreGroupsByPhrase applies the same fragment to
     * Explore.
     */
    @Query("SELECT * FROM groups WHERE name LIKE '%' || :phrase || '%' AND account_id = :accountId AND join_status IN ('joined', 'invited') ORDER BY rowid")
    fun getGroupsByPhrase(phrase: String, accountId: String): DataSource.Factory<Int, GroupModel>

    @Query("SELECT * FROM groups WHERE name LIKE '%' || :phrase || '%' AND account_id = :accountId AND IFNULL(join_status, '') NOT IN ('joined', 'invited') ORDER BY rowid")
    fun getExploreGroupsByPhrase(phrase: String, accountId: String): DataSource.Factory<Int, GroupModel>

    /**
     * clearGroups, clearSearchGroups and clearExploreGroups each delete the slice their matching
     * list reads, so clearSearchGroups removes both of the other slices as well.
     */
    @Query("DELETE FROM groups WHERE account_id = :accountId AND join_status IN ('joined', 'invited')")
    fun clearGroups(accountId: String)

    @Query("DELETE FROM groups WHERE account_id = :accountId")
    fun clearSearchGroups(accountId: String)

    @Query("DELETE FROM groups WHERE account_id = :accountId AND IFNULL(join_status, '') NOT IN ('joined', 'invited')")
    fun clearExploreGroups(accountId: String)

    @Query("SELECT * FROM groups WHERE id = :id")
    fun getGroup(id: String): LiveData<GroupModel?>

    /**
     * Synchronous; returns null when the group is not stored. The LiveData readers around it run
     * the same query.
     */
    @Query("SELECT * FROM groups WHERE id = :id")
    fun getGroupNow(id: String): GroupModel?

    @Query("SELECT * FROM groups WHERE id = :id")
    fun getGroupById(id: String): LiveData<GroupModel?>

    @Query("SELECT * FROM groups WHERE id = :id")
    fun getGroupLiveData(id: String): LiveData<GroupModel?>

    @Query("SELECT * FROM groups WHERE id = :id")
    fun observeGroup(id: String): LiveData<GroupModel?>

    @Query("SELECT * FROM groups WHERE id = :id")
    fun observeGroupById(id: String): LiveData<GroupModel?>

    /**
     * insertGroup, saveGroup and updateGroup are the same REPLACE insert.
     */
    @Insert(onConflict = REPLACE)
    fun insertGroup(group: GroupModel)

    @Insert(onConflict = REPLACE)
    fun saveGroup(group: GroupModel)

    @Insert(onConflict = REPLACE)
    fun updateGroup(group: GroupModel)

    /**
     * Runs without a transaction, one REPLACE per group. Setting account_id on the caller's
     * objects is what lets the account-filtered queries find them.
     */
    fun insertGroups(groups: List<GroupModel>, accountId: String) {
        for (item in groups) {
            item.account_id = accountId
            saveGroup(item)
        }
    }

    /**
     * updateGroupProfile and updateGroupDetails run the same statement; null arguments write NULL
     * into those columns.
     */
    @Query("UPDATE groups SET name = :name, profile_pic_thumbnail = :thumbnail, profile_pic_original = :original WHERE id = :id")
    fun updateGroupProfile(name: String?, thumbnail: String?, original: String?, id: String)

    @Query("UPDATE groups SET name = :name, profile_pic_thumbnail = :thumbnail, profile_pic_original = :original WHERE id = :id")
    fun updateGroupDetails(name: String?, thumbnail: String?, original: String?, id: String)

    @Query("UPDATE groups SET name = :name WHERE id = :id")
    fun updateGroupName(name: String?, id: String)

    /**
     * Changes only member_count; the rest of the row stays as it was.
     */
    @Query("UPDATE groups SET member_count = :count WHERE id = :id")
    fun updateMemberCount(count: Int, id: String)

    @Query("UPDATE groups SET profile_pic_thumbnail = :thumbnail, profile_pic_original = :original WHERE id = :id")
    fun updateProfilePics(thumbnail: String?, original: String?, id: String)

    @Query("DELETE FROM groups WHERE id = :id")
    fun deleteGroup(id: String)

    /**
     * The wall posts made in the group.
     */
    @Query("DELETE FROM feeds_wall WHERE groupId = :id")
    fun deleteGroupEntries(id: String)

    /* ---------------- USER PROFILE ---------------- */

    @Insert(onConflict = REPLACE)
    fun insertUserProfile(model: UserProfileModel)

    /**
     * Same REPLACE insert as insertUserProfile.
     */
    @Insert(onConflict = REPLACE)
    fun saveUserProfile(model: UserProfileModel)

    /**
     * Synchronous lookup; null when no profile is stored for the user.
     */
    @Query("SELECT * FROM userProfile WHERE id = :userId LIMIT 1")
    fun getUserProfile(userId: String): UserProfileModel?

    @Query("SELECT * FROM userProfile WHERE id = :userId LIMIT 1")
    fun observeUserProfile(userId: String): LiveData<UserProfileModel?>

    /**
     * fields is the profile's edit fields as JSON, the way the row keeps them.
     */
    @Query("UPDATE userProfile SET cover_pic = :coverPic, profile_edit_fields = :fields, completion_percentage = :completion WHERE id = :userId")
    fun updateCoverPic(userId: String, coverPic: String?, fields: String?, completion: Int)

    /**
     * The pictures, the edit fields and the completion share one statement, so the stored
     * percentage always matches the fields stored with it.
     */
    @Query("UPDATE userProfile SET profile_pic_thumbnail = :thumbnail, profile_pic_original = :original, profile_edit_fields = :fields, completion_percentage = :completion WHERE id = :userId")
    fun updateProfilePic(userId: String, thumbnail: String?, original: String?, fields: String?, completion: Int)

    /**
     * clearCoverPic and clearProfilePic set the pictures to NULL and store the new fields and
     * completion alongside.
     */
    @Query("UPDATE userProfile SET cover_pic = NULL, profile_edit_fields = :fields, completion_percentage = :completion WHERE id = :userId")
    fun clearCoverPic(userId: String, fields: String?, completion: Int)

    @Query("UPDATE userProfile SET profile_pic_thumbnail = NULL, profile_pic_original = NULL, profile_edit_fields = :fields, completion_percentage = :completion WHERE id = :userId")
    fun clearProfilePic(userId: String, fields: String?, completion: Int)

    /**
     * When no row has userId, nothing changes and no error is raised.
     */
    @Query("UPDATE userProfile SET following_count = :count WHERE id = :userId")
    fun updateFollowingCount(userId: String, count: Int)

    /**
     * Stores the bio the server has accepted.
     */
    @Query("UPDATE userProfile SET bio = :bio WHERE id = :userId")
    fun markChannelsRead(userId: String, bio: String?)
}
