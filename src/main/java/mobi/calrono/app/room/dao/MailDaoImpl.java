/*
 * Stores mail threads and their messages in two SQLite tables, mail_inbox and thread_message,
 * through a Room database, and reads them back as one thread, as live lists and as paged lists.
 * Writes go through two insertion adapters that bind model fields to statement arguments by
 * position, with list fields turned into JSON text by the shared converters and booleans stored as
 * 1 or 0. Deletes and the read-flag update use reusable shared statements built once in the
 * constructor. Every write runs in a transaction that is marked successful only when its work
 * returns normally. Reads map cursor columns back to models by name; getThread loads a thread's
 * messages with a second keyed query, and the other reads join the two tables on thread_parent_id
 * = _id.
 */
package mobi.calrono.app.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.collection.ArrayMap;
import androidx.lifecycle.ComputableLiveData;
import androidx.paging.DataSource;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobi.calrono.app.email.models.AttachmentsConverter;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.email.models.EmailThread;
import mobi.calrono.app.email.models.MydayEmail;
import mobi.calrono.app.email.models.Sender;
import mobi.calrono.app.email.models.ThreadMessage;
import mobi.calrono.app.feedsV2.StringListConverter;

@SuppressWarnings("unchecked")
public final class MailDaoImpl implements EmailDao {
    /**
     * The database every statement, query, transaction and invalidation observer in this class is
     * run against; it is set once in the constructor.
     */
    private final RoomDatabase __db;

    /**
     * Writes one EmailModel per row into mail_inbox with INSERT OR REPLACE, used by insertEmails.
     */
    private final EntityInsertionAdapter __insertionAdapterOfEmailModel;

    /**
     * Shared by both insertion adapters and every read path, so a list written with toJson is read
     * back through fromJson by the same instance type.
     */
    private final StringListConverter __stringListConverter = new StringListConverter();

    /**
     * Turns a message's attachments into one text column on write (toAttachmentList) and back on
     * read (fromAttachmentList).
     */
    private final AttachmentsConverter __attachmentsConverter = new AttachmentsConverter();

    /**
     * Writes one ThreadMessage per row into thread_message, flattening its Sender into four
     * sender_ columns; used by insertThreadMessages.
     */
    private final EntityInsertionAdapter __insertionAdapterOfThreadMessage;

    /**
     * Clears the unread flag of matching thread_message rows; used by update and, through it, by
     * markAsRead.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    /**
     * Deletes every thread_message row; it is the statement behind deleteAll.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete;

    /**
     * Deletes every mail_inbox row; it is the statement behind deleteAllThreads and, through it,
     * deleteAllCached.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete_1;

    /**
     * Deletes the mail_inbox rows that match both an account and a report; used by deleteReport.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByAccountAndReport;

    /**
     * Deletes the mail_inbox rows of one account only; thread_message rows are left in place.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByAccount;

    /**
     * Builds each adapter and shared statement once, all bound to the given database; each one
     * supplies its SQL through createQuery and is reused for the life of this object.
     */
    public MailDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfEmailModel = new EntityInsertionAdapter<EmailModel>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE makes a row whose key clashes with a stored row replace it
                // rather than fail, so saving a thread again overwrites the old copy. The ten
                // columns here fix positions 1 to 10 that bind must follow exactly.
                return "INSERT OR REPLACE INTO `mail_inbox`(`_id`,`Subject`,`thread_id`,`report_id`,`account_id`,`app_id`,`thread_emails`,`unread_message_ids`,`has_attachment`,`receiver_open_mail_count`) VALUES (?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, EmailModel value) {
                // Each nullable string is tested first so that SQL NULL is bound explicitly
                // instead of handing null to bindString; the same pattern repeats for every string
                // column below.
                if (value.get_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.get_id());
                }
                if (value.getSubject() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getSubject());
                }
                if (value.getThread_id() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getThread_id());
                }
                if (value.getReport_id() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getReport_id());
                }
                if (value.getAccount_id() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAccount_id());
                }
                if (value.getApp_id() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getApp_id());
                }
                // The list of thread emails is stored as one JSON text column; when the converter
                // returns null the column is stored as NULL, and getThread reverses this with
                // fromJson.
                final String _tmp = __stringListConverter.toJson(value.getThread_emails());
                if (_tmp == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, _tmp);
                }
                final String _tmp_1 = __stringListConverter.toJson(value.getUnread_message_ids());
                if (_tmp_1 == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, _tmp_1);
                }
                // The boolean is stored as 1 or 0; readers turn it back with a != 0 test, so any
                // nonzero value stored by other code would read as true.
                final int _tmp_2 = value.getHas_attachment() ? 1 : 0;
                stmt.bindLong(9, _tmp_2);
                // The open count is bound as a long, widening the int with no loss; readers fetch
                // it again with getInt.
                stmt.bindLong(10, value.getReceiver_open_mail_count());
            }
        };
        this.__insertionAdapterOfThreadMessage = new EntityInsertionAdapter<ThreadMessage>(__db) {
            @Override
            public String createQuery() {
                // Nineteen columns fix positions 1 to 19; the last four hold the flattened sender,
                // so adding a Sender field means changing this list, bind and the read path
                // together.
                return "INSERT OR REPLACE INTO `thread_message`(`auto_id`,`date`,`from_mail`,`labelIds`,`message_id`,`thread_parent_id`,`snippet`,`html_body`,`text_body`,`to`,`cc`,`message_reply_id`,`attachments`,`unread_message`,`actionable`,`sender__id`,`sender_name`,`sender_profile_pic_original`,`sender_profile_pic_thumbnail`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ThreadMessage value) {
                // A null auto_id is bound as NULL rather than a number; a non-null one is bound as
                // a long.
                if (value.getAuto_id() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getAuto_id());
                }
                if (value.getDate() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getDate());
                }
                if (value.getFrom_mail() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getFrom_mail());
                }
                // Label ids, recipients (to) and cc lists are each serialized to JSON text the
                // same way as the thread emails in the other adapter.
                final String _tmp = __stringListConverter.toJson(value.getLabelIds());
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }
                if (value.getMessage_id() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getMessage_id());
                }
                if (value.getThread_parent_id() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getThread_parent_id());
                }
                if (value.getSnippet() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getSnippet());
                }
                if (value.getHtml_body() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getHtml_body());
                }
                if (value.getText_body() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getText_body());
                }
                final String _tmp_1 = __stringListConverter.toJson(value.getTo());
                if (_tmp_1 == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, _tmp_1);
                }
                final String _tmp_2 = __stringListConverter.toJson(value.getCc());
                if (_tmp_2 == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp_2);
                }
                if (value.getMessage_reply_id() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getMessage_reply_id());
                }
                // Attachments go through their own converter into column 13; a null result from it
                // is stored as NULL.
                final String _tmp_3 = __attachmentsConverter.toAttachmentList(value.getAttachments());
                if (_tmp_3 == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, _tmp_3);
                }
                // Unread and actionable flags are stored as 1 or 0, mirrored on read by a != 0
                // test.
                final int _tmp_4 = value.getUnread_message() ? 1 : 0;
                stmt.bindLong(14, _tmp_4);
                final int _tmp_5 = value.getActionable() ? 1 : 0;
                stmt.bindLong(15, _tmp_5);
                // A present Sender fills positions 16 to 19 from its own fields; a null Sender
                // binds four NULLs. The reader builds no Sender when all four columns are NULL, so
                // a Sender whose four fields are all null comes back as null.
                final Sender _tmpSender = value.getSender();
                if (_tmpSender != null) {
                    if (_tmpSender.get_id() == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindString(16, _tmpSender.get_id());
                    }
                    if (_tmpSender.getName() == null) {
                        stmt.bindNull(17);
                    } else {
                        stmt.bindString(17, _tmpSender.getName());
                    }
                    if (_tmpSender.getProfile_pic_original() == null) {
                        stmt.bindNull(18);
                    } else {
                        stmt.bindString(18, _tmpSender.getProfile_pic_original());
                    }
                    if (_tmpSender.getProfile_pic_thumbnail() == null) {
                        stmt.bindNull(19);
                    } else {
                        stmt.bindString(19, _tmpSender.getProfile_pic_thumbnail());
                    }
                } else {
                    stmt.bindNull(16);
                    stmt.bindNull(17);
                    stmt.bindNull(18);
                    stmt.bindNull(19);
                }
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only rows whose message_id equals the bound value get unread_message set to 0;
                // if none match the statement changes zero rows and nothing fails.
                final String _query = "update thread_message set unread_message = 0 where message_id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every message of every account and thread is removed.
                final String _query = "DELETE FROM thread_message";
                return _query;
            }
        };
        this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Also unfiltered: every inbox row of every account goes, while thread_message
                // rows stay.
                final String _query = "DELETE FROM mail_inbox";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteByAccount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only the account column is tested, so all reports of that account are removed at
                // once.
                return "DELETE FROM mail_inbox WHERE account_id = ?";
            }
        };
        this.__preparedStmtOfDeleteByAccountAndReport = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Both conditions must hold. In SQL a comparison with NULL is never true, so
                // binding null for either argument deletes nothing.
                final String _query = "DELETE FROM mail_inbox where account_id = ? AND report_id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insertEmails(List<EmailModel> emails) {
        // setTransactionSuccessful is reached only when the whole list has been inserted without
        // throwing. endTransaction runs on every exit path.
        __db.beginTransaction();
        try {
            // The adapter binds and executes the insert once per element in list order; an empty
            // list runs no insert and commits an empty transaction.
            __insertionAdapterOfEmailModel.insert(emails);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertThreadMessages(List<ThreadMessage> messages) {
        __db.beginTransaction();
        try {
            // If any message fails to insert, the exception skips setTransactionSuccessful, so
            // endTransaction rolls back the messages already written in this call.
            __insertionAdapterOfThreadMessage.insert(messages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertEmailsAndThreads(List<EmailModel> mails, List<ThreadMessage> messages) {
        // Email and message inserts both run inside the single helper call in one transaction, which
        // is marked successful only if the helper returns normally and ended on every exit.
        __db.beginTransaction();
        try {
            // The helper gets this DAO as its receiver, so whatever DAO methods it calls run
            // inside the transaction opened just above.
            EmailDao.DefaultImpls.insertEmailsAndThreads(this, mails, messages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void replaceReportEmails(String account_id, String report_id, List<EmailModel> mails,
                                  List<ThreadMessage> messages) {
        // Old rows are removed and new rows written inside one helper call in one transaction, marked
        // successful only if the helper returns normally and ended on every exit.
        __db.beginTransaction();
        try {
            // If the helper throws after removing old rows, the transaction is rolled back, so the
            // old rows of that report stay in place.
            EmailDao.DefaultImpls.replaceReportEmails(this, account_id, report_id, mails, messages);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(String thread_id) {
        // acquire hands out the shared compiled statement, and release in the finally returns it
        // for the next caller; skipping release would leave it held and force later calls to
        // compile a fresh one.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        __db.beginTransaction();
        try {
            // The argument, whatever its name, is compared with the message_id column, not with a
            // thread column.
            if (thread_id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, thread_id);
            }
            // The update runs after the argument is bound at position 1. The acquired statement is
            // released in the finally, after endTransaction, even when the update throws.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdate.release(_stmt);
        }
    }

    @Override
    public void deleteReport(String account_id, String report_id) {
        // Arguments are bound in the order of the placeholders: account at 1, report at 2.
        // Swapping them would match the wrong rows.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccountAndReport.acquire();
        __db.beginTransaction();
        try {
            if (account_id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, account_id);
            }
            if (report_id == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, report_id);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByAccountAndReport.release(_stmt);
        }
    }

    @Override
    public void deleteByAccount(String account_id) {
        // The same acquire, bind, execute, release order as deleteReport, with a single argument.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccount.acquire();
        __db.beginTransaction();
        try {
            if (account_id == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, account_id);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByAccount.release(_stmt);
        }
    }

    @Override
    public void deleteAllThreads() {
        // This uses the statement that clears mail_inbox, so inbox rows are removed here while
        // message rows remain.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete_1.release(_stmt);
        }
    }

    @Override
    public void deleteAll() {
        // This uses the statement that clears thread_message, so message rows are removed while
        // inbox rows remain.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDelete.release(_stmt);
        }
    }

    @Override
    public EmailThread getThread(String thread_id) {
        // The argument is matched against the _id column of mail_inbox, and the same _id later
        // keys the message lookup.
        final String _sql = "SELECT * FROM mail_inbox WHERE _id = ?";
        // A pooled query with room for one argument; it is released in the finally together with
        // the cursor close.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (thread_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, thread_id);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            // Maps a thread _id to the list that the second query fills. The same list object is
            // also stored in the result, so filling the map fills the returned thread.
            final ArrayMap<String, ArrayList<ThreadMessage>> _collectionThreadMessages = new ArrayMap<String, ArrayList<ThreadMessage>>();

            // Column positions are looked up by name once; getColumnIndexOrThrow throws if a
            // column is missing from the result.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
            final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("Subject");
            final int _cursorIndexOfThreadId = _cursor.getColumnIndexOrThrow("thread_id");
            final int _cursorIndexOfReportId = _cursor.getColumnIndexOrThrow("report_id");
            final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
            final int _cursorIndexOfAppId = _cursor.getColumnIndexOrThrow("app_id");
            final int _cursorIndexOfThreadEmails = _cursor.getColumnIndexOrThrow("thread_emails");
            final int _cursorIndexOfUnreadMessageIds = _cursor.getColumnIndexOrThrow("unread_message_ids");
            final int _cursorIndexOfHasAttachment = _cursor.getColumnIndexOrThrow("has_attachment");
            final int _cursorIndexOfReceiverOpenMailCount = _cursor.getColumnIndexOrThrow("receiver_open_mail_count");
            EmailThread _result = null;
            // Only the first row is read and any later rows are ignored; with no row at all the
            // method returns null and the relation fetch below finds an empty map and returns at
            // once.
            if (_cursor.moveToFirst()) {
                final EmailModel _tmpEmailModel;
                // The EmailModel is null only when all ten columns are NULL; one non-null column
                // is enough to build it with nulls in the rest.
                final boolean _isNull = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfSubject) && _cursor.isNull(_cursorIndexOfThreadId) && _cursor.isNull(_cursorIndexOfReportId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfThreadEmails) && _cursor.isNull(_cursorIndexOfUnreadMessageIds) && _cursor.isNull(_cursorIndexOfHasAttachment) && _cursor.isNull(_cursorIndexOfReceiverOpenMailCount);
                if (_isNull) {
                    _tmpEmailModel = null;
                } else {
                    final String _tmpId;
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                    }
                    final String _tmpSubject;
                    if (_cursor.isNull(_cursorIndexOfSubject)) {
                        _tmpSubject = null;
                    } else {
                        _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                    }
                    final String _tmpThread_id;
                    if (_cursor.isNull(_cursorIndexOfThreadId)) {
                        _tmpThread_id = null;
                    } else {
                        _tmpThread_id = _cursor.getString(_cursorIndexOfThreadId);
                    }
                    final String _tmpReport_id;
                    if (_cursor.isNull(_cursorIndexOfReportId)) {
                        _tmpReport_id = null;
                    } else {
                        _tmpReport_id = _cursor.getString(_cursorIndexOfReportId);
                    }
                    final String _tmpAccount_id;
                    if (_cursor.isNull(_cursorIndexOfAccountId)) {
                        _tmpAccount_id = null;
                    } else {
                        _tmpAccount_id = _cursor.getString(_cursorIndexOfAccountId);
                    }
                    final String _tmpApp_id;
                    if (_cursor.isNull(_cursorIndexOfAppId)) {
                        _tmpApp_id = null;
                    } else {
                        _tmpApp_id = _cursor.getString(_cursorIndexOfAppId);
                    }
                    final List<String> _tmpThread_emails;
                    final String _tmp;
                    if (_cursor.isNull(_cursorIndexOfThreadEmails)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfThreadEmails);
                    }
                    // A NULL column is passed to fromJson as null, so the list it yields for that
                    // case comes from the converter.
                    _tmpThread_emails = __stringListConverter.fromJson(_tmp);
                    final List<String> _tmpUnread_message_ids;
                    final String _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfUnreadMessageIds)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfUnreadMessageIds);
                    }
                    _tmpUnread_message_ids = __stringListConverter.fromJson(_tmp_1);
                    final boolean _tmpHas_attachment;
                    final int _tmp_2;
                    // has_attachment is read with getInt, and any nonzero value becomes true.
                    _tmp_2 = _cursor.getInt(_cursorIndexOfHasAttachment);
                    _tmpHas_attachment = _tmp_2 != 0;
                    final int _tmpReceiver_open_mail_count;
                    _tmpReceiver_open_mail_count = _cursor.getInt(_cursorIndexOfReceiverOpenMailCount);
                    _tmpEmailModel = new EmailModel(_tmpId, _tmpSubject, _tmpThread_id, _tmpReport_id, _tmpAccount_id, _tmpApp_id, _tmpThread_emails, _tmpUnread_message_ids, _tmpHas_attachment, _tmpReceiver_open_mail_count);
                }
                // The EmailThread is built even when its EmailModel is null. If _id is NULL no
                // list is registered, so thread_messages keeps the default set by EmailThread.
                _result = new EmailThread();
                if (!_cursor.isNull(_cursorIndexOfId)) {
                    final String _tmpKey = _cursor.getString(_cursorIndexOfId);
                    // With one row read the map holds at most one key, so the lookup here always
                    // creates the list and registers it.
                    ArrayList<ThreadMessage> _tmpThread_messagesCollection = _collectionThreadMessages.get(_tmpKey);
                    if (_tmpThread_messagesCollection == null) {
                        _tmpThread_messagesCollection = new ArrayList<ThreadMessage>();
                        _collectionThreadMessages.put(_tmpKey, _tmpThread_messagesCollection);
                    }
                    _result.thread_messages = _tmpThread_messagesCollection;
                }
                _result.emailModel = _tmpEmailModel;
            }
            // Runs after the cursor loop but before the finally, so the inbox cursor is still open
            // while the message query runs.
            __fetchRelationshipthreadMessageAsmobiCalronoAppEmailModelsThreadMessage(_collectionThreadMessages);
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Fills each list in the map with the thread_message rows whose thread_parent_id equals that
     * list's key. A key with no rows keeps its empty list, and rows are appended in cursor order.
     */
    private void __fetchRelationshipthreadMessageAsmobiCalronoAppEmailModelsThreadMessage(
            final ArrayMap<String, ArrayList<ThreadMessage>> _map) {
        final Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Example: 2100 keys are split into calls of 999, 999 and 102 keys. Each batch is at most
        // 999, so the recursive call always takes the single-query path below; batches hold the
        // same list objects, so the lists in the outer map are filled.
        if (_map.size() > 999) {
            // Too many keys for one query: load them in batches of 999
            ArrayMap<String, ArrayList<ThreadMessage>> _tmpInnerMap = new ArrayMap<String, ArrayList<ThreadMessage>>(999);
            final int _mapSize = _map.size();
            int _mapIndex = 0;
            int _tmpIndex = 0;
            while (_mapIndex < _mapSize) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    __fetchRelationshipthreadMessageAsmobiCalronoAppEmailModelsThreadMessage(_tmpInnerMap);
                    // A fresh map after each flush keeps keys of the batch just loaded out of the
                    // next one.
                    _tmpInnerMap = new ArrayMap<String, ArrayList<ThreadMessage>>(999);
                    _tmpIndex = 0;
                }
            }
            // Loads the remainder smaller than 999; when the size is an exact multiple of 999 this
            // is zero and skipped.
            if (_tmpIndex > 0) {
                __fetchRelationshipthreadMessageAsmobiCalronoAppEmailModelsThreadMessage(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `auto_id`,`date`,`from_mail`,`labelIds`,`message_id`,`thread_parent_id`,`snippet`,`html_body`,`text_body`,`to`,`cc`,`message_reply_id`,`attachments`,`unread_message`,`actionable`,`sender__id`,`sender_name`,`sender_profile_pic_original`,`sender_profile_pic_thumbnail` FROM `thread_message` WHERE `thread_parent_id` IN (");
        final int _inputSize = __mapKeySet.size();
        // appendPlaceholders adds one "?" per key, comma separated; three keys give "?,?,?".
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Exactly one argument per key and none besides, so the count matches the placeholders.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in key-set order; for an IN list the order has no effect on which rows
        // match.
        for (String _item : __mapKeySet) {
            if (_item == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        final Cursor _cursor = __db.query(_stmt);
        try {
            // getColumnIndex returns -1 when the column is absent, and the early return leaves
            // every list empty; the finally still closes the cursor.
            final int _itemKeyIndex = _cursor.getColumnIndex("thread_parent_id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfAutoId = _cursor.getColumnIndexOrThrow("auto_id");
            final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
            final int _cursorIndexOfFromMail = _cursor.getColumnIndexOrThrow("from_mail");
            final int _cursorIndexOfLabelIds = _cursor.getColumnIndexOrThrow("labelIds");
            final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
            final int _cursorIndexOfThreadParentId = _cursor.getColumnIndexOrThrow("thread_parent_id");
            final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
            final int _cursorIndexOfHtmlBody = _cursor.getColumnIndexOrThrow("html_body");
            final int _cursorIndexOfTextBody = _cursor.getColumnIndexOrThrow("text_body");
            final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
            final int _cursorIndexOfCc = _cursor.getColumnIndexOrThrow("cc");
            final int _cursorIndexOfMessageReplyId = _cursor.getColumnIndexOrThrow("message_reply_id");
            final int _cursorIndexOfAttachments = _cursor.getColumnIndexOrThrow("attachments");
            final int _cursorIndexOfUnreadMessage = _cursor.getColumnIndexOrThrow("unread_message");
            final int _cursorIndexOfActionable = _cursor.getColumnIndexOrThrow("actionable");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("sender__id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("sender_name");
            final int _cursorIndexOfProfilePicOriginal = _cursor.getColumnIndexOrThrow("sender_profile_pic_original");
            final int _cursorIndexOfProfilePicThumbnail = _cursor.getColumnIndexOrThrow("sender_profile_pic_thumbnail");
            while (_cursor.moveToNext()) {
                // Rows with a NULL parent id, or with a parent id not in the map, are skipped
                // without error.
                if (!_cursor.isNull(_itemKeyIndex)) {
                    final String _tmpKey = _cursor.getString(_itemKeyIndex);
                    ArrayList<ThreadMessage> _tmpRelation = _map.get(_tmpKey);
                    if (_tmpRelation != null) {
                        final ThreadMessage _item_1;
                        _item_1 = new ThreadMessage();
                        final Integer _tmpAuto_id;
                        if (_cursor.isNull(_cursorIndexOfAutoId)) {
                            _tmpAuto_id = null;
                        } else {
                            // auto_id is read as an int and boxed; NULL stays null.
                            _tmpAuto_id = _cursor.getInt(_cursorIndexOfAutoId);
                        }
                        _item_1.setAuto_id(_tmpAuto_id);
                        final Long _tmpDate;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmpDate = null;
                        } else {
                            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                        }
                        _item_1.setDate(_tmpDate);
                        final String _tmpFrom_mail;
                        if (_cursor.isNull(_cursorIndexOfFromMail)) {
                            _tmpFrom_mail = null;
                        } else {
                            _tmpFrom_mail = _cursor.getString(_cursorIndexOfFromMail);
                        }
                        _item_1.setFrom_mail(_tmpFrom_mail);
                        final List<String> _tmpLabelIds;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfLabelIds)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfLabelIds);
                        }
                        // Labels, recipients and cc lists are decoded from JSON text with the same
                        // converter that wrote them.
                        _tmpLabelIds = __stringListConverter.fromJson(_tmp);
                        _item_1.setLabelIds(_tmpLabelIds);
                        final String _tmpMessage_id;
                        if (_cursor.isNull(_cursorIndexOfMessageId)) {
                            _tmpMessage_id = null;
                        } else {
                            _tmpMessage_id = _cursor.getString(_cursorIndexOfMessageId);
                        }
                        _item_1.setMessage_id(_tmpMessage_id);
                        final String _tmpThread_parent_id;
                        if (_cursor.isNull(_cursorIndexOfThreadParentId)) {
                            _tmpThread_parent_id = null;
                        } else {
                            _tmpThread_parent_id = _cursor.getString(_cursorIndexOfThreadParentId);
                        }
                        _item_1.setThread_parent_id(_tmpThread_parent_id);
                        final String _tmpSnippet;
                        if (_cursor.isNull(_cursorIndexOfSnippet)) {
                            _tmpSnippet = null;
                        } else {
                            _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        }
                        _item_1.setSnippet(_tmpSnippet);
                        final String _tmpHtml_body;
                        if (_cursor.isNull(_cursorIndexOfHtmlBody)) {
                            _tmpHtml_body = null;
                        } else {
                            _tmpHtml_body = _cursor.getString(_cursorIndexOfHtmlBody);
                        }
                        _item_1.setHtml_body(_tmpHtml_body);
                        final String _tmpText_body;
                        if (_cursor.isNull(_cursorIndexOfTextBody)) {
                            _tmpText_body = null;
                        } else {
                            _tmpText_body = _cursor.getString(_cursorIndexOfTextBody);
                        }
                        _item_1.setText_body(_tmpText_body);
                        final List<String> _tmpTo;
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfTo)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfTo);
                        }
                        _tmpTo = __stringListConverter.fromJson(_tmp_1);
                        _item_1.setTo(_tmpTo);
                        final List<String> _tmpCc;
                        final String _tmp_2;
                        if (_cursor.isNull(_cursorIndexOfCc)) {
                            _tmp_2 = null;
                        } else {
                            _tmp_2 = _cursor.getString(_cursorIndexOfCc);
                        }
                        _tmpCc = __stringListConverter.fromJson(_tmp_2);
                        _item_1.setCc(_tmpCc);
                        final String _tmpMessage_reply_id;
                        if (_cursor.isNull(_cursorIndexOfMessageReplyId)) {
                            _tmpMessage_reply_id = null;
                        } else {
                            _tmpMessage_reply_id = _cursor.getString(_cursorIndexOfMessageReplyId);
                        }
                        _item_1.setMessage_reply_id(_tmpMessage_reply_id);
                        final String _tmp_3;
                        if (_cursor.isNull(_cursorIndexOfAttachments)) {
                            _tmp_3 = null;
                        } else {
                            _tmp_3 = _cursor.getString(_cursorIndexOfAttachments);
                        }
                        // Attachments are decoded by the converter that wrote them; a NULL column
                        // is passed to it as null.
                        _item_1.setAttachments(__attachmentsConverter.fromAttachmentList(_tmp_3));
                        final boolean _tmpUnread_message;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfUnreadMessage);
                        // Unread and actionable flags come back true for any nonzero stored value.
                        _tmpUnread_message = _tmp_4 != 0;
                        _item_1.setUnread_message(_tmpUnread_message);
                        final boolean _tmpActionable;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfActionable);
                        _tmpActionable = _tmp_5 != 0;
                        _item_1.setActionable(_tmpActionable);
                        final Sender _tmpSender;
                        // A Sender is built only when at least one of its four columns is
                        // non-null, the read-side mirror of the four NULLs written for a null
                        // Sender.
                        if (!(_cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfProfilePicOriginal) && _cursor.isNull(_cursorIndexOfProfilePicThumbnail))) {
                            final String _tmpId;
                            if (_cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = _cursor.getString(_cursorIndexOfId);
                            }
                            final String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            final String _tmpProfile_pic_original;
                            if (_cursor.isNull(_cursorIndexOfProfilePicOriginal)) {
                                _tmpProfile_pic_original = null;
                            } else {
                                _tmpProfile_pic_original = _cursor.getString(_cursorIndexOfProfilePicOriginal);
                            }
                            final String _tmpProfile_pic_thumbnail;
                            if (_cursor.isNull(_cursorIndexOfProfilePicThumbnail)) {
                                _tmpProfile_pic_thumbnail = null;
                            } else {
                                _tmpProfile_pic_thumbnail = _cursor.getString(_cursorIndexOfProfilePicThumbnail);
                            }
                            _tmpSender = new Sender(_tmpId,_tmpName,_tmpProfile_pic_original,_tmpProfile_pic_thumbnail);
                        }  else  {
                            _tmpSender = null;
                        }
                        _item_1.setSender(_tmpSender);
                        // Appending to the list from the map also adds the message to the
                        // EmailThread that holds the same list.
                        _tmpRelation.add(_item_1);
                    }
                }
            }
        }  finally  {
            _cursor.close();
        }
    }

    @Override
    public LiveData<List<MydayEmail>> getMydayEmails(String account_id) {
        // The account test sits in the ON clause of an inner join, which filters the same way a
        // WHERE test would. In SQLite a NULL date sorts as the smallest value, so with desc those
        // rows come last.
        final String _sql = "select  date,labelIds,_id,Subject,snippet,sender_profile_pic_thumbnail,sender_name,from_mail,message_id, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = ? where unread_message = 1 order by date desc";
        // The statement is bound once here and reused by every recompute, so one LiveData always
        // tracks the same account.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (account_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, account_id);
        }
        return new ComputableLiveData<List<mobi.calrono.app.email.models.MydayEmail>>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<mobi.calrono.app.email.models.MydayEmail> compute() {
                // The observer is created on the first compute and kept in this field because the
                // tracker holds it only weakly; without the field it could be collected and
                // updates would stop.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("thread_message", "mail_inbox") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // invalidate makes ComputableLiveData run compute again on the query
                            // executor, so any write to either table yields a fresh list.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Each compute runs the whole query again and builds a new list; nothing is
                // carried over from the last result.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfDate = _cursor.getColumnIndexOrThrow("date");
                    final int _cursorIndexOfLabelIds = _cursor.getColumnIndexOrThrow("labelIds");
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
                    final int _cursorIndexOfSubject = _cursor.getColumnIndexOrThrow("Subject");
                    final int _cursorIndexOfSnippet = _cursor.getColumnIndexOrThrow("snippet");
                    final int _cursorIndexOfProfilePicThumbnail = _cursor.getColumnIndexOrThrow("sender_profile_pic_thumbnail");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("sender_name");
                    final int _cursorIndexOfFromMail = _cursor.getColumnIndexOrThrow("from_mail");
                    final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
                    final int _cursorIndexOfUnreadMessageIds = _cursor.getColumnIndexOrThrow("unread_message_ids");
                    // The list is sized to the row count up front so adding rows does not grow it.
                    final List<mobi.calrono.app.email.models.MydayEmail> _result = new ArrayList<mobi.calrono.app.email.models.MydayEmail>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final mobi.calrono.app.email.models.MydayEmail _item;
                        final Long _tmpDate;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmpDate = null;
                        } else {
                            _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                        }
                        final List<String> _tmpLabelIds;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfLabelIds)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfLabelIds);
                        }
                        _tmpLabelIds = __stringListConverter.fromJson(_tmp);
                        final String _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getString(_cursorIndexOfId);
                        }
                        final String _tmpSubject;
                        if (_cursor.isNull(_cursorIndexOfSubject)) {
                            _tmpSubject = null;
                        } else {
                            _tmpSubject = _cursor.getString(_cursorIndexOfSubject);
                        }
                        final String _tmpSnippet;
                        if (_cursor.isNull(_cursorIndexOfSnippet)) {
                            _tmpSnippet = null;
                        } else {
                            _tmpSnippet = _cursor.getString(_cursorIndexOfSnippet);
                        }
                        final String _tmpProfile_pic_thumbnail;
                        if (_cursor.isNull(_cursorIndexOfProfilePicThumbnail)) {
                            _tmpProfile_pic_thumbnail = null;
                        } else {
                            _tmpProfile_pic_thumbnail = _cursor.getString(_cursorIndexOfProfilePicThumbnail);
                        }
                        final String _tmpName;
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _tmpName = null;
                        } else {
                            _tmpName = _cursor.getString(_cursorIndexOfName);
                        }
                        final String _tmpFrom_mail;
                        if (_cursor.isNull(_cursorIndexOfFromMail)) {
                            _tmpFrom_mail = null;
                        } else {
                            _tmpFrom_mail = _cursor.getString(_cursorIndexOfFromMail);
                        }
                        final String _tmpMessage_id;
                        if (_cursor.isNull(_cursorIndexOfMessageId)) {
                            _tmpMessage_id = null;
                        } else {
                            _tmpMessage_id = _cursor.getString(_cursorIndexOfMessageId);
                        }
                        final List<String> _tmpUnread_message_ids;
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfUnreadMessageIds)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfUnreadMessageIds);
                        }
                        _tmpUnread_message_ids = __stringListConverter.fromJson(_tmp_1);
                        // The fifth constructor argument is always passed as null; no column is
                        // read for it.
                        _item = new mobi.calrono.app.email.models.MydayEmail(_tmpId,_tmpSubject,_tmpDate,_tmpFrom_mail,null,_tmpSnippet,_tmpProfile_pic_thumbnail,_tmpName,_tmpMessage_id,_tmpLabelIds,_tmpUnread_message_ids);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled statement when this computation object is finalized, since
                // every compute reused it until then.
                _statement.release();
            }
        }.getLiveData();
    }

    @Override
    public DataSource.Factory<Integer, CustomerEmail> getCustomerEmailsFactory(String account_id,
                                                        String report_id) {
        // Rows are grouped by thread, and count(thread_parent_id) is the number of its messages in
        // the join. HAVING tests max(date) as a condition, so a thread whose largest date is NULL
        // or 0 is left out.
        final String _sql = "select _id,Subject,thread_id,account_id,snippet,sender_profile_pic_thumbnail,from_mail,message_id,date,count(thread_parent_id)as count, receiver_open_mail_count, has_attachment, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = ? AND report_id= ? group by thread_parent_id having max(date) order by date desc";
        // Two arguments are bound in placeholder order, account then report, before any page is
        // loaded.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (account_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, account_id);
        }
        _argIndex = 2;
        if (report_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, report_id);
        }
        // Each create call returns a new data source over the same bound statement, so a rebuilt
        // paged list keeps the same filter.
        return new DataSource.Factory<Integer, mobi.calrono.app.email.models.CustomerEmail>() {
            @Override
            public LimitOffsetDataSource<mobi.calrono.app.email.models.CustomerEmail> create() {
                // The data source pages the query with limit and offset and is invalidated when
                // thread_message or mail_inbox changes; false means pages are not loaded inside a
                // transaction.
                return new LimitOffsetDataSource<mobi.calrono.app.email.models.CustomerEmail>(__db, _statement, false, "thread_message", "mail_inbox") {
                    @Override
                    protected List<mobi.calrono.app.email.models.CustomerEmail> convertRows(
                            Cursor cursor) {
                        // convertRows receives one page of rows; column positions are looked up
                        // again for each page.
                        final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
                        final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("Subject");
                        final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
                        final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
                        final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
                        final int _cursorIndexOfProfilePicThumbnail = cursor.getColumnIndexOrThrow("sender_profile_pic_thumbnail");
                        final int _cursorIndexOfFromMail = cursor.getColumnIndexOrThrow("from_mail");
                        final int _cursorIndexOfMessageId = cursor.getColumnIndexOrThrow("message_id");
                        final int _cursorIndexOfDate = cursor.getColumnIndexOrThrow("date");
                        final int _cursorIndexOfCount = cursor.getColumnIndexOrThrow("count");
                        final int _cursorIndexOfReceiverOpenMailCount = cursor.getColumnIndexOrThrow("receiver_open_mail_count");
                        final int _cursorIndexOfHasAttachment = cursor.getColumnIndexOrThrow("has_attachment");
                        final int _cursorIndexOfUnreadMessageIds = cursor.getColumnIndexOrThrow("unread_message_ids");
                        final List<mobi.calrono.app.email.models.CustomerEmail> _result = new ArrayList<mobi.calrono.app.email.models.CustomerEmail>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final mobi.calrono.app.email.models.CustomerEmail _item;
                            final String _tmpId;
                            if (cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = cursor.getString(_cursorIndexOfId);
                            }
                            final String _tmpSubject;
                            if (cursor.isNull(_cursorIndexOfSubject)) {
                                _tmpSubject = null;
                            } else {
                                _tmpSubject = cursor.getString(_cursorIndexOfSubject);
                            }
                            final String _tmpThread_id;
                            if (cursor.isNull(_cursorIndexOfThreadId)) {
                                _tmpThread_id = null;
                            } else {
                                _tmpThread_id = cursor.getString(_cursorIndexOfThreadId);
                            }
                            final String _tmpAccount_id;
                            if (cursor.isNull(_cursorIndexOfAccountId)) {
                                _tmpAccount_id = null;
                            } else {
                                _tmpAccount_id = cursor.getString(_cursorIndexOfAccountId);
                            }
                            final String _tmpSnippet;
                            if (cursor.isNull(_cursorIndexOfSnippet)) {
                                _tmpSnippet = null;
                            } else {
                                _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
                            }
                            final String _tmpProfile_pic_thumbnail;
                            if (cursor.isNull(_cursorIndexOfProfilePicThumbnail)) {
                                _tmpProfile_pic_thumbnail = null;
                            } else {
                                _tmpProfile_pic_thumbnail = cursor.getString(_cursorIndexOfProfilePicThumbnail);
                            }
                            final String _tmpFrom_mail;
                            if (cursor.isNull(_cursorIndexOfFromMail)) {
                                _tmpFrom_mail = null;
                            } else {
                                _tmpFrom_mail = cursor.getString(_cursorIndexOfFromMail);
                            }
                            final String _tmpMessage_id;
                            if (cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpMessage_id = null;
                            } else {
                                _tmpMessage_id = cursor.getString(_cursorIndexOfMessageId);
                            }
                            final Long _tmpDate;
                            if (cursor.isNull(_cursorIndexOfDate)) {
                                _tmpDate = null;
                            } else {
                                _tmpDate = cursor.getLong(_cursorIndexOfDate);
                            }
                            // count and the open count are boxed so a NULL column stays null
                            // instead of becoming 0.
                            final Integer _tmpCount;
                            if (cursor.isNull(_cursorIndexOfCount)) {
                                _tmpCount = null;
                            } else {
                                _tmpCount = cursor.getInt(_cursorIndexOfCount);
                            }
                            final Integer _tmpReceiver_open_mail_count;
                            if (cursor.isNull(_cursorIndexOfReceiverOpenMailCount)) {
                                _tmpReceiver_open_mail_count = null;
                            } else {
                                _tmpReceiver_open_mail_count = cursor.getInt(_cursorIndexOfReceiverOpenMailCount);
                            }
                            final boolean _tmpHas_attachment;
                            final int _tmp;
                            // has_attachment is read with getInt and becomes true for any nonzero
                            // value.
                            _tmp = cursor.getInt(_cursorIndexOfHasAttachment);
                            _tmpHas_attachment = _tmp != 0;
                            final List<String> _tmpUnread_message_ids;
                            final String _tmp_1;
                            if (cursor.isNull(_cursorIndexOfUnreadMessageIds)) {
                                _tmp_1 = null;
                            } else {
                                _tmp_1 = cursor.getString(_cursorIndexOfUnreadMessageIds);
                            }
                            _tmpUnread_message_ids = __stringListConverter.fromJson(_tmp_1);
                            // The seventh and twelfth constructor arguments are always null; no
                            // column is read for them.
                            _item = new mobi.calrono.app.email.models.CustomerEmail(_tmpId,_tmpSubject,_tmpThread_id,_tmpSnippet,_tmpDate,_tmpProfile_pic_thumbnail,null,_tmpFrom_mail,_tmpMessage_id,_tmpCount,_tmpAccount_id,null,_tmpReceiver_open_mail_count,_tmpHas_attachment,_tmpUnread_message_ids);
                            _result.add(_item);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public DataSource.Factory<Integer, CustomerEmail> getCustomerEmailsByIds(String account_id,
                                                                    List<String> app_ids) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("select _id,Subject,thread_id,account_id,snippet,sender_profile_pic_thumbnail,from_mail,message_id,date,count(thread_parent_id)as count, receiver_open_mail_count, has_attachment, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND app_id IN(");
        // A null list throws before any SQL is built. An empty list yields IN() with no
        // placeholders, which SQLite accepts and which matches no row.
        final int _inputSize = app_ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") group by thread_parent_id having max(date) order by date desc");
        final String _sql = _stringBuilder.toString();
        // One argument for the account plus one per app id; with three ids that makes four,
        // account at 1 and ids at 2 to 4.
        final int _argCount = 1 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        if (account_id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, account_id);
        }
        _argIndex = 2;
        // App ids are bound from position 2 in list order; a null element binds NULL, which no row
        // can equal.
        for (String _item : app_ids) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        return new DataSource.Factory<Integer, mobi.calrono.app.email.models.CustomerEmail>() {
            @Override
            public LimitOffsetDataSource<mobi.calrono.app.email.models.CustomerEmail> create() {
                // Like the report query, every data source made here shares one bound statement
                // and is invalidated by writes to either table.
                return new LimitOffsetDataSource<mobi.calrono.app.email.models.CustomerEmail>(__db, _statement, false, "thread_message", "mail_inbox") {
                    @Override
                    protected List<mobi.calrono.app.email.models.CustomerEmail> convertRows(
                            Cursor cursor) {
                        final int _cursorIndexOfId = cursor.getColumnIndexOrThrow("_id");
                        final int _cursorIndexOfSubject = cursor.getColumnIndexOrThrow("Subject");
                        final int _cursorIndexOfThreadId = cursor.getColumnIndexOrThrow("thread_id");
                        final int _cursorIndexOfAccountId = cursor.getColumnIndexOrThrow("account_id");
                        final int _cursorIndexOfSnippet = cursor.getColumnIndexOrThrow("snippet");
                        final int _cursorIndexOfProfilePicThumbnail = cursor.getColumnIndexOrThrow("sender_profile_pic_thumbnail");
                        final int _cursorIndexOfFromMail = cursor.getColumnIndexOrThrow("from_mail");
                        final int _cursorIndexOfMessageId = cursor.getColumnIndexOrThrow("message_id");
                        final int _cursorIndexOfDate = cursor.getColumnIndexOrThrow("date");
                        final int _cursorIndexOfCount = cursor.getColumnIndexOrThrow("count");
                        final int _cursorIndexOfReceiverOpenMailCount = cursor.getColumnIndexOrThrow("receiver_open_mail_count");
                        final int _cursorIndexOfHasAttachment = cursor.getColumnIndexOrThrow("has_attachment");
                        final int _cursorIndexOfUnreadMessageIds = cursor.getColumnIndexOrThrow("unread_message_ids");
                        final List<mobi.calrono.app.email.models.CustomerEmail> _result = new ArrayList<>(cursor.getCount());
                        while(cursor.moveToNext()) {
                            final mobi.calrono.app.email.models.CustomerEmail _item_1;
                            final String _tmpId;
                            if (cursor.isNull(_cursorIndexOfId)) {
                                _tmpId = null;
                            } else {
                                _tmpId = cursor.getString(_cursorIndexOfId);
                            }
                            final String _tmpSubject;
                            if (cursor.isNull(_cursorIndexOfSubject)) {
                                _tmpSubject = null;
                            } else {
                                _tmpSubject = cursor.getString(_cursorIndexOfSubject);
                            }
                            final String _tmpThread_id;
                            if (cursor.isNull(_cursorIndexOfThreadId)) {
                                _tmpThread_id = null;
                            } else {
                                _tmpThread_id = cursor.getString(_cursorIndexOfThreadId);
                            }
                            final String _tmpAccount_id;
                            if (cursor.isNull(_cursorIndexOfAccountId)) {
                                _tmpAccount_id = null;
                            } else {
                                _tmpAccount_id = cursor.getString(_cursorIndexOfAccountId);
                            }
                            final String _tmpSnippet;
                            if (cursor.isNull(_cursorIndexOfSnippet)) {
                                _tmpSnippet = null;
                            } else {
                                _tmpSnippet = cursor.getString(_cursorIndexOfSnippet);
                            }
                            final String _tmpProfile_pic_thumbnail;
                            if (cursor.isNull(_cursorIndexOfProfilePicThumbnail)) {
                                _tmpProfile_pic_thumbnail = null;
                            } else {
                                _tmpProfile_pic_thumbnail = cursor.getString(_cursorIndexOfProfilePicThumbnail);
                            }
                            final String _tmpFrom_mail;
                            if (cursor.isNull(_cursorIndexOfFromMail)) {
                                _tmpFrom_mail = null;
                            } else {
                                _tmpFrom_mail = cursor.getString(_cursorIndexOfFromMail);
                            }
                            final String _tmpMessage_id;
                            if (cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpMessage_id = null;
                            } else {
                                _tmpMessage_id = cursor.getString(_cursorIndexOfMessageId);
                            }
                            final Long _tmpDate;
                            if (cursor.isNull(_cursorIndexOfDate)) {
                                _tmpDate = null;
                            } else {
                                _tmpDate = cursor.getLong(_cursorIndexOfDate);
                            }
                            final Integer _tmpCount;
                            if (cursor.isNull(_cursorIndexOfCount)) {
                                _tmpCount = null;
                            } else {
                                _tmpCount = cursor.getInt(_cursorIndexOfCount);
                            }
                            final Integer _tmpReceiver_open_mail_count;
                            if (cursor.isNull(_cursorIndexOfReceiverOpenMailCount)) {
                                _tmpReceiver_open_mail_count = null;
                            } else {
                                _tmpReceiver_open_mail_count = cursor.getInt(_cursorIndexOfReceiverOpenMailCount);
                            }
                            final boolean _tmpHas_attachment;
                            final int _tmp;
                            _tmp = cursor.getInt(_cursorIndexOfHasAttachment);
                            _tmpHas_attachment = _tmp != 0;
                            final List<String> _tmpUnread_message_ids;
                            final String _tmp_1;
                            if (cursor.isNull(_cursorIndexOfUnreadMessageIds)) {
                                _tmp_1 = null;
                            } else {
                                _tmp_1 = cursor.getString(_cursorIndexOfUnreadMessageIds);
                            }
                            _tmpUnread_message_ids = __stringListConverter.fromJson(_tmp_1);
                            // The seventh and twelfth arguments are passed as null here too,
                            // matching the report path.
                            _item_1 = new mobi.calrono.app.email.models.CustomerEmail(_tmpId,_tmpSubject,_tmpThread_id,_tmpSnippet,_tmpDate,_tmpProfile_pic_thumbnail,null,_tmpFrom_mail,_tmpMessage_id,_tmpCount,_tmpAccount_id,null,_tmpReceiver_open_mail_count,_tmpHas_attachment,_tmpUnread_message_ids);
                            _result.add(_item_1);
                        }
                        return _result;
                    }
                };
            }
        };
    }

    @Override
    public DataSource.Factory<Integer, CustomerEmail> getEmailsForApps(String accountId, List<String> appIds) {
        // Forwards to getCustomerEmailsByIds, so app filtering, grouping and paging are the same.
        return getCustomerEmailsByIds(accountId, appIds);
    }

    @Override
    public DataSource.Factory<Integer, CustomerEmail> getEmailsForReport(String accountId, String reportId) {
        // Forwards to getCustomerEmailsFactory with the same argument order, account then report.
        return getCustomerEmailsFactory(accountId, reportId);
    }

    @Override
    public LiveData<List<MydayEmail>> getEmailsByAccount(String accountId) {
        // Forwards to getMydayEmails, so the result holds only unread messages of that account.
        return getMydayEmails(accountId);
    }

    @Override
    public void markAsRead(String messageId) {
        // Forwards to update, which clears the unread flag on rows whose message_id equals the
        // argument.
        update(messageId);
    }

    @Override
    public void deleteAllCached() {
        // Forwards to deleteAllThreads, which clears mail_inbox only; rows in thread_message stay
        // until deleteAll runs.
        deleteAllThreads();
    }
}
