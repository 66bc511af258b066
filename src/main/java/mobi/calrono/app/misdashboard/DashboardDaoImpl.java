/*
 * Reads and writes rows of the Dashboards table through Room. The constructor builds one insertion
 * adapter, one deletion adapter and four reusable statements on the given database. Each write
 * method takes its statement or adapter, binds arguments by position and runs it inside a
 * transaction that is ended in a finally block, so a statement that throws is rolled back. The two
 * observe methods return LiveData that runs its query on Room's query executor. That query runs
 * again whenever the invalidation tracker reports a write to Dashboards.
 */
package mobi.calrono.app.misdashboard;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class DashboardDaoImpl implements DashboardStore {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDashboardTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDashboardTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSettings;

  private final SharedSQLiteStatement __preparedStmtOfInsertSetting;

  public DashboardDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDashboardTable = new EntityInsertionAdapter<DashboardTable>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, a row that breaks a uniqueness or key constraint of the table is skipped
        // and the stored row keeps its old name, version and data, so changing an existing row
        // needs one of the UPDATE statements below.
        return "INSERT OR IGNORE INTO `Dashboards`(`accountId`,`dashboardId`,`version`,`name`,`data`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DashboardTable value) {
        // Each getter result is bound to the position of its column in the INSERT list above, and
        // a null value is bound as SQL NULL instead of being passed to bindString.
        if (value.getAccountID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAccountID());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
        if (value.getVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVersion());
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getData() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getData());
        }
      }
    };
    this.__deletionAdapterOfDashboardTable = new EntityDeletionOrUpdateAdapter<DashboardTable>(__db) {
      @Override
      public String createQuery() {
        // Only the two key columns are bound, so a DashboardTable filled with just accountId and
        // dashboardId is enough to delete a row.
        return "DELETE FROM `Dashboards` WHERE `accountId` = ? AND `dashboardId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DashboardTable value) {
        if (value.getAccountID() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAccountID());
        }
        if (value.getId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Dashboards";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of the account bound at position 1.
        final String _query = "DELETE FROM Dashboards WHERE accountId==?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSettings = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Positions are 1 for the new data, 2 for the dashboard and 3 for the account, so callers
        // must bind in that order whatever their own parameter order is.
        final String _query = "UPDATE Dashboards SET data =? WHERE dashboardId == ? AND accountId ==?";
        return _query;
      }
    };
    this.__preparedStmtOfInsertSetting = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Sets only the name column of a row that already exists; with no matching row it writes
        // nothing and adds no row.
        final String _query = "UPDATE Dashboards SET name =? WHERE dashboardId == ? AND accountId ==?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(DashboardTable... dashboardTables) {
    // endTransaction commits only if setTransactionSuccessful was reached, so if any insert in the
    // batch throws, the whole batch is rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDashboardTable.insert(dashboardTables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DashboardTable dashboardTable) {
    __db.beginTransaction();
    try {
      // handle binds the entity's two key columns and runs the DELETE; a row that doesn't exist is
      // not an error.
      __deletionAdapterOfDashboardTable.handle(dashboardTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteById(String accountId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      // A null account is bound as SQL NULL, and because accountId==NULL is never true in SQL,
      // nothing is deleted.
      if (accountId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, accountId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public LiveData<List<DashboardNameTuple>> observeByAppId(String accountId) {
    final String _sql = "SELECT dashboardId,name FROM Dashboards WHERE accountId == ?";
    // Arguments are bound once here and the same bound query is reused by every recompute below,
    // so the account filter of this LiveData never changes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    // compute runs on Room's query executor, not on the caller's thread, and only once the
    // LiveData has an active observer.
    return new ComputableLiveData<List<DashboardNameTuple>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observeObserver;

      @Override
      protected List<DashboardNameTuple> compute() {
        // The observer is registered on the first compute only. The field holds it strongly
        // because the tracker keeps only a weak reference, so it lives as long as this LiveData.
        if (_observeObserver == null) {
          _observeObserver = new InvalidationTracker.Observer("Dashboards") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to Dashboards, even one for another account, marks the result stale and
              // makes the query run again.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observeObserver);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("dashboardId");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          // Each cursor row becomes one tuple in row order; when no row matches, the result is an
          // empty list, never null.
          final List<DashboardNameTuple> _result = new ArrayList<DashboardNameTuple>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DashboardNameTuple _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item = new DashboardNameTuple(_tmpId,_tmpName);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is handed back only when this object is garbage-collected, because
        // every recompute needs it until then.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public void updateSettings(String accountId, String dashboardId, String settings) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettings.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // settings goes to position 1 because the SET placeholder comes before the WHERE
      // placeholders, even though it is the method's last parameter.
      if (settings == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, settings);
      }
      _argIndex = 2;
      if (dashboardId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, dashboardId);
      }
      _argIndex = 3;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      // Changes only a row that matches both ids; with no match nothing is written and no error is
      // raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateSettings.release(_stmt);
    }
  }

  @Override
  public void insertSetting(String accountId, String dashboardId, String name) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsertSetting.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // name binds first to follow the placeholder order of the SQL, and the row is then found by
      // dashboardId and accountId.
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      _argIndex = 2;
      if (dashboardId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, dashboardId);
      }
      _argIndex = 3;
      if (accountId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accountId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfInsertSetting.release(_stmt);
    }
  }

  @Override
  public void deleteByIds(String[] dashboardIds, String accountId) {
    // The SQL is built on each call because the NOT IN list needs one placeholder per id; for
    // example ids a and b give NOT IN (?,?), with the account at position 1 and a, b at positions
    // 2 and 3.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Dashboards WHERE accountId==");
    _stringBuilder.append("?");
    // Deletes the account's rows whose dashboardId is not in the array, so the given ids are the
    // rows that stay.
    _stringBuilder.append(" AND dashboardId NOT IN (");
    final int _inputSize = dashboardIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled and bound outside the transaction; only executeUpdateDelete runs
    // inside it.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    if (accountId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, accountId);
    }
    _argIndex = 2;
    // Ids are bound from position 2 upward in array order. A null id is bound as SQL NULL, and
    // under SQL rules that makes NOT IN never true, so nothing is deleted.
    for (String _item : dashboardIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<String> observeSetting(String dashboardId, String accountId) {
    final String _sql = "SELECT data FROM Dashboards WHERE dashboardId == ? AND accountId ==?";
    // Binding follows the SQL order, dashboardId then accountId, which is also this method's
    // parameter order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (dashboardId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dashboardId);
    }
    _argIndex = 2;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, accountId);
    }
    return new ComputableLiveData<String>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observeObserver;

      @Override
      protected String compute() {
        if (_observeObserver == null) {
          _observeObserver = new InvalidationTracker.Observer("Dashboards") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observeObserver);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          // Only the data column of the first row is read, and no matching row gives null, just as
          // a NULL data value does.
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }
}
