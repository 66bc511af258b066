/*
 * Caches posts per list in other_post, where a list is an account plus a sourceType, and serves
 * them as pages of Feeds in save order. insertPosts stamps each post with its list's type before a
 * REPLACE insert, and deletePosts clears one list. The UPDATE and single-id DELETE statements
 * match on id or on owner columns alone, so they reach a post's copy in every list at once.
 */
package mobi.calrono.app.room.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.feedsV2.models.OtherPosts

/**
 * The other_post lists (a user's, a channel's, a group's or an event's posts, My Day), keyed by
 * sourceType and id, so one post can be in several lists. Rows are read as Feeds.
 */
@Dao
interface PostDao {

    /**
     * Every post of the type for the account, in the order saved.
     */
    @Query("SELECT * FROM other_post WHERE account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getPostsByType(accountId: String, type: String): DataSource.Factory<Int, Feeds>

    @Query("SELECT * FROM other_post WHERE account_id = :accountId AND user__id = :userId AND sourceType = :type ORDER BY rowid")
    fun getUserPosts(accountId: String, userId: String, type: String): DataSource.Factory<Int, Feeds>

    /**
     * A channel may be recorded in channelId or in channel_id, so both columns are matched;
     * getGroupPosts does the same for groups.
     */
    @Query("SELECT * FROM other_post WHERE account_id = :accountId AND (channelId = :channelId OR channel_id = :channelId) AND sourceType = :type ORDER BY rowid")
    fun getChannelPosts(accountId: String, channelId: String, type: String): DataSource.Factory<Int, Feeds>

    @Query("SELECT * FROM other_post WHERE account_id = :accountId AND (groupId = :groupId OR group_id = :groupId) AND sourceType = :type ORDER BY rowid")
    fun getGroupPosts(accountId: String, groupId: String, type: String): DataSource.Factory<Int, Feeds>

    /**
     * Only event_id is checked here, unlike the channel and group queries.
     */
    @Query("SELECT * FROM other_post WHERE account_id = :accountId AND event_id = :eventId AND sourceType = :type ORDER BY rowid")
    fun getEventPosts(accountId: String, eventId: String, type: String): DataSource.Factory<Int, Feeds>

    /**
     * The post as stored for one list; null until it is there.
     */
    @Query("SELECT * FROM other_post WHERE id = :id AND sourceType = :sourceType")
    fun getPost(id: String, accountId: String, sourceType: String): LiveData<Feeds?>

    /**
     * getFeed and getFeedById run the same query as getPost.
     */
    @Query("SELECT * FROM other_post WHERE id = :id AND sourceType = :sourceType")
    fun getFeed(id: String, accountId: String, sourceType: String): LiveData<Feeds?>

    @Query("SELECT * FROM other_post WHERE id = :id AND sourceType = :sourceType")
    fun getFeedById(id: String, accountId: String, sourceType: String): LiveData<Feeds?>

    /**
     * insert and insertPost are the same REPLACE insert; a post with the same key is replaced
     * whole.
     */
    @Insert(onConflict = REPLACE)
    fun insert(post: OtherPosts)

    @Insert(onConflict = REPLACE)
    fun insertPost(post: OtherPosts)

    /**
     * Changes only a stored row with the same key; a post that is not yet stored is not added.
     */
    @Update(onConflict = REPLACE)
    fun updatePost(post: OtherPosts)

    /**
     * Runs as one transaction for the list. Setting sourceType changes the caller's objects, and
     * an empty list writes nothing.
     */
    @Transaction
    fun insertPosts(feeds: List<OtherPosts>, type: String) {
        for (posts in feeds) {
            posts.sourceType = type
            insertPost(posts)
        }
    }

    /**
     * Matches on id only, so the post leaves every list it is in.
     */
    @Query("DELETE FROM other_post WHERE id = :id")
    fun deleteById(id: String)

    /**
     * Clears one list of one account.
     */
    @Query("DELETE FROM other_post WHERE sourceType = :type AND account_id = :accountId")
    fun deletePosts(type: String, accountId: String)

    /**
     * The stored post that an upload with this temporary id made, or null.
     */
    @Query("SELECT * FROM other_post WHERE temp_id = :tempId LIMIT 1")
    fun findByTempId(tempId: String): OtherPosts?

    /**
     * The posts made in the channel.
     */
    @Query("DELETE FROM other_post WHERE channelId = :id OR channel_id = :id")
    fun deleteBySourceId(id: String)

    /**
     * The posts made in the group.
     */
    @Query("DELETE FROM other_post WHERE groupId = :id OR group_id = :id")
    fun deleteByGroupId(id: String)

    @Query("UPDATE other_post SET disabled = :disabled WHERE id = :id")
    fun setDisabled(id: String, disabled: Int)

    /**
     * Matches on id alone, so each list's copy of the post gets the count.
     */
    @Query("UPDATE other_post SET comment_count = :count WHERE id = :id")
    fun updateCommentCount(id: String, count: Int)

    @Query("UPDATE other_post SET name = :name WHERE id = :id")
    fun updatePostName(id: String, name: String?)

    /**
     * Matches by group_id across all lists; null arguments write NULL.
     */
    @Query("UPDATE other_post SET group_name = :name, group_profile_pic_thumbnail = :thumbnail, group_profile_pic_original = :original WHERE group_id = :groupId")
    fun updateGroupInfo(name: String?, thumbnail: String?, original: String?, groupId: String)

    @Query("UPDATE other_post SET channel_name = :name, channel_profile_pic_thumbnail = :thumbnail, channel_profile_pic_original = :original WHERE channel_id = :id")
    fun updateSourceDetails(name: String?, thumbnail: String?, original: String?, id: String)

    /**
     * updateLike, updateLikes and updateLikeStatus are one statement; the flag and the count
     * change together.
     */
    @Query("UPDATE other_post SET liked = :liked, liked_count = :likedCount WHERE id = :id")
    fun updateLike(id: String, liked: Int, likedCount: Int)

    @Query("UPDATE other_post SET liked = :liked, liked_count = :likedCount WHERE id = :id")
    fun updateLikes(id: String, liked: Int, likedCount: Int)

    @Query("UPDATE other_post SET liked = :liked, liked_count = :likedCount WHERE id = :id")
    fun updateLikeStatus(id: String, liked: Int, likedCount: Int)

    /**
     * Same as updateLike, plus comment_count, in one statement.
     */
    @Query("UPDATE other_post SET liked = :liked, liked_count = :likedCount, comment_count = :commentCount WHERE id = :id")
    fun updateLikeAndCommentCount(id: String, liked: Int, likedCount: Int, commentCount: Int)

    /**
     * options is the poll's options as JSON, the way the row keeps them.
     */
    @Query("UPDATE other_post SET total_votes = :totalVotes, voted = :voted, multiple_option_selected = :multipleSelected, options = :options WHERE id = :id")
    fun updatePollVotes(id: String, totalVotes: Int?, voted: Int, multipleSelected: Int, options: String?)

    /**
     * Same statement as updatePollVotes; a null totalVotes writes NULL.
     */
    @Query("UPDATE other_post SET total_votes = :totalVotes, voted = :voted, multiple_option_selected = :multipleSelected, options = :options WHERE id = :id")
    fun updateVotes(id: String, totalVotes: Int?, voted: Int, multipleSelected: Int, options: String?)
}
