/*
 * WorkManager job that uploads one local image file to Firebase Storage and, once a download URL
 * is known, records it as a task attachment activity. doWork reads the input, fills the shared
 * attachments object, starts the upload with a progress notification and then blocks on a latch
 * with a count of one. The upload, progress and download-URL listeners run later; they set the
 * success and failure flags and release the latch. The two flags then choose the result: failure,
 * retry or success. The listeners call addAttachmentActivity, which relies on doWork having set
 * taskId, taskName, userId and accountId first.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.UploadTask
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import mobi.calrono.app.R
import mobi.calrono.app.feeds.DocumentHelper
import mobi.calrono.app.helpers.CacheStore
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils.buildActivityPayload
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils.saveActivity
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments
import mobi.calrono.app.systemapps.projectsandtasks.models.Creator
import mobi.calrono.app.systemapps.projectsandtasks.models.LastUpdatedBy
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.AttachmentsData
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task

class TaskUploadWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(
        appContext,
        workerParams
    ) {
    /**
     * The id is random for each worker instance, so concurrent uploads get separate notifications;
     * onStopped and the listeners cancel the notification by this id.
     */
    private val notificationId: Int = (Math.random() * Int.MAX_VALUE).toInt()

    lateinit var accountId: String
    lateinit var userId: String

    private val attachments = Attachments()
    lateinit var taskId: String
    lateinit var taskName: String

    /**
     * Runs when WorkManager stops the work, so the ongoing progress notification is removed.
     */
    override fun onStopped() {
        super.onStopped()
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        notificationManager.cancel(notificationId)
    }

    override fun doWork(): Result {
        // The Ref holders let the listener objects write results that doWork reads after the
        // latch. Both start false, which leads to a retry if nothing sets them.
        val success = Ref.BooleanRef()
        success.element = false
        val failure = Ref.BooleanRef()
        failure.element = false

        val firestoreDatabase = FirebaseFirestore.getInstance()

        val imageUri = inputData.getString("image_uri")
        // These four keys must be present in the input data, or the !! throws before any upload
        // starts.
        taskId = inputData.getString("taskId")!!
        userId = inputData.getString("userIdWorker")!!
        taskName = inputData.getString("taskName")!!
        accountId = inputData.getString("accountId")!!
        val keyStoragePath = inputData.getString("keyStoragePath")

        val storage = FirebaseStorage.getInstance()
        val countDownLatch = CountDownLatch(1)

        val uri = Uri.fromFile(File(imageUri!!))
        val fileExtension = DocumentHelper.getFileExtension(applicationContext, uri)
        return if (uri != null) {
            val name = uri.lastPathSegment

            attachments.name = name
            attachments.contentType = "image"
            attachments.fileExtension = fileExtension
            attachments.fileId = UUID.randomUUID().toString()
            attachments.module = "task"
            // This accountId shadows the property. The cached current account picks the user
            // details here, while the property taken from the input is used later when saving the
            // activity.
            val accountId = CacheStore.getString(applicationContext, "currentAccountId")
            val ownerDetails = CacheStore.getJsonObject(
                applicationContext,
                "userDetails_$accountId"
            )

            val firstName = ownerDetails.optString("firstname")
            val lastName = ownerDetails.optString("lastName")
            // Adds a space and lastName only when lastName is not empty: firstname "x" with
            // lastName "y" gives "x y", and with an empty lastName gives "x".
            val lastUpdatedByName = "$firstName${if (lastName != "") " $lastName" else ""}"
            val lastUpdatedByPhotoUrl = ownerDetails.optString("profilePicThumbnailUrl")

            attachments.lastUpdatedBy = LastUpdatedBy(
                id = userId,
                name = lastUpdatedByName,
                photoUrl = lastUpdatedByPhotoUrl
            )

            val creatorPhotoUrl = ownerDetails.optString("profilePicThumbnailUrl")

            attachments.creator =
                Creator(id = userId, name = lastUpdatedByName, photoUrl = creatorPhotoUrl)

            attachments.task = Attachments.Task(
                id = taskId,
                name = taskName
            )
            attachments.deleted = false

            val deviceInfo = Attachments.DeviceInfo()
            deviceInfo.type = "android"
            deviceInfo.version = CalronoHelper.getAppVersionCode(applicationContext).toString()

            attachments.deviceInfo = deviceInfo

            val storageRef =
                storage.getReference("files/$keyStoragePath")
            // The file is stored under files/<keyStoragePath>/<fileId>, so every upload gets a
            // fresh random name.
            val attachmentRef = storageRef.child(attachments.fileId!!)
            val storageUploadTask = attachmentRef.putFile(uri!!)
            val taskProgressInInt = Ref.DoubleRef()
            val notificationManager = NotificationManagerCompat.from(applicationContext)
            val builder = NotificationCompat.Builder(applicationContext, "calrono_notification_channel_id")
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle("Huddles Upload")
                .setContentText("Uploading...")
                .setOngoing(true)
                .setPriority(0)
                .setProgress(100, taskProgressInInt.element.toInt(), false)
                .setGroup("com.android.calrono.huddlesUpload")

            notificationManager.notify(notificationId, builder.build())

            storageUploadTask.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    // runAttemptCount is 0 on the first run, so attempts 0 to 4 end in a retry and
                    // the sixth attempt onward ends in failure. The Toast can be shown here
                    // because listeners registered without an executor run on the main thread.
                    if (runAttemptCount > 4) {
                        failure.element = true
                        success.element = false

                        Toast.makeText(
                            applicationContext,
                            "Image upload failed ${exception.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        success.element = false
                        failure.element = false

                    }
                    val notificationManager =
                        NotificationManagerCompat.from(applicationContext)
                    notificationManager.cancel(notificationId)
                    // This failure listener releases the latch for a failed upload; the complete
                    // listener only sets the flags in that case.
                    countDownLatch.countDown()
                }
            })

            storageUploadTask.addOnProgressListener(object : OnProgressListener<UploadTask.TaskSnapshot> {
                override fun onProgress(taskSnapshot: UploadTask.TaskSnapshot) {
                    val notificationManager =
                        NotificationManagerCompat.from(applicationContext)


                    // Percentage of bytes sent: 512 of 2048 bytes gives 25.0, which is shown as
                    // 25.
                    taskProgressInInt.element =
                        (100.0 * taskSnapshot.bytesTransferred / taskSnapshot.totalByteCount)
                    builder.setProgress(
                        100,
                        taskProgressInInt.element.toInt(),
                        false
                    )
                    notificationManager.notify(notificationId, builder.build())
                }
            })
            storageUploadTask.addOnCompleteListener(
                UploadCompleteListener(
                    attachmentRef,
                    success,
                    failure,
                    countDownLatch
                )
            )

            try {
                // Blocks the worker thread until a listener counts down. The listeners run on the
                // main thread, so this wait does not hold them up.
                countDownLatch.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            when {
                failure.element -> Result.failure()
                !success.element -> Result.retry()
                else -> Result.success()
            }

        } else {
            Result.success()
        }

    }

    /**
     * Copies the file's type, URL, id and name into the activity data and builds an "attachment
     * added" payload for the task. It then saves the payload with the attachment under the
     * accountId taken from the input.
     */
    fun addAttachmentActivity(attachmentModel: Attachments) {
        val attachmentsData = AttachmentsData()

        attachmentsData.contentType = attachmentModel.contentType
        attachmentsData.fileUrl = attachmentModel.fileUrl
        attachmentsData.id = attachmentModel.fileId
        attachmentsData.name = attachmentModel.name

        val payload = buildActivityPayload(
                applicationContext,
                "attachment",
                "added",
                null,
                "task",
                null,
                Task(
                        id = taskId,
                        name = taskName
                ),
                userId
        )

        payload["data"] = attachmentsData

        saveActivity(payload, "attachments/", attachmentModel, accountId)
    }

    inner class UploadCompleteListener(
        private val fileRef: StorageReference,
        private val success: Ref.BooleanRef,
        private val failure: Ref.BooleanRef,
        private val countDownLatch: CountDownLatch
    ) : OnCompleteListener<UploadTask.TaskSnapshot> {


        /**
         * On success this only requests the download URL; one of the URL listeners releases the
         * latch later. The notification is cancelled here in either case, before the URL arrives.
         */
        override fun onComplete(task: com.google.android.gms.tasks.Task<UploadTask.TaskSnapshot>) {
            if (task.isSuccessful) {
                fileRef.downloadUrl
                    .addOnCompleteListener(DownloadUrlListener()).addOnFailureListener(DownloadUrlFailureListener())
            } else {
                if (runAttemptCount > 4) {
                    failure.element = true
                    success.element = false
                } else {
                    success.element = false
                    failure.element = false
                }

            }
            val notificationManager = NotificationManagerCompat.from(applicationContext)
            notificationManager.cancel(notificationId)
        }

        inner class DownloadUrlListener : OnCompleteListener<Uri> {
            override fun onComplete(task1: com.google.android.gms.tasks.Task<Uri>) {
                // A failed URL task returns without counting down. DownloadUrlFailureListener
                // releases the latch in that case and leaves both flags false, so the work is
                // retried.
                if (!task1.isSuccessful) return
                val downloadUrl = task1.result
                val downloadUrlString = downloadUrl.toString()
                // The URL is stored on the shared attachments object before the activity is saved.
                // Only after that are the flags set and the latch released.
                attachments.fileUrl = downloadUrlString
                addAttachmentActivity(attachments)
                success.element = true
                failure.element = false
                countDownLatch.countDown()
            }
        }

        inner class DownloadUrlFailureListener : OnFailureListener {
            override fun onFailure(exception1: Exception) {
                countDownLatch.countDown()
            }
        }

    }
}
