/*
 * Implements the day-table DAO on Room's low-level classes. insert writes one row inside a
 * transaction. getValues reads the account's values synchronously. observeValues returns LiveData
 * that re-runs the same query whenever the table is invalidated, so every insert re-emits the
 * account's current list.
 */
package mobi.calrono.app.myday;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class MyDayDaoImpl implements MyDayDao {
    private final RoomDatabase __db;
    /**
     * Binds both columns by position and uses INSERT OR REPLACE, so a row that conflicts on a key
     * is overwritten rather than rejected.
     */
    private final androidx.room.EntityInsertionAdapter __insertionAdapterOfMyDayItem;

    private class InsertionAdapter extends androidx.room.EntityInsertionAdapter<MyDayItem> {
        InsertionAdapter(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String createQuery() {
            return "INSERT OR REPLACE INTO `myDayTable`(`accountId`,`value`) VALUES (?,?)";
        }

        @Override
        public void bind(androidx.sqlite.db.SupportSQLiteStatement supportSQLiteStatement, MyDayItem myDayItem) {
            if (myDayItem.getAccountID() == null) {
                supportSQLiteStatement.bindNull(1);
            } else {
                supportSQLiteStatement.bindString(1, myDayItem.getAccountID());
            }
            if (myDayItem.getValue() == null) {
                supportSQLiteStatement.bindNull(2);
            } else {
                supportSQLiteStatement.bindString(2, myDayItem.getValue());
            }
        }
    }

    private class DeleteAllStatement extends androidx.room.SharedSQLiteStatement {
        DeleteAllStatement(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String createQuery() {
            return "DELETE FROM myDayTable";
        }
    }

    private class DeleteByAccountStatement extends androidx.room.SharedSQLiteStatement {
        DeleteByAccountStatement(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String createQuery() {
            return "DELETE FROM myDayTable WHERE accountId==?";
        }
    }

    /**
     * LiveData whose compute runs on the database's query executor and returns the first column of
     * every matching row.
     */
    private class ValuesLiveData extends androidx.lifecycle.ComputableLiveData<List<String>> {
        private androidx.room.InvalidationTracker.Observer _observer;
        private final androidx.room.RoomSQLiteQuery statement;

        ValuesLiveData(RoomDatabase roomDatabase, androidx.room.RoomSQLiteQuery statement) {
            super(roomDatabase.getQueryExecutor());
            this.statement = statement;
        }

        @Override
        protected List<String> compute() {
            // The invalidation observer is created and registered once, on the first computation.
            if (this._observer == null) {
                this._observer = new androidx.room.InvalidationTracker.Observer("myDayTable") {
                    @Override
                    public void onInvalidated(Set<String> set) {
                        invalidate();
                    }
                };
                // The tracker only holds the observer weakly, so the _observer field is what keeps
                // it alive for as long as this LiveData exists.
                MyDayDaoImpl.this.__db.getInvalidationTracker().addWeakObserver(this._observer);
            }
            // The cursor is always closed in finally, but the statement is kept, because each
            // invalidation runs it again.
            Cursor query = MyDayDaoImpl.this.__db.query(statement);
            try {
                List<String> arrayList = new ArrayList<>(query.getCount());
                while (query.moveToNext()) {
                    arrayList.add(query.getString(0));
                }
                return arrayList;
            } finally {
                query.close();
            }
        }

        /**
         * The pooled statement is released only when this object is garbage-collected, since the
         * LiveData may re-run it at any time until then.
         */
        @Override
        protected void finalize() {
            statement.release();
        }
    }

    public MyDayDaoImpl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfMyDayItem = new InsertionAdapter(roomDatabase);
        new DeleteAllStatement(roomDatabase);
        new DeleteByAccountStatement(roomDatabase);
    }

    @Override
    public void insert(MyDayItem myDayItem) {
        // Wrapping the single insert in a transaction means a failed insert is rolled back,
        // because endTransaction without setTransactionSuccessful does not commit.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfMyDayItem.insert(myDayItem);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public LiveData<List<String>> observeValues(String str) {
        // A null account id is bound as NULL, and "== NULL" matches no rows in SQL, so the list
        // comes back empty.
        androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire("SELECT value FROM myDayTable WHERE accountId == ?", 1);
        if (str == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, str);
        }
        // Ownership of the statement passes to ValuesLiveData, which releases it in finalize.
        return new ValuesLiveData(this.__db, statement).getLiveData();
    }

    @Override
    public List<String> getValues(String str) {
        androidx.room.RoomSQLiteQuery statement = androidx.room.RoomSQLiteQuery.acquire("SELECT value FROM myDayTable WHERE accountId == ?", 1);
        if (str == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, str);
        }
        Cursor query = this.__db.query(statement);
        try {
            List<String> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(query.getString(0));
            }
            return arrayList;
        } finally {
            query.close();
            // Unlike the LiveData path, the statement is released as soon as the single read
            // finishes.
            statement.release();
        }
    }
}
