package mobi.calrono.app.room.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import mobi.calrono.app.feedsV2.models.Events

@Dao
interface EventDao {

    @Query("SELECT * FROM events WHERE accountId = :accountId AND sourceType = :type ORDER BY startTSort ASC")
    fun getEventsByType(accountId: String, type: String): DataSource.Factory<Int, Events>


    @Query("SELECT * FROM events WHERE accountId = :accountId AND sourceType = :type ORDER BY startTSort ASC")
    fun getEventsByAccount(accountId: String, type: String): DataSource.Factory<Int, Events>


    /**
     * Strict > here and <= in getEventsBefore, so an event exactly at time lands only in the
     * "before" list and the two lists never overlap.
     */
    @Query("SELECT * FROM events WHERE accountId = :accountId AND sourceType = :type AND startTSort > :time ORDER BY startTSort ASC")
    fun getEventsAfter(accountId: String, type: String, time: Long): DataSource.Factory<Int, Events>


    @Query("SELECT * FROM events WHERE accountId = :accountId AND sourceType = :type AND startTSort <= :time ORDER BY startTSort ASC")
    fun getEventsBefore(accountId: String, type: String, time: Long): DataSource.Factory<Int, Events>

    @Query("UPDATE events SET startTYr = :year, startTMth = :month, startTD = :day, startTh = :hour, startTm = :minute, startTSec = :second, title = :title, description = :description WHERE id = :id")
    fun updateEventFields(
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

    @Query("DELETE FROM events WHERE accountId = :accountId AND sourceType = :type")
    fun deleteEventsByType(accountId: String, type: String)

    @Query("DELETE FROM events WHERE accountId = :accountId")
    fun deleteEvents(accountId: String)

    /**
     * A single-row LiveData: Room emits the first row in startTSort order, or null when nothing
     * matches.
     */
    @Query("SELECT * FROM events WHERE accountId = :accountId AND sourceType = :type ORDER BY startTSort ASC")
    fun getEvent(type: String, accountId: String): LiveData<Events>

    /**
     * Each event is stamped with the given sourceType in place before writing, and all writes
     * commit or roll back together; an empty list writes nothing.
     */
    @Transaction
    fun insertEventsOfType(events: List<Events>, type: String) {
        for (i in events.indices) {
            events[i].sourceType = type
            updateEvent(events[i])

        }
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEvent(events: Events)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateEvent(events: Events)
}
