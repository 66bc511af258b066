package mobi.calrono.app.myday;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room DAO over myDayTable, with columns accountId and value.
 */
public final class MyDayDaoImpl implements MyDayDao {
    private final RoomDatabase __db;
    private final androidx.room.c __insertionAdapterOfMyDayItem;

    private class InsertionAdapter extends androidx.room.c<MyDayItem> {
        InsertionAdapter(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String d() {
            // A row that conflicts with an existing one replaces it instead of failing the insert.
            return "INSERT OR REPLACE INTO `myDayTable`(`accountId`,`value`) VALUES (?,?)";
        }

        @Override
        public void g(e.u.a.f_2 supportSQLiteStatement, MyDayItem myDayItem) {
            // A null field is bound as SQL NULL.
            if (myDayItem.getAccountId() == null) {
                supportSQLiteStatement.c1(1);
            } else {
                supportSQLiteStatement.A(1, myDayItem.getAccountId());
            }
            if (myDayItem.getValue() == null) {
                supportSQLiteStatement.c1(2);
            } else {
                supportSQLiteStatement.A(2, myDayItem.getValue());
            }
        }
    }

    private class DeleteAllStatement extends androidx.room.p {
        DeleteAllStatement(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String d() {
            return "DELETE FROM myDayTable";
        }
    }

    private class DeleteByAccountStatement extends androidx.room.p {
        DeleteByAccountStatement(RoomDatabase roomDatabase) {
            super(roomDatabase);
        }

        @Override
        public String d() {
            return "DELETE FROM myDayTable WHERE accountId==?";
        }
    }

    /**
     * On its first computation this registers an invalidation observer on myDayTable, so any write
     * to that table re-runs the query.
     */
    private class ValuesLiveData extends androidx.lifecycle.c<List<String>> {
        private androidx.room.g_2.c _observer;
        private final androidx.room.l statement;

        ValuesLiveData(RoomDatabase roomDatabase, androidx.room.l statement) {
            super(roomDatabase.k());
            this.statement = statement;
        }

        @Override
        protected List<String> a() {
            if (this._observer == null) {
                this._observer = new androidx.room.g_2.c("myDayTable") {
                    @Override
                    public void b(Set<String> set) {
                        c();
                    }
                };
                MyDayDaoImpl.this.__db.i().b(this._observer);
            }
            Cursor query = MyDayDaoImpl.this.__db.r(statement);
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
         * The statement is reused on every recomputation, so it is released only when this object
         * is collected.
         */
        @Override
        protected void finalize() {
            statement.k();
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
        // The write runs inside a transaction that the finally block always ends.
        this.__db.c();
        try {
            this.__insertionAdapterOfMyDayItem.i(myDayItem);
            this.__db.t();
        } finally {
            this.__db.g();
        }
    }

    @Override
    public LiveData<List<String>> observeValues(String str) {
        androidx.room.l statement = androidx.room.l.d("SELECT value FROM myDayTable WHERE accountId == ?", 1);
        // A null id binds NULL. Comparing with == against NULL is never true in SQL, so no rows
        // are returned.
        if (str == null) {
            statement.c1(1);
        } else {
            statement.A(1, str);
        }
        return new ValuesLiveData(this.__db, statement).b();
    }

    @Override
    public List<String> getValues(String str) {
        androidx.room.l statement = androidx.room.l.d("SELECT value FROM myDayTable WHERE accountId == ?", 1);
        if (str == null) {
            statement.c1(1);
        } else {
            statement.A(1, str);
        }
        Cursor query = this.__db.r(statement);
        try {
            List<String> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                arrayList.add(query.getString(0));
            }
            return arrayList;
        } finally {
            query.close();
            // The statement is released right away, because this query runs only once.
            statement.k();
        }
    }
}
