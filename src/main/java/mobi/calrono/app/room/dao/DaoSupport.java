/*
 * Each read binds its arguments into a pooled RoomSQLiteQuery and maps cursor rows to models
 * through RoomRows. It then closes the cursor and returns the query to the pool in a finally
 * block. Writes go through the open helper's writable database inside a Room transaction, so a
 * thrown exception ends the transaction without setTransactionSuccessful and the changes roll
 * back. Column names are read from SQLite once per table and cached, and RoomRows.write uses them
 * to build ContentValues. Subclasses only supply SQL, table names and arguments.
 */
package mobi.calrono.app.room.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the DAO implementations share, in the shape of Room's generated code: queries bound with
 * parameters, single rows and lists as LiveData that re-query when their tables change, pages
 * through LimitOffsetDataSource, inserts that replace the row with the same key, and updates of a
 * stored row.
 */
abstract class DaoSupport {

    /**
     * Package-visible so subclasses can open their own transactions around interface default
     * methods.
     */
    final RoomDatabase db;
    /**
     * Per-table column-name cache filled by columnsOf and guarded by that method's lock.
     */
    private final Map<String, List<String>> tableColumns = new HashMap<>();

    DaoSupport(RoomDatabase db) {
        this.db = db;
    }

    /**
     * Binds positions starting at 1: null becomes NULL, any Number is bound through longValue, and
     * everything else is bound as its toString text. For example, args ("a", 5, null) give ?1='a',
     * ?2=5, ?3=NULL.
     */
    private static RoomSQLiteQuery bind(String sql, Object... args) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a == null) query.bindNull(i + 1);
            else if (a instanceof Number) query.bindLong(i + 1, ((Number) a).longValue());
            else query.bindString(i + 1, a.toString());
        }
        return query;
    }

    <T> List<T> list(Class<T> type, String sql, Object... args) {
        RoomSQLiteQuery query = bind(sql, args);
        // Runs on the calling thread. The finally block closes the cursor and releases the pooled
        // query even when reading fails.
        Cursor cursor = db.query(query);
        try {
            return RoomRows.readAll(cursor, type);
        } finally {
            cursor.close();
            query.release();
        }
    }

    <T> T one(Class<T> type, String sql, Object... args) {
        List<T> rows = list(type, sql, args);
        // Reads every matching row and keeps only the first, so queries meant for one row should
        // match at most one or carry a LIMIT.
        return rows.isEmpty() ? null : rows.get(0);
    }

    <T> LiveData<T> liveOne(final Class<T> type, final String table, final String sql, final Object... args) {
        // ComputableLiveData runs compute on Room's query executor when the LiveData becomes
        // active, and again after each invalidate.
        return new ComputableLiveData<T>(db.getQueryExecutor()) {
            private InvalidationTracker.Observer observer;

            @Override
            protected T compute() {
                // The observer is made and registered only on the first compute, so later
                // recomputes do not stack up extra observers.
                if (observer == null) {
                    observer = new InvalidationTracker.Observer(table) {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    // Registered weakly, so the tracker does not keep it alive; the field above
                    // holds it for as long as this LiveData exists. Any change to the table, not
                    // only to the matching row, triggers a re-query.
                    db.getInvalidationTracker().addWeakObserver(observer);
                }
                return one(type, sql, args);
            }
        }.getLiveData();
    }

    <T> DataSource.Factory<Integer, T> pages(final Class<T> type, final String table, final String sql, final Object... args) {
        return new DataSource.Factory<Integer, T>() {
            @Override
            public DataSource<Integer, T> create() {
                // Each create() builds a fresh DataSource with a freshly bound query, because a
                // paged source is invalidated after its table changes and the pager then asks the
                // factory for a new one.
                return new LimitOffsetDataSource<T>(db, bind(sql, args), false, table) {
                    @Override
                    protected List<T> convertRows(Cursor cursor) {
                        // The cursor holds only the current page, so its count sizes the list.
                        List<T> rows = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) rows.add(RoomRows.read(cursor, type));
                        return rows;
                    }
                };
            }
        };
    }

    /** Runs an UPDATE or DELETE with its arguments bound, and tells observers of the table. */
    void execute(String sql, Object... args) {
        db.beginTransaction();
        try {
            // execSQL binds the Object array itself rather than going through bind above.
            db.getOpenHelper().getWritableDatabase().execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Synchronized, so concurrent first calls for one table do not both query and store.
     */
    private synchronized List<String> columnsOf(String table) {
        List<String> columns = tableColumns.get(table);
        if (columns == null) {
            columns = new ArrayList<>();
            Cursor cursor = db.query(new SimpleSQLiteQuery("PRAGMA table_info(`" + table + "`)"));
            try {
                while (cursor.moveToNext()) columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            } finally {
                cursor.close();
            }
            tableColumns.put(table, columns);
        }
        return columns;
    }

    /** INSERT OR REPLACE of each model into the table, in one transaction. */
    void upsert(String table, List<?> models) {
        db.beginTransaction();
        try {
            SupportSQLiteDatabase writable = db.getOpenHelper().getWritableDatabase();
            for (Object model : models) {
                ContentValues values = RoomRows.write(model, columnsOf(table));
                // CONFLICT_REPLACE makes SQLite delete any row that clashes on the key or a unique
                // column before inserting, so a model whose id already exists replaces that row
                // whole.
                writable.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** UPDATE of the stored row with the model's id, as a whole; a model with no stored row is not added. */
    void update(String table, Object model) {
        ContentValues values = RoomRows.write(model, columnsOf(table));
        db.beginTransaction();
        try {
            // The row is matched on the id entry that RoomRows.write put into these same
            // ContentValues, so the model must carry its id.
            db.getOpenHelper().getWritableDatabase().update(table, SQLiteDatabase.CONFLICT_REPLACE, values, "id = ?", new Object[]{values.get("id")});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    void upsert(String table, Object model) {
        // The single-model form reuses the list path and gets the same transaction and replace
        // rules.
        List<Object> one = new ArrayList<>();
        one.add(model);
        upsert(table, one);
    }
}
