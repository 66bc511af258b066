/*
 * Builds each EventDao query from DaoSupport's helpers: paged lists through pages on the events
 * table, single events through liveOne, and deletes through execute. Every paged list filters on
 * account_id and sourceType, and the time-based lists split on end_date around a time the caller
 * gives. insertEvents runs the interface's default body in one transaction, and insertChannel
 * writes to channels rather than events.
 */
package mobi.calrono.app.room.dao;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.Events;

/**
 * EventDao over the events table, each query as EventDao declares it.
 */
public final class EventDaoImpl extends DaoSupport implements EventDao {

    /**
     * Both single-event LiveData methods use this query, which matches on id and sourceType
     * together.
     */
    private static final String EVENT = "SELECT * FROM events WHERE id = ? AND sourceType = ?";

    public EventDaoImpl(RoomDatabase db) {
        super(db);
    }

    /**
     * Callers pass the WHERE condition together with its ORDER BY. The values go in as bound
     * arguments, and changes to the events table invalidate the pages.
     */
    private DataSource.Factory<Integer, Events> eventPages(String whereAndOrder, Object... args) {
        return pages(Events.class, "events", "SELECT * FROM events WHERE " + whereAndOrder, args);
    }

    @Override
    public DataSource.Factory<Integer, Events> getSearchEvents(String accountId, String type) {
        // The search and tagged lists run the same query, returning rows in rowid order.
        return eventPages("account_id = ? AND sourceType = ? ORDER BY rowid", accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, Events> getTaggedEvents(String accountId, String type) {
        return eventPages("account_id = ? AND sourceType = ? ORDER BY rowid", accountId, type);
    }

    @Override
    public DataSource.Factory<Integer, Events> getUpcomingEvents(String accountId, String type, long time) {
        // Returns only events that end strictly after time, soonest end first. With time 1000, an
        // event with end_date 1000 is left out here and appears in getPastEvents instead.
        return eventPages("account_id = ? AND sourceType = ? AND end_date > ? ORDER BY end_date ASC", accountId, type, time);
    }

    @Override
    public DataSource.Factory<Integer, Events> getPastEvents(String accountId, String type, long time) {
        // Returns events with the latest end first, so the most recently finished event leads.
        return eventPages("account_id = ? AND sourceType = ? AND end_date <= ? ORDER BY end_date DESC", accountId, type, time);
    }

    @Override
    public LiveData<Events> getEventLive(String id, String type) {
        return liveOne(Events.class, "events", EVENT, id, type);
    }

    @Override
    public LiveData<Events> observeEvent(String id, String type) {
        return liveOne(Events.class, "events", EVENT, id, type);
    }

    @Override
    public void clearEvents(String accountId, String type) {
        // clearEvents and registerChannel run the same delete, removing every event of the account
        // and source type.
        execute("DELETE FROM events WHERE account_id = ? AND sourceType = ?", accountId, type);
    }

    @Override
    public void registerChannel(String accountId, String type) {
        execute("DELETE FROM events WHERE account_id = ? AND sourceType = ?", accountId, type);
    }

    @Override
    public void insertEvents(List<Events> events, String type) {
        db.beginTransaction();
        try {
            // Runs the EventDao default body inside one transaction. Any transactions it starts
            // nest within this one, so its writes are committed together at the outer
            // endTransaction, or not at all.
            EventDao.DefaultImpls.insertEvents(this, events, type);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void insertEvent(Events events) {
        upsert("events", events);
    }

    @Override
    public void updateEvent(Events events) {
        // Unlike insertEvent, this goes through update, so it changes a stored event and cannot
        // create one.
        update("events", events);
    }

    @Override
    public void insertChannel(ChannelModel channel) {
        upsert("channels", channel);
    }
}
