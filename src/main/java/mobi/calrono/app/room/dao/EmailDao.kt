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

/**
 * Room generates the implementation; the default methods below run exactly as written.
 */
@Dao
interface EmailDao {
    /**
     * REPLACE deletes any row with the same primary key and inserts the new one, so re-syncing the
     * same mail overwrites it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEmails(mail: List<EmailModel>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertThreadMessages(threads: List<ThreadMessage>)

    @Query("SELECT * FROM customerEmails WHERE accountId = :accountId AND reportId = :reportId ORDER BY timeStamp DESC")
    fun getCustomerEmailsFactory(accountId: String, reportId: String): DataSource.Factory<Int, CustomerEmail>

    @Query("SELECT * FROM customerEmails WHERE accountId = :accountId ORDER BY timeStamp DESC")
    fun getMydayEmails(accountId: String): LiveData<List<MydayEmail>>

    /**
     * Room expands the IN list to one placeholder per id; an empty list matches no rows.
     */
    @Query("SELECT * FROM customerEmails WHERE accountId = :accountId AND threadId IN (:ids) ORDER BY timeStamp DESC")
    fun getCustomerEmailsByIds(accountId: String?, ids: List<String?>?): DataSource.Factory<Int, CustomerEmail>?

    @Query("DELETE FROM customerEmails WHERE accountId = :accountId")
    fun deleteByAccount(accountId: String)

    @Query("SELECT * FROM threadMessages WHERE threadId = :threadId")
    fun getThread(threadId: String): EmailThread?

    @Query("DELETE FROM customerEmails")
    fun deleteAll()

    @Query("DELETE FROM threadMessages")
    fun deleteAllThreads()

    @Query("DELETE FROM customerEmails WHERE accountId = :accountId AND reportId = :reportId")
    fun deleteReport(accountId: String, reportId: String)

    /**
     * Both inserts share one transaction, so a failure in either rolls back both and observers
     * never see mails without their thread messages.
     */
    @Transaction
    fun insertEmailsAndThreads(mail: List<EmailModel>, threads: List<ThreadMessage>) {
        insertEmails(mail)
        insertThreadMessages(threads)
    }

    @Transaction
    fun replaceReportEmails(accountId: String, reportId: String, mail: List<EmailModel>, threads: List<ThreadMessage>) {
        // Clearing the report first drops mails no longer in the new list; delete and inserts
        // commit together, so observers are notified once, after all three steps.
        deleteReport(accountId, reportId)
        insertEmails(mail)
        insertThreadMessages(threads)
    }
}
