/*
 * Uploads attachments one at a time as a foreground service, with a progress notification that
 * opens the related task or project screen. Each start call's attachments join pendingQueue and
 * the static uploadsByKey map under the task id or project id, and the start intent is remembered
 * per attachment so uploadAttachment reloads the account, project and task it belongs to. One
 * AttachmentUploader is reused; its onProgress and onUploadComplete callbacks update the
 * notification and pull the next queued item, and once the queue is empty the map is cleared and
 * the service stops.
 */
package mobi.calrono.app.systemapps.projectsandtasks.attachments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.projectsandtasks.UploadListener;
import mobi.calrono.app.systemapps.projectsandtasks.TaskDisplayUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

public class PNTFileUploadService extends Service implements UploadListener {

    /**
     * Keyed by task id for task uploads, otherwise by project id; items are added on each start
     * call and removed as they complete, and the whole map is cleared when the queue runs out.
     */
    public static HashMap<String, ArrayList<Attachments>> uploadsByKey = new HashMap<>();
    public static HashMap<String, AttachmentUploader> uploadersByKey = new HashMap<>();
    private NotificationCompat.Builder notificationBuilder;
    private Context context;
    private boolean isTask = false;
    private String accountId, userId, taskId, projectId;
    private AttachmentUploader uploader;
    /**
     * 1-based position of the current file, shown as "current/total"; totalCount adds up across
     * all start calls.
     */
    private int currentIndex = 1;
    private int totalCount = 0;
    /**
     * Set when the first upload starts so later start calls only enqueue.
     */
    private boolean uploading = false;
    private LinkedList<Attachments> pendingQueue;
    /**
     * The start call each queued attachment came with, so it uploads under that call's account,
     * project and task even when a later call has replaced the fields above.
     */
    private final IdentityHashMap<Attachments, Intent> startIntents = new IdentityHashMap<>();

    public PNTFileUploadService() {
        pendingQueue = new LinkedList<>();
        notificationBuilder = new NotificationCompat.Builder(this, "calrono_tracking_sticky_id");
    }


    /**
     * The content intent opens the task or project detail screen with its id and account JSON.
     * Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent whose extras are replaced
     * on each build.
     */
    private Notification buildNotification() {
        Intent notificationIntent;

        if (isTask) {
            notificationIntent = new Intent(this, TaskDetailActivity.class);
            notificationIntent.putExtra("tid", taskId);
        } else {
            notificationIntent = new Intent(this, ProjectsDetailActivity.class);
            notificationIntent.putExtra("pid", projectId);
        }

        notificationIntent.putExtra("fromNotification", true);

        notificationIntent.putExtra("accountDetailsDto", CalronoHelper.buildAccountJson(context, accountId).toString());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Bitmap tracking_icon_large = BitmapFactory.decodeResource(getResources(), R.drawable.up_arrow);
        String msg = getString(R.string.attachments_uploading);

        notificationBuilder.setSmallIcon(R.drawable.logo_small);
        notificationBuilder.setLargeIcon(tracking_icon_large);
        notificationBuilder.setContentTitle(msg);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setProgress(100, 0, false);

        notificationBuilder.build();
        return notificationBuilder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        context = this;
        isTask = intent.getBooleanExtra("isTask", false);
        accountId = intent.getStringExtra("accountId");
        userId = intent.getStringExtra("userId");

        if (intent.hasExtra("tid"))
            taskId = intent.getStringExtra("tid");

        String taskName = intent.getStringExtra("taskName");

        projectId = intent.getStringExtra("pid");

        startForeground(1013, buildNotification());


        ArrayList<Attachments> attachments = intent.getParcelableArrayListExtra("attachments");


        if (attachments != null) {
            totalCount += attachments.size();
            ArrayList<Attachments> files;
            String key;
            if (isTask)
                key = taskId;
            else
                key = projectId;
            files = uploadsByKey.get(key);
            if (files == null)
                files = new ArrayList<>();

            for (Attachments attachment : attachments) {
                pendingQueue.add(attachment);
                startIntents.put(attachment, intent);
                files.add(attachment);
            }
            uploadsByKey.put(key, files);
        }

        // Only the first call starts the chain. A second call with 3 items while 2 are in progress
        // raises totalCount from 2 to 5, so titles read "1/5" onward.
        if (!uploading && pendingQueue.size() > 0) {
            uploading = true;
            Attachments a = pendingQueue.remove();
            uploadAttachment(a);
        } else if (pendingQueue.size() == 0)
            stopSelf();

        // START_REDELIVER_INTENT has the system pass the last start intent again if the process is
        // killed before finishing.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Uses the fields set by uploadAttachment; e.g. a task gives "acc/p1/t1/", a task without
     * project "acc/t1/", a project "acc/p1/".
     */
    private String buildUploadPath() {
        if (isTask)
            return accountId + "/" + (projectId != null ? (projectId + "/") : "") + taskId + "/";
        else
            return accountId + "/" + projectId + "/";
    }

    /**
     * The key comes from the current fields, so this must run before they are reloaded for the
     * next item.
     */
    private void removeFromUploads(Attachments attachment) {
        String key;
        if (isTask)
            key = taskId;
        else
            key = projectId;

        ArrayList<Attachments> itemsList = uploadsByKey.get(key);
        if (itemsList != null && itemsList.contains(attachment))
            itemsList.remove(attachment);
    }

    /**
     * With more than one file the title reads e.g. "2/5 ...". The bar value is the same progress
     * shown in the text.
     */
    private void updateProgressNotification(int progress) {
        String title;
        if (totalCount > 1)
            title = String.valueOf(currentIndex) + "/" + String.valueOf(totalCount) + " " + getString(R.string.file_uploading);
        else
            title =
                    getString(R.string.attachments_uploading);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(progress + "%");
        notificationBuilder.setProgress(100, progress, false);

        notificationManager.notify(1013, notificationBuilder.build());


    }

    @Override
    public void onProgress(int progress) {
        updateProgressNotification(progress);
    }

    /**
     * Restores the fields from this attachment's own start intent before the path and payload are
     * built from them. An empty fileId gets a fresh UUID; project and task objects come from the
     * attachment's own data.
     */
    protected void uploadAttachment(Attachments attachment) {
        Intent start = startIntents.remove(attachment);
        isTask = start.getBooleanExtra("isTask", false);
        accountId = start.getStringExtra("accountId");
        userId = start.getStringExtra("userId");
        if (start.hasExtra("tid"))
            taskId = start.getStringExtra("tid");
        projectId = start.getStringExtra("pid");

        if (attachment.getFileId().equals("")) {
            String uuId = UUID.randomUUID().toString();
            attachment.setFileId(uuId);
        }

        Project project = null;

        if (projectId != null)
            project = new Project(attachment.getProject().getId(), attachment.getProject().getName());


        Task task = null;
        if (isTask)
            task = new Task(attachment.getTask().getId(), attachment.getTask().getName());

        Map<String, Object> attachmentActivityData = TaskDisplayUtils.buildActivityPayload(context, "attachment",
                "added", null, isTask ? "task" : "project", project, task, userId);

        if (uploader == null)
            uploader = new AttachmentUploader();

        uploader.configure(getApplicationContext(), this, attachment, buildUploadPath(), Uri.parse(attachment.getTempUri()), attachmentActivityData, accountId);
    }

    @Override
    public void onUploadComplete(boolean failed, Attachments attachment) {
        updateProgressNotification(100);
        if (pendingQueue.size() == 0) {
            uploadsByKey.clear();
            stopSelf();
        } else {
            currentIndex++;
            Attachments attachmentItem = pendingQueue.remove();
            // Runs before uploadAttachment, which overwrites the fields that removeFromUploads
            // uses to find the finished item's key.
            removeFromUploads(attachment);
            uploadAttachment(attachmentItem);
        }
    }


}
