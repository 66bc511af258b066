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
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.feedsV2.models.GroupModel
import mobi.calrono.app.feedsV2.models.UserProfileModel

@Dao
interface FeedDao {

    /* ---------------- FEEDS ---------------- */

    @Query("DELETE FROM feeds")
    fun deleteAllFeeds()

    /**
     * Newest first. In SQL, "= NULL" is never true, so a null accountId yields an empty list.
     */
    @Query("SELECT * FROM feeds WHERE accountId = :accountId ORDER BY timeSort DESC")
    fun getFeedsFactory(accountId: String?): DataSource.Factory<Int, Feeds>

    /**
     * LIMIT 1 on the newest-first order gives the latest feed; emits null when the account has
     * none.
     */
    @Query("SELECT * FROM feeds WHERE accountId = :accountId ORDER BY timeSort DESC LIMIT 1")
    fun getLatestFeed(accountId: String?): LiveData<Feeds?>

    @Insert(onConflict = REPLACE)
    fun insertFeed(feed: Feeds)

    /**
     * The return type is a single row, so Room emits only the first row of the newest-first order.
     */
    @Query("SELECT * FROM feeds WHERE accountId = :accountId ORDER BY timeSort DESC")
    fun getFeedsLive(accountId: String?): LiveData<Feeds?>

    @Query("SELECT * FROM feeds WHERE id = :id")
    fun getFeed(id: String): LiveData<Feeds?>

    @Insert(onConflict = REPLACE)
    fun saveFeed(feed: Feeds)

    /**
     * Only rows whose primary key already exists are changed; REPLACE applies when the change
     * collides with a unique constraint.
     */
    @Update(onConflict = REPLACE)
    fun updateFeed(feed: Feeds)

    @Query("DELETE FROM feeds WHERE id = :id")
    fun deleteFeed(id: String)

    /**
     * Synchronous query; Room rejects it on the main thread unless the database allows main-thread
     * queries.
     */
    @Query("SELECT * FROM feeds WHERE accountId = :accountId")
    fun getFeedsList(accountId: String): List<Feeds>

    @Insert(onConflict = REPLACE)
    fun replaceFeeds(feeds: List<Feeds>)

    /**
     * Delete then insert in one transaction: feeds missing from the new list are removed, and
     * observers see only the finished swap.
     */
    @Transaction
    fun insertFeedsForAccount(feeds: List<Feeds>, accountId: String) {
        deleteFeedsByAccount(accountId)
        replaceFeeds(feeds)
    }

    @Query("UPDATE feeds SET state_id = :state WHERE id = :id AND sourceType = :type")
    fun updateFeedState(id: String, type: String, state: Int)

    /**
     * Removes the row stored under the post's temp_id and stores the post under its own key in one
     * transaction, so the list never holds both rows.
     */
    @Transaction
    fun insertFeedPost(post: Feeds) {
        deleteFeedById(post.temp_id.toString())
        updateFeedRecord(post)
    }

    /**
     * "not feedType is null" reads as NOT (feedType IS NULL), so rows without a feedType are kept.
     */
    @Query("DELETE FROM feeds WHERE id = :channelId AND accountId = :groupId AND not feedType is null")
    fun deleteFeedsByChannel(channelId: String?, groupId: String)

    @Query("DELETE FROM feeds WHERE id = :id")
    fun deleteFeedById(id: String)

    @Query("DELETE FROM feeds WHERE feedType = :type AND accountId = :groupId")
    fun deleteFeedsByType(type: Int, groupId: String)

    @Query("DELETE FROM feeds WHERE accountId = :groupId")
    fun deleteFeedsByAccount(groupId: String)

    /**
     * The IN list holds one bound string, so this is plain equality on channelId; rows with a null
     * feedType are kept.
     */
    @Query("DELETE FROM feeds WHERE channelId IN (:groupChannelId) AND not feedType is null")
    fun deleteFeedsOfGroup(groupChannelId: String)

    @Delete
    fun deleteFeedRecord(feeds: Feeds)

    @Delete
    fun deleteFeedItem(feeds: Feeds)

    /**
     * An insert with REPLACE: a missing row is created, and an existing row with the same key is
     * replaced as a whole.
     */
    @Insert(onConflict = REPLACE)
    fun updateFeedRecord(feeds: Feeds)

    @Query("UPDATE feeds SET commentCount = :count WHERE id = :id")
    fun updateChannelCount(id: String, count: Int)

    @Query("UPDATE feeds SET commentCount = :count WHERE id = :id")
    fun updateEventFeedCount(id: String, count: Int)

    @Query("UPDATE feeds SET commentCount = :count WHERE id = :id")
    fun updatePoll(id: String, count: Int)


    /**
     * All three branches set commentCount the same way; any other type string writes nothing.
     */
    fun updateFeedByType(id: String, type: String, count: Int) {
        when (type) {
            "poll" -> updatePoll(id, count)
            "post" -> updateChannelCount(id, count)
            "event" -> updateEventFeedCount(id, count)
        }
    }

    /* ---------------- CHANNELS ---------------- */

    @Query("DELETE FROM channels")
    fun deleteAllChannels()

    @Query("DELETE FROM channels WHERE accountId = :accountId")
    fun deleteChannelsByAccount(accountId: String)

    @Query("DELETE FROM channels WHERE id = :id")
    fun deleteChannel(id: String)

    @Insert(onConflict = REPLACE)
    fun insertChannel(channel: ChannelModel)

    /**
     * Higher muteUnmuteCount first, then higher unreadCount within equal counts.
     */
    @Query("SELECT * FROM channels WHERE accountId = :accountId AND sourceType = :type ORDER BY muteUnmuteCount DESC, unreadCount DESC")
    fun getChannelsByAccountFactory(
        accountId: String,
        type: String
    ): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE id = :id")
    fun getChannel(id: String): LiveData<ChannelModel?>

    @Insert(onConflict = REPLACE)
    fun saveChannel(channel: ChannelModel)

    fun insertChannelsWithSource(channels: List<ChannelModel>, type: String) {
        for (item in channels) {
            item.sourceType = type
            saveChannel(item)
        }
    }


    @Query("DELETE FROM channels WHERE accountId = :accountId AND sourceType = :source")
    fun deleteChannelsByType(accountId: String, source: String)

    /**
     * Rows already at 0 are skipped, and so are rows with a null unreadCount, since comparing null
     * with != is never true.
     */
    @Query("UPDATE channels SET unreadCount = 0 WHERE unreadCount != 0 AND accountId = :accountId AND sourceType = :type")
    fun markChannelsRead(accountId: String, type: String)

    @Query("UPDATE channels SET sourceType = :type WHERE sourceId = :accountId")
    fun updateChannelsType(accountId: Int, type: String)

    /**
     * The type's channels are cleared before the new ones are saved. Each statement commits
     * separately, so observers can see the type empty between the two steps.
     */
    fun insertChannelsOfType(accountId: String, type: String, channels: List<ChannelModel>) {
        deleteChannelsByType(
            accountId,
            type
        )
        for (item in channels) {
            item.sourceType = type
            saveChannel(item)
        }
    }

    fun insertChannelsOfTypeWithIndex(
        accountId: String,
        sourceId: Int,
        type: String,
        channels: List<ChannelModel>
    ) {
        updateChannelUnread(
            accountId,
            sourceId
        )
        for (item in channels) {
            item.sourceType = type
            saveChannel(item)
        }
    }

    @Query("SELECT * FROM channels WHERE accountId = :accountId AND sourceType = :type ORDER BY title COLLATE NOCASE ASC")
    fun getChannelsOfTypeFactory(
        accountId: String,
        type: String
    ): DataSource.Factory<Int, ChannelModel>

    /**
     * filter goes straight into LIKE, so callers supply their own % wildcards; SQLite LIKE ignores
     * case only for ASCII letters.
     */
    @Query("SELECT * FROM channels WHERE accountId = :accountId AND sourceType = :type AND title LIKE :filter ORDER BY muteUnmuteCount DESC, unreadCount DESC, title COLLATE NOCASE ASC")
    fun getChannelsByFilterFactory(
        accountId: String,
        type: String,
        filter: String
    ): DataSource.Factory<Int, ChannelModel>

    /**
     * Synchronous lookup; returns null when the id is not stored.
     */
    @Query("SELECT * FROM channels WHERE id = :id")
    fun getChannelNow(id: String): ChannelModel?

    @Query("SELECT * FROM channels WHERE accountId = :groupId AND countryPair IS NOT NULL AND sourceId = :sourceId AND sourceType = :type ORDER BY unreadCount DESC, muteUnmuteCount DESC")
    fun getChannelsByTypeFactory(
        sourceId: Int,
        groupId: String,
        type: String
    ): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE accountId = :groupId AND countryPair IS NOT NULL AND sourceId = :sourceId AND sourceType = :sourceType ORDER BY muteUnmuteCount ASC, unreadCount DESC")
    fun getChannelsByAccountTypeFactory(
        sourceId: Int,
        groupId: String,
        sourceType: String?
    ): DataSource.Factory<Int, ChannelModel>

    /**
     * A null account or sourceId makes its condition true for every row. For example,
     * updateChannelFlags(id, null, null, 1) sets status on every channel with that id.
     */
    @Query("UPDATE channels SET status = :flag WHERE id = :channelId AND (sourceType = :sourceId OR :sourceId IS NULL) AND (accountId = :account OR :account IS NULL)")
    fun updateChannelFlags(channelId: String, account: String?, sourceId: String?, flag: Int)

    @Query("UPDATE channels SET status = :status, muteUnmuteCount = :count WHERE id = :id")
    fun updateChannelStatus(id: String, count: Int, status: Int)

    @Query("UPDATE channels SET cursor = :status, cursorTime = :type, cursorMax = :flag WHERE id = :id")
    fun updateChannelSource(id: String, status: String, type: String, flag: String)

    @Query("UPDATE channels SET unreadCount = :count WHERE id = :id")
    fun updateChannelUnread(id: String, count: Int)

    @Query("SELECT * FROM channels WHERE cursorMax IS NOT NULL AND status = :flag AND accountId = :accountId AND sourceType = :sourceType AND title LIKE :filter ORDER BY muteUnmuteCount DESC, status DESC")
    fun getChannelsWithFlagFactory(
        flag: Int,
        accountId: String,
        filter: String,
        sourceType: String
    ): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE cursor = :listType AND accountId = :accountId ORDER BY title COLLATE NOCASE ASC")
    fun getChannelsByStatusFactory(
        listType: String,
        accountId: String
    ): DataSource.Factory<Int, ChannelModel>

    @Query("SELECT * FROM channels WHERE muteUnmuteCount IS NOT NULL AND status = :flag AND accountId = :accountId AND sourceType = :sourceType AND title LIKE :filter ORDER BY muteUnmuteCount DESC, status DESC")
    fun getChannelsPagedFactory(
        flag: Int,
        accountId: String,
        filter: String,
        sourceType: String
    ): DataSource.Factory<Int, ChannelModel>

    @Query("UPDATE channels SET title = :id, summary = :name, status = :status WHERE id = :groupId AND sourceId = :type")
    fun updateChannel(
        groupId: String,
        id: String,
        name: String,
        status: String,
        type: Int
    )

    @Query(
        "UPDATE channels SET startTYr = :year ," +
                " startTMth = :month," +
                " startTD = :day," +
                " startTh = :hour," +
                " startTm = :minute," +
                " startTSec = :second," +
                " title = :title," +
                " description = :description WHERE id = :id"
    )
    fun updateChannelDetails(
        id: String,
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        second: Int,
        title: String,
        description: String
    )

    @Query("UPDATE channels SET langCode = :name, userId = :title, title = :description WHERE id = :id")
    fun updateChannelMeta(
        id: String,
        name: String,
        title: String,
        description: String
    )

    /* ---------------- GROUPS ---------------- */

    @Query("DELETE FROM groups WHERE id = :id")
    fun deleteGroupRecord(id: String)

    @Query("SELECT * FROM groups WHERE accountId = :accountId")
    fun getGroupsByAccountFactory(accountId: String): DataSource.Factory<Int, GroupModel>

    @Query("SELECT * FROM groups WHERE accountId = :accountId AND sourceType = :type ORDER BY unreadCount DESC, muteUnmuteCount DESC")
    fun getGroupsByTypeFactory(accountId: String, type: String): DataSource.Factory<Int, GroupModel>

    @Query("SELECT * FROM groups WHERE accountId = :groupId AND sourceType = :type ORDER BY muteUnmuteCount ASC, unreadCount DESC")
    fun getGroupsFactory(
        groupId: String,
        type: String
    ): DataSource.Factory<Int, GroupModel>

    @Query("SELECT * FROM groups WHERE id = :id ORDER BY unreadCount DESC, muteUnmuteCount DESC")
    fun getGroupsByIdFactory(id: String): DataSource.Factory<Int, GroupModel>

    @Query("SELECT * FROM groups WHERE id = :id ORDER BY unreadCount DESC, muteUnmuteCount DESC")
    fun getGroup(id: String): LiveData<GroupModel?>

    @Query("SELECT * FROM groups WHERE title = :id ORDER BY unreadCount DESC, muteUnmuteCount DESC")
    fun getGroupNow(id: String): GroupModel?

    @Query("SELECT * FROM groups WHERE recNum = :type ORDER BY unreadCount DESC, muteUnmuteCount DESC")
    fun getGroupsByChannelFactory(type: String): DataSource.Factory<Int, GroupModel>

    @Query("UPDATE groups SET feedCount = :status, muteUnmuteCount = :type WHERE id = :groupId")
    fun updateGroupStatus(groupId: String, status: String, type: Int)

    @Query("UPDATE groups SET summary = :status WHERE id = :groupId")
    fun updateGroupUnread(groupId: String, status: Int)

    @Insert(onConflict = REPLACE)
    fun insertGroup(group: GroupModel)

    @Insert(onConflict = REPLACE)
    fun saveGroup(group: GroupModel)

    /**
     * account_id is overwritten on each group in place, so every group is saved under accountId
     * whatever it held before; each save commits on its own.
     */
    fun insertGroups(groups: List<GroupModel>, accountId: String) {
        for (item in groups) {
            item.account_id = accountId
            saveGroup(item)
        }
    }

    @Query("UPDATE groups SET feedCount = :status, unreadCount = :flag, muteUnmuteCount = :type WHERE id = :groupId")
    fun updateGroupSettings(
        groupId: String,
        status: Int,
        flag: Int,
        type: Int
    )

    @Query("UPDATE groups SET source_type = :status, current_feed = :flag WHERE id = :type")
    fun updateGroup(
        type: String,
        status: String,
        flag: String
    )

    @Query("DELETE FROM groups")
    fun deleteAllGroups()

    @Query("DELETE FROM groups WHERE accountId = :channelId")
    fun deleteGroups(channelId: String)


    @Query("DELETE FROM groups WHERE channelName = :groupId AND sourceType = :type")
    fun deleteGroupsByAccount(groupId: String, type: String)

    @Query("DELETE FROM groups WHERE id = :flag")
    fun deleteGroupById(flag: String)

    /* ---------------- USER PROFILE ---------------- */

    @Query("DELETE FROM user_profile WHERE id = :accountId")
    fun deleteUserProfile(accountId: String)

    @Insert(onConflict = REPLACE)
    fun insertUserProfile(model: UserProfileModel)

    /**
     * LIMIT 1 yields at most one profile; null is emitted when none is stored.
     */
    @Query("SELECT * FROM user_profile WHERE id = :accountId LIMIT 1")
    fun getUserProfile(accountId: String): LiveData<UserProfileModel?>

    @Query("SELECT * FROM user_profile WHERE id = :accountId LIMIT 1")
    fun getUserProfileNow(accountId: String): UserProfileModel?


}
