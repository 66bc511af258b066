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

@Dao
interface PostDao {

    /**
     * idFilter goes straight into LIKE with caller-supplied wildcards; a null filter matches
     * nothing, because LIKE NULL is null.
     */
    @Query("SELECT * FROM posts WHERE accountId = :accountId AND sourceType = :sourceType AND title LIKE :idFilter ORDER BY timeSort DESC")
    fun getPostsByTypeFactory(accountId: String?, sourceType: String, idFilter: String?): DataSource.Factory<Int, Feeds>

    /**
     * Returns one object, so only the first row in newest-first order is used, or null when the id
     * is absent.
     */
    @Query("SELECT * FROM posts WHERE id = :id ORDER BY timeSort DESC")
    fun getPost(id: String?): OtherPosts?


    @Query("SELECT * FROM posts WHERE id = :id AND sourceType = :sourceType AND accountId = :accountId ORDER BY timeSort DESC")
    fun getPostLive(id: String, sourceType: String, accountId: String): LiveData<Feeds?>


    @Query("SELECT * FROM posts WHERE groupId = :newFeed AND accountId = :accountId AND sourceType = :sourceType ORDER BY timeSort DESC")
    fun getPostsByGroupFactory(newFeed: String, accountId: String, sourceType: String): DataSource.Factory<Int, Feeds>


    @Query("SELECT * FROM posts WHERE feedId = :currentFeed AND accountId = :accountId AND sourceType = :sourceType ORDER BY timeSort DESC")
    fun getPostsByFeedFactory(currentFeed: String, accountId: String, sourceType: String): DataSource.Factory<Int, Feeds>


    @Query("SELECT * FROM posts WHERE accountId = :accountId AND sourceType = :type ORDER BY timeSort DESC")
    fun getPostsByAccountFactory(accountId: String, type: String): DataSource.Factory<Int, Feeds>

    @Query("SELECT * FROM posts WHERE accountId = :flag AND sourceType = :type ORDER BY timeSort DESC")
    fun getPostsFactory(flag: String, type: String): DataSource.Factory<Int, Feeds>


    /**
     * "IS NOT 1" also keeps rows where isDeleted is null, which "!= 1" would drop.
     */
    @Query("SELECT * FROM posts WHERE accountId = :flag AND isDeleted IS NOT 1 AND sourceType = :type AND title LIKE :idFilter ORDER BY department ASC, timeSort DESC")
    fun getPostsByStatusFactory(flag: String, type: String, idFilter: String): DataSource.Factory<Int, Feeds>


    /**
     * Marks rows rather than removing them; with onEnd = 1 those posts drop out of
     * getPostsByStatusFactory, which filters on isDeleted.
     */
    @Query("UPDATE posts SET isDeleted = :onEnd WHERE feedId = :onStart")
    fun deletePostsByFeed(onStart: String, onEnd: Int)


    @Query("DELETE FROM posts WHERE id = :id")
    fun deletePostById(id: String)

    @Query("DELETE FROM posts WHERE groupId = :groupId")
    fun deletePostsForGroup(groupId: String)


    @Query("DELETE FROM posts WHERE sourceType = :sourceType")
    fun deletePostsOfType(sourceType: String)


    @Query("DELETE FROM posts WHERE accountId = :sourceType AND sourceType = :sourceId")
    fun deletePostsByType(sourceType: String, sourceId: String)


    @Query("DELETE FROM posts WHERE accountId = :flag")
    fun deletePostsByAccount(flag: String?)

    @Query("DELETE FROM posts WHERE feedId = :feedId")
    fun deletePostsOfFeed(feedId: String)


    /**
     * Only posts already stored under the same primary key are changed; nothing is inserted.
     */
    @Update(onConflict = REPLACE)
    fun updatePost(post: OtherPosts)


    @Insert(onConflict = REPLACE)
    fun insertOrReplacePost(item: OtherPosts)


    /**
     * Each post is stamped with the given sourceType in place, and all writes commit together;
     * posts with an existing key are replaced whole.
     */
    @Transaction
    fun insertPosts(feeds: List<OtherPosts>, type: String) {
        for (posts in feeds) {
            posts.sourceType = type
            insertOrReplacePost(posts)
        }
    }


    /**
     * The row under temp_id is deleted and the post is stored under its own key in one
     * transaction, so both never appear together.
     */
    @Transaction
    fun savePost(post: OtherPosts) {
        deletePostById(post.temp_id.toString())
        insertOrReplacePost(post)
    }


    @Query("UPDATE posts SET isRead = :isMute WHERE id = :id AND accountId = :flag")
    fun updatePostStatus(id: String?, flag: Int, isMute: Int)


    @Query("UPDATE posts SET title = :timeStamp , summary = :allDay, isLiked = :isLiked WHERE id = :id")
    fun updatePostMeta(id: String?, timeStamp: String?, allDay: String?, isLiked: String)

    @Query("UPDATE posts SET hyperlink = :hyperlink, mediaPath = :mediaPath, source = :source WHERE id = :id")
    fun updatePostLinks(id: String, hyperlink: String?, mediaPath: String?, source: String?)

    @Query("UPDATE posts SET  isRead = :second, isNotified = :third, isPlaying = :fourth, mediaPath = :timeSort WHERE id = :id")
    fun updatePostFlags(id: String, second: Int, third: Int, fourth: Int, timeSort: String?)

    @Query("UPDATE posts SET likeCount = :count, commentCount = :commentCount, unreadCount = :unreadCount WHERE id = :id")
    fun updatePostCounts(id: String?, count: Int, commentCount: Int, unreadCount: Int)


    @Query("UPDATE posts SET startTYr = :year, startTMth = :month, startTD = :day, startTh = :hour, startTm = :minute, startTSec = :second, title = :title, description = :description WHERE id = :id")
    fun updatePostDetails(id: String, year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int, title: String, description: String)

    @Query("UPDATE posts SET commentCount = :unreadCount WHERE id = :id")
    fun updatePostUnread(id: String?, unreadCount: Int)

    @Query("UPDATE posts SET source = :icon WHERE id = :id")
    fun updatePostSource(id: String?, icon: String?)


}
