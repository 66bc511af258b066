/*
 * Caches email threads in two Room tables: mail_inbox holds one row per thread under _id, and
 * thread_message holds the thread's messages, linked back by thread_parent_id. Writes are REPLACE
 * inserts, and the two @Transaction helpers write both lists together. Reads join the tables, so a
 * thread is listed only while at least one of its messages is stored. The unannotated methods near
 * the end pass straight through to the query methods under other names.
 */
package mobi.calrono.app.room.dao

import androidx.lifecycle.LiveData
import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import mobi.calrono.app.email.models.CustomerEmail
import mobi.calrono.app.email.models.EmailModel
import mobi.calrono.app.email.models.EmailThread
import mobi.calrono.app.email.models.MydayEmail
import mobi.calrono.app.email.models.ThreadMessage

@Dao
interface EmailDao {
    /**
     * REPLACE removes a stored row with the same primary key before inserting, so a re-synced
     * thread overwrites its cached copy instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEmails(mail: List<EmailModel>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertThreadMessages(threads: List<ThreadMessage>)

    /**
     * Grouping by thread_parent_id gives one row per thread of the account and report, with count
     * as the number of its stored messages; threads come newest date first.
     */
    @Query("select _id,Subject,thread_id,account_id,snippet,sender_profile_pic_thumbnail,from_mail,message_id,date,count(thread_parent_id)as count, receiver_open_mail_count, has_attachment, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = :accountId AND report_id= :reportId group by thread_parent_id having max(date) order by date desc")
    fun getCustomerEmailsFactory(accountId: String, reportId: String): DataSource.Factory<Int, CustomerEmail>

    /**
     * This query is not grouped, so each unread message (unread_message = 1) of the account is its
     * own row.
     */
    @Query("select  date,labelIds,_id,Subject,snippet,sender_profile_pic_thumbnail,sender_name,from_mail,message_id, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = :accountId where unread_message = 1 order by date desc")
    fun getMydayEmails(accountId: String): LiveData<List<MydayEmail>>

    /**
     * Same shape as getCustomerEmailsFactory, but filtered by app_id in ids instead of by
     * report_id; an empty ids list matches no row.
     */
    @Query("select _id,Subject,thread_id,account_id,snippet,sender_profile_pic_thumbnail,from_mail,message_id,date,count(thread_parent_id)as count, receiver_open_mail_count, has_attachment, unread_message_ids from thread_message INNER JOIN mail_inbox ON thread_parent_id=_id AND account_id = :accountId AND app_id IN(:ids) group by thread_parent_id having max(date) order by date desc")
    fun getCustomerEmailsByIds(accountId: String?, ids: List<String?>?): DataSource.Factory<Int, CustomerEmail>?

    @Query("DELETE FROM mail_inbox WHERE account_id = :accountId")
    fun deleteByAccount(accountId: String)

    @Query("SELECT * FROM mail_inbox WHERE _id = :threadId")
    fun getThread(threadId: String): EmailThread?

    @Query("DELETE FROM mail_inbox")
    fun deleteAll()

    /**
     * Empties thread_message only; the threads stay in mail_inbox but drop out of the joined
     * lists.
     */
    @Query("DELETE FROM thread_message")
    fun deleteAllThreads()

    @Query("DELETE FROM mail_inbox where account_id = :accountId AND report_id = :reportId")
    fun deleteReport(accountId: String, reportId: String)

    /**
     * Clears the flag on the message whose message_id equals the argument; a null argument
     * compares as NULL in SQL and updates nothing.
     */
    @Query("update thread_message set unread_message = 0 where message_id = :threadId")
    fun update(threadId: String?)

    /* The names the report feed and My Day use for the queries above. */

    fun getEmailsForApps(accountId: String?, appIds: List<String?>?): DataSource.Factory<Int, CustomerEmail>? = getCustomerEmailsByIds(accountId, appIds)

    fun getEmailsForReport(accountId: String, reportId: String): DataSource.Factory<Int, CustomerEmail> = getCustomerEmailsFactory(accountId, reportId)

    fun getEmailsByAccount(accountId: String): LiveData<List<MydayEmail>> = getMydayEmails(accountId)

    /**
     * The id is matched against message_id, as in update.
     */
    fun markAsRead(messageId: String?) = update(messageId)

    /**
     * Only thread_message is emptied; deleteAll is what clears mail_inbox.
     */
    fun deleteAllCached() = deleteAllThreads()

    @Transaction
    fun insertEmailsAndThreads(mail: List<EmailModel>, threads: List<ThreadMessage>) {
        insertEmails(mail)
        insertThreadMessages(threads)
    }

    @Transaction
    fun replaceReportEmails(accountId: String, reportId: String, mail: List<EmailModel>, threads: List<ThreadMessage>) {
        // Deleting first drops the report's threads that the new list no longer contains; because
        // this runs in the transaction, observers never see the report empty in between.
        deleteReport(accountId, reportId)
        insertEmails(mail)
        insertThreadMessages(threads)
    }
}
