package mobi.calrono.app.systemapps.projectsandtasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import backend.Store;
import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsListFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CreateTaskFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskListFragment;
import mobi.calrono.app.util.FirebaseTokenSignIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in member opens Projects as the app grid does, creates a project, adds a task to it
 * from the project's task list and moves the task to "opened"; the stand-in server's counters
 * follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(30);
        }
        throw new AssertionError("timed out");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        }
        return null;
    }

    private DocumentSnapshot task(String root, String projectId) {
        List<DocumentSnapshot> tasks = FirebaseFirestore.getInstance().collection(root + "tasks/")
                .whereEqualTo("project.id", projectId).get().getResult().getDocuments();
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    @Test
    public void createProjectAddTaskAndOpenIt() throws Exception {
        Store store = StubServer.store();
        String account = store.insert("accounts", StubServer.json("org_name", "Acme")).getString("_id");
        JSONObject member = store.insert("users", StubServer.json("firstname", "Asha", "lastname", "Rao",
                "email", "asha@acme.test", "account", account));
        store.insert("tokens", StubServer.json("mtoken", "projects-token", "user", member.getString("_id"),
                "account", account, "expired", false));
        CacheStore.put(app, "currentAccountId", account);
        CacheStore.put(app, "accountDetails", new JSONArray().put(StubServer.json("accountId", account)));
        CacheStore.put(app, "userDetails_" + account, StubServer.json("mtoken", "projects-token", "accountId", account,
                "userid", member.getString("_id"), "firstName", "Asha", "lastName", "Rao", "email", "asha@acme.test", "designations", "[]"));
        Robolectric.setupContentProvider(WorkManagerInitializer.class, "mobi.calrono.app.workmanager-init");
        AtomicInteger signedIn = new AtomicInteger();
        FirebaseTokenSignIn.fetchFirebaseTokens(app, account, (result, code) -> signedIn.set(code));
        assertEquals(102, (int) await(() -> signedIn.get() == 0 ? null : signedIn.get()));

        // The app grid opens the landing page; its projects tab's button opens the new-project form.
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        await(() -> fragment(landing, ProjectsListFragment.class)).getView().findViewById(R.id.fab).performClick();
        CreateProjectActivity form = open(CreateProjectActivity.class, shadowOf(app).getNextStartedActivity());
        ((EditText) await(() -> form.findViewById(R.id.inputEditText))).setText("Launch");
        for (int page = 0; page < 3; page++) {
            form.findViewById(R.id.nextBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Intent details = await(() -> shadowOf(app).getNextStartedActivity());
        String projectId = details.getStringExtra("pid");
        String root = "huddlesProd/" + account + "/";

        // The project's task list adds a task through the create-task sheet.
        ProjectsDetailActivity project = open(ProjectsDetailActivity.class, details);
        View taskList = await(() -> fragment(project, TaskListFragment.class)).getView();
        await(() -> project.project != null);
        taskList.findViewById(R.id.fab).performClick();
        CreateTaskFragment sheet = await(() -> fragment(project, CreateTaskFragment.class));
        ((EditText) sheet.getView().findViewById(R.id.taskName)).setText("Write plan");
        sheet.getView().findViewById(R.id.create).performClick();
        DocumentSnapshot created = await(() -> task(root, projectId));
        assertEquals("Write plan", created.getString("name"));
        assertEquals("created", created.getString("statusMap.primaryStatus"));

        // The listed task opens its detail screen, which moves it to "opened"; the counters follow.
        RecyclerView tasks = taskList.findViewById(R.id.tasksList);
        await(() -> tasks.getChildCount() > 0);
        tasks.getChildAt(0).performClick();
        TaskDetailActivity detail = open(TaskDetailActivity.class, shadowOf(app).getNextStartedActivity());
        detail.onStatusSelected(TaskDisplayUtils.createTaskStatuses().get(1));
        await(() -> "opened".equals(task(root, projectId).getString("statusMap.primaryStatus")));
        Projects counted = await(() -> {
            Projects p = FirebaseFirestore.getInstance().document(root + "projects/" + projectId).get().getResult().toObject(Projects.class);
            return p.getCounters() != null && p.getCounters().getOpenedTasksCount() == 1 ? p : null;
        });
        assertEquals("Launch", counted.getName());
        assertEquals(1, counted.getCounters().getTasksCount());
        assertNotNull(counted.getCreatedDate());
    }
}
