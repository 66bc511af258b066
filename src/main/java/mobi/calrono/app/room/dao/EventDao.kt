package mobi.calrono.app.room.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import mobi.calrono.app.feedsV2.models.ChannelModel
import mobi.calrono.app.feedsV2.models.Events

/**
 * The events lists of CalronoDBTools, one sourceType per list ("event", "tags").
 */
@Dao
interface EventDao {

    @Query("SELECT * FROM events WHERE account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getSearchEvents(accountId: String, type: String): DataSource.Factory<Int, Events>

    @Query("SELECT * FROM events WHERE account_id = :accountId AND sourceType = :type ORDER BY rowid")
    fun getTaggedEvents(accountId: String, type: String): DataSource.Factory<Int, Events>

    /**
     * Strict > here and <= in getPastEvents, so an event ending exactly at time lands only in the
     * past list and the two lists never overlap.
     */
    @Query("SELECT * FROM events WHERE account_id = :accountId AND sourceType = :type AND end_date > :time ORDER BY end_date ASC")
    fun getUpcomingEvents(accountId: String, type: String, time: Long): DataSource.Factory<Int, Events>

    @Query("SELECT * FROM events WHERE account_id = :accountId AND sourceType = :type AND end_date <= :time ORDER BY end_date DESC")
    fun getPastEvents(accountId: String, type: String, time: Long): DataSource.Factory<Int, Events>

    @Query("SELECT * FROM events WHERE id = :id AND sourceType = :type")
    fun getEventLive(id: String, type: String): LiveData<Events?>

    @Query("SELECT * FROM events WHERE id = :id AND sourceType = :type")
    fun observeEvent(id: String, type: String): LiveData<Events?>

    @Query("DELETE FROM events WHERE account_id = :accountId AND sourceType = :type")
    fun clearEvents(accountId: String, type: String)

    /**
     * Opening the events screen online drops the stored list, so it is filled afresh from the
     * server.
     */
    @Query("DELETE FROM events WHERE account_id = :accountId AND sourceType = :type")
    fun registerChannel(accountId: String, type: String)

    /**
     * Each event is stamped with the given sourceType in place before writing, and all writes
     * commit or roll back together; an empty list writes nothing.
     */
    @Transaction
    fun insertEvents(events: List<Events>, type: String) {
        for (i in events.indices) {
            events[i].sourceType = type
            insertEvent(events[i])

        }
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEvent(events: Events)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateEvent(events: Events)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChannel(channel: ChannelModel)
}
