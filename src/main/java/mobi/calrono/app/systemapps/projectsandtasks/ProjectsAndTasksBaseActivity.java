/*
 * Shared base for project and task screens: it reads the edit flags from the intent, styles the
 * toolbar, and writes to Firestore under the account's path. Changes go through writeProjectData
 * or setDocumentValue, whose completion listener saves the accompanying activity entry through
 * saveActivity only when the write succeeded.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.AttachmentUploader;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Project;
import mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.LightTheme;

public class ProjectsAndTasksBaseActivity extends BaseActivity {

    /**
     * Static, so one map is shared by every instance in the process and outlives each activity.
     */
    public static HashMap<String, AttachmentUploader> attachmentCache = new HashMap<>();

    protected Toolbar toolbar;
    protected MenuItem primaryMenuItem, secondaryMenuItem;
    public FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    public LightTheme appearance;

    /**
     * Both start false and are overwritten from the intent in onCreate, so subclasses must read
     * them after super.onCreate.
     */
    public boolean isEditable, isReadOnly = false;

    private void onNavigateBack(View view) {
        this.onBackPressed();
    }

    /**
     * A failed write is only logged, and its activity entry is then never saved; a null activity
     * skips the entry.
     */
    private void onUpdateResult(Map<String, Object> activity, com.google.android.gms.tasks.Task task) {
        if (task.isSuccessful()) {
            if (activity != null) {
                this.saveActivity(activity);
            }
        } else {
            Log.d("ProjectsTasks", "Activity updation failed - " + task.getException());
        }
    }

    /**
     * Adds the entry as a new document with a generated id in the account's activities collection;
     * the outcome is only logged.
     */
    public void saveActivity(Map<String, Object> activity) {
        Log.i("CHECK100", activity == null ? "null" : activity.toString());
        firestore.collection(TaskDisplayUtils.buildActivityPath(getAccountId()) + "activities/")
                .add(activity).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<DocumentReference> task) {
                if (task.isSuccessful()) {
                    Log.d("ProjectsTasks", "Activity updation Success - " + task.getException() + " " + task.getResult().getId());
                }

                if (!task.isSuccessful()) {
                    Log.d("ProjectsTasks", "Activity updation failed - " + task.getException());
                }
            }
        });
    }

    public void setDocumentValue(Map<String, Object> activity, String collectionPath, Object value) {
        CollectionReference collectionReference = firestore.collection(TaskDisplayUtils.buildActivityPath(getAccountId()) + collectionPath);
        collectionReference.add(value)
                .addOnCompleteListener(this.completionListener(activity));
    }

    /**
     * Needs toolbar assigned by the subclass first. The navigation icon calls onBackPressed, so
     * subclass overrides such as closing suggestions apply to it as well.
     */
    public void setUpToolbar() {
        appearance = new LightTheme(this);
        contentHelper = new ToolbarStyler(toolbar, appearance);
        contentHelper.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24px));
        contentHelper.setNavigationClickListener(view -> {
            onNavigateBack(view);
        });

        applyStatusBarStyle(appearance.backgroundColor);
    }

    public OnCompleteListener completionListener(Map<String, Object> activity) {
        return task -> {
            onUpdateResult(activity, task);
        };
    }

    public Map<String, Object> buildActivityMap(String action, String verb, Object data, String object, Project project, mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel.Task task) {
        return TaskDisplayUtils.buildActivityPayload(getApplicationContext(), action, verb, data, object, project, task, getUserId());
    }

    /**
     * data holds alternating keys and values: ("status", "done", "priority", 2) gives
     * {status=done, priority=2}. Keys must be Strings, and an odd count throws when the last key's
     * value is read past the array end. Firestore's update fails when the document does not exist,
     * and then no activity entry is saved.
     */
    public void writeProjectData(Map<String, Object> activity, String collection, String itemId, Object... data) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < data.length; i++) map.put((String) data[i++], data[i]);
        // lastUpdated is filled in by the server; the "projects/" and "tasks/" collections get
        // version 3.0, any other collection 2.0.
        map.put("lastUpdated", FieldValue.serverTimestamp());
        if (collection.equals("projects/") || collection.equals("tasks/")) { // version 3.0
            map.put("version", "3.0");
        } else {
            map.put("version", "2.0");
        }
        firestore.document(TaskDisplayUtils.buildActivityPath(getAccountId()) + collection + itemId).update(map).addOnCompleteListener(this.completionListener(activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras default to false.
        isEditable = getIntent().getBooleanExtra("isEditable", false);
        isReadOnly = getIntent().getBooleanExtra("isReadOnly", false);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String getScreenName() {
        return "projects";
    }

}
