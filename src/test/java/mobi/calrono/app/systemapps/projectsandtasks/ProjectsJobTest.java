/*
 * Runs the projects part end to end under Robolectric: each test signs a fresh member in, seeds
 * Firestore documents under "huddlesProd/<account>/", opens screens as the app would, drives them
 * with clicks and typed text, and polls with await until the screen or the stored documents reach
 * the expected state. Screens started by a click are built from the intent the previous screen
 * started, so each step depends on the one before. The project and task helpers must run after
 * signIn, because the member's id comes from the cache entry that sign-in writes. The only state
 * the tests and helpers share is the application context.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.JobTestSupport.await;
import static mobi.calrono.app.JobTestSupport.find;
import static mobi.calrono.app.JobTestSupport.next;
import static mobi.calrono.app.JobTestSupport.shows;
import static mobi.calrono.app.JobTestSupport.tap;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.first;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.fragment;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.open;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.signIn;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.util.Arrays;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;
import mobi.calrono.app.systemapps.projectsandtasks.projects.DuplicateProjectFragment;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectDetailsFragment;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectOptionsFragment;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsListFragment;
import mobi.calrono.app.systemapps.projectsandtasks.search.HuddlesSearchActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.ProjectTagFilterFragment;
import mobi.calrono.app.systemapps.projectsandtasks.search.ProjectsSearchFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CreateTaskFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in member opens Projects as the app grid does: creates a project, adds a task to it
 * from the project's task list and moves the task to "opened" (the stand-in server's counters
 * follow); searches from the landing page's search item, seeing only their own projects; filters
 * by a project's tag; sees a project's health; duplicates a project; and, as a manager, sees their
 * tasks and their team.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobTest {

    /**
     * Application context used to build intents and to read the member's cached details; each test
     * signs in again and works under its own account.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Test
    public void createProjectAddTaskAndOpenIt() throws Exception {
        // The returned account id roots every Firestore path this test reads or writes.
        String account = signIn("projects-token");

        // The app grid opens the landing page; its projects tab's button opens the new-project form.
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        // The list tab's floating button starts the new-project form; its intent is then taken
        // from the application's started activities and built into a live activity.
        fragment(landing, ProjectsListFragment.class).getView().findViewById(R.id.fab).performClick();
        CreateProjectActivity form = open(CreateProjectActivity.class, shadowOf(app).getNextStartedActivity());
        // The name field may appear only after setup, so the test waits for it before typing.
        await(() -> form.findViewById(R.id.inputEditText) != null);
        ((EditText) form.findViewById(R.id.inputEditText)).setText("Launch");
        // The form is stepped through with three Next clicks, idling the main looper 500 ms after
        // each so work posted by one step runs before the next click; after the last step the form
        // is expected to start the details screen.
        for (int page = 0; page < 3; page++) {
            form.findViewById(R.id.nextBtn).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        Intent details = next(form);
        // The intent that leaves the form carries the new project's id under "pid", which later
        // queries use to find its tasks.
        String projectId = details.getStringExtra("pid");
        // Each collection lives under this root: an account "a1" gives "huddlesProd/a1/tasks/".
        String root = "huddlesProd/" + account + "/";

        // The project's task list adds a task through the create-task sheet.
        ProjectsDetailActivity project = open(ProjectsDetailActivity.class, details);
        View taskList = fragment(project, TaskListFragment.class).getView();
        // The activity's project field is set once the project has loaded; the test waits for it
        // before opening the create-task sheet.
        await(() -> project.project != null);
        taskList.findViewById(R.id.fab).performClick();
        CreateTaskFragment sheet = fragment(project, CreateTaskFragment.class);
        ((EditText) sheet.getView().findViewById(R.id.taskName)).setText("Write plan");
        sheet.getView().findViewById(R.id.create).performClick();
        // The task is written asynchronously, so the query is polled until it returns a document
        // and then run once more, because await does not keep the lambda's result.
        await(() -> first(root + "tasks/", "project.id", projectId) != null);
        DocumentSnapshot created = first(root + "tasks/", "project.id", projectId);
        assertEquals("Write plan", created.getString("name"));
        // A dotted path reads the nested status map; a new task is expected to start as "created".
        assertEquals("created", created.getString("statusMap.primaryStatus"));

        // The listed task opens its detail screen, which moves it to "opened"; the counters follow.
        RecyclerView tasks = taskList.findViewById(R.id.tasksList);
        // The list binds its rows asynchronously; row 0 is the only task in this project.
        await(() -> tasks.getChildCount() > 0);
        tasks.getChildAt(0).performClick();
        TaskDetailActivity detail = open(TaskDetailActivity.class, shadowOf(app).getNextStartedActivity());
        detail.onStatusSelected(TaskDisplayUtils.createTaskStatuses().get(1));
        await(() -> "opened".equals(first(root + "tasks/", "project.id", projectId).getString("statusMap.primaryStatus")));
        // A one-element array lets the polling lambda keep the last fetched project, since a
        // lambda cannot assign a local variable, and the assertions below read it after await
        // returns.
        Projects[] counted = new Projects[1];
        await(() -> {
            // Each poll re-reads and maps the project document; the loop ends only when counters
            // exist and show one opened task, since counters may be missing or stale at first.
            counted[0] = FirebaseFirestore.getInstance().document(root + "projects/" + projectId).get().getResult().toObject(Projects.class);
            return counted[0].getCounters() != null && counted[0].getCounters().getOpenedTasksCount() == 1;
        });
        assertEquals("Launch", counted[0].getName());
        // Only one task was added, so the total count must be 1 as well.
        assertEquals(1, counted[0].getCounters().getTasksCount());
        assertNotNull(counted[0].getCreatedDate());
    }

    @Test
    public void searchFindsTheMembersProjects() throws Exception {
        String account = signIn("search-token");
        // The member's user id is read from the cached entry "userDetails_<account>" and placed in
        // the users list, which decides who can see a project.
        String me = CacheStore.getJsonObject(app, "userDetails_" + account).optString("userid");
        Projects launch = new Projects();
        launch.setName("Launch plan");
        launch.setUsers(java.util.Arrays.asList(me));
        FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/projects/").add(launch);
        Projects hidden = new Projects();
        hidden.setName("Launch party");
        // Both names contain "launch", so the text alone cannot separate them; only this project's
        // users list, which leaves out the member, keeps it out of the results.
        hidden.setUsers(java.util.Arrays.asList("someone-else"));
        FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/projects/").add(hidden);

        // The landing page's search item opens the search screen, which searches as one types.
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        // clickMenuItem selects the landing page's search item, which starts the search screen.
        shadowOf(landing).clickMenuItem(R.id.search);
        HuddlesSearchActivity search = open(HuddlesSearchActivity.class, shadowOf(app).getNextStartedActivity());
        // The search view's text field is looked up by its platform id, so the test waits until
        // that view exists.
        await(() -> search.findViewById(R.id.search_src_text) != null);
        ((EditText) search.findViewById(R.id.search_src_text)).setText("launch");
        View projects = fragment(search, ProjectsSearchFragment.class).getView();
        await(() -> shows(projects, "Launch plan"));
        // The result for the lowercase query is expected to include "Launch plan" but never the
        // project the member does not belong to.
        assertFalse(shows(projects, "Launch party"));
    }

    /** A project that the member runs (admin), open, with one tag, stored as the app stores it; gives its id. */
    private String project(String account, String name, String tagId, String tagName) {
        // Requires a prior signIn for the same account, since the member's id comes from the
        // cache.
        String me = CacheStore.getJsonObject(app, "userDetails_" + account).optString("userid");
        UsersDetail admin = new UsersDetail();
        admin.setId(me);
        admin.setName("Asha Rao");
        // An admin role gives the member full rights on the project; the watcher test later
        // downgrades this first usersDetails entry.
        admin.setRole("admin");
        Projects project = new Projects();
        project.setUsersDetails(Arrays.asList(admin));
        project.setName(name);
        project.setStatus("opened");
        project.setDeleted(false);
        project.setUsers(Arrays.asList(me));
        project.setTags(Arrays.asList(tagId));
        project.setTagsDetails(Arrays.asList(new TagsDetail(tagId, tagName)));
        // document() with no argument creates a reference with a generated id that is known before
        // the write, so the id is returned without waiting for set to finish.
        DocumentReference stored = FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/projects/").document();
        stored.set(project);
        return stored.getId();
    }

    /** A task of the project's, closed or still to start. */
    private void task(String account, String projectId, String name, boolean closed) {
        Tasks task = new Tasks();
        task.setName(name);
        task.setDeleted(false);
        task.setClosed(closed);
        // Every seeded task names its project "Launch plan", whatever the project's real name is;
        // only the id links it.
        task.setProject(new Tasks.Project(projectId, "Launch plan", null));
        TaskStatus status = new TaskStatus();
        // The primary status follows the closed flag, so a closed task is never left in "created".
        status.setPrimaryStatus(closed ? "closed" : "created");
        task.setStatusMap(status);
        FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tasks/").document().set(task);
    }

    /** The project list opens the tapped project's screen. */
    private ProjectsDetailActivity openFromList(String name) throws Exception {
        // Opens the landing page as the app grid does, with the app name extra.
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        View list = fragment(landing, ProjectsListFragment.class).getView();
        // The list fills asynchronously, so the name must be on screen before tap looks for it;
        // the name should be unique in the list.
        await(() -> shows(list, name));
        tap(list, name);
        // The tapped row's intent is taken from the landing page and built into the detail screen,
        // which is returned once its project has loaded.
        ProjectsDetailActivity project = open(ProjectsDetailActivity.class, next(landing));
        await(() -> project.project != null);
        return project;
    }

    @Test
    public void aProjectShowsItsHealth() throws Exception {
        String account = signIn("health-token");
        String projectId = project(account, "Launch plan", "tag-urgent", "urgent");
        task(account, projectId, "Book venue", true);
        // One closed task out of four gives 1/4 = 25% done, and three still open give "3/4" on the
        // overview tab.
        for (String name : Arrays.asList("Print flyers", "Invite press", "Rehearse")) task(account, projectId, name, false);

        // The header tells how much is done; the overview tab, how many tasks are still open.
        ProjectsDetailActivity project = openFromList("Launch plan");
        await(() -> shows(project.findViewById(R.id.percentComplete), "25% done"));
        View overview = fragment(project, ProjectDetailsFragment.class).getView();
        await(() -> shows(overview, "3/4"));
    }

    @Test
    public void duplicatingAProjectCopiesItAndItsOpenTasks() throws Exception {
        String account = signIn("copy-token");
        String projectId = project(account, "Launch plan", "tag-urgent", "urgent");
        task(account, projectId, "Print flyers", false);

        // The project's actions sheet offers "duplicate", whose sheet takes the new name.
        ProjectsDetailActivity project = openFromList("Launch plan");
        // The actions button opens the options sheet, whose duplicate entry opens the sheet that
        // asks for the copy's name.
        project.findViewById(R.id.popupActions).performClick();
        fragment(project, ProjectOptionsFragment.class).getView().findViewById(R.id.clone_project).performClick();
        View sheet = fragment(project, DuplicateProjectFragment.class).getView();
        ((EditText) sheet.findViewById(R.id.projectName)).setText("Launch again");
        sheet.findViewById(R.id.submitButton).performClick();

        String root = "huddlesProd/" + account + "/";
        // The copy gets a generated id, so it is found by its new name.
        await(() -> first(root + "projects/", "name", "Launch again") != null);
        String copy = first(root + "projects/", "name", "Launch again").getId();
        // The original task points at the old project id, so a task found under the copy's id must
        // have been copied.
        await(() -> first(root + "tasks/", "project.id", copy) != null);
        assertEquals("Print flyers", first(root + "tasks/", "project.id", copy).getString("name"));
    }

    @Test
    public void aProjectsTagShowsTheProjectsWithThatTag() throws Exception {
        String account = signIn("tags-token");
        // Two projects with different tags; the filter must show only the one whose tag chip was
        // tapped.
        project(account, "Launch plan", "tag-urgent", "urgent");
        project(account, "Office move", "tag-later", "later");

        // The project list's tag chip opens the tag filter on its projects page.
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        View list = fragment(landing, ProjectsListFragment.class).getView();
        // The chip text must be on screen before tap can find it.
        await(() -> shows(list, "urgent"));
        tap(list, "urgent");
        HuddlesTagFilterActivity filter = open(HuddlesTagFilterActivity.class, next(landing));
        View projects = fragment(filter, ProjectTagFilterFragment.class).getView();
        await(() -> shows(projects, "Launch plan"));
        assertFalse(shows(projects, "Office move"));
    }

    @Test
    public void aWatcherSeesTheProjectsTasks() throws Exception {
        String account = signIn("watcher-token");
        String projectId = project(account, "Launch plan", "tag-urgent", "urgent");
        task(account, projectId, "Print flyers", false);
        DocumentReference stored = FirebaseFirestore.getInstance().document("huddlesProd/" + account + "/projects/" + projectId);
        // Waits until the stored project has counters, then writes the whole document back with
        // the first member's role set to watcher; set replaces the document, so the fetched copy
        // carries the counters and other fields along.
        await(() -> stored.get().getResult().get("counters") != null);
        Projects watched = stored.get().getResult().toObject(Projects.class);
        watched.getUsersDetails().get(0).setRole("watcher");
        stored.set(watched);

        // A watcher is a member: the project opens on its tasks and stays open.
        ProjectsDetailActivity project = open(ProjectsDetailActivity.class, new Intent(app, ProjectsDetailActivity.class).putExtra("pid", projectId));
        await(() -> project.project != null);
        View tasks = fragment(project, TaskListFragment.class).getView();
        await(() -> shows(tasks, "Print flyers"));
        // Checks that the activity did not close itself after loading a project in which the
        // member is only a watcher.
        assertFalse(project.isFinishing());
    }

    @Test
    public void aDeletedProjectLeavesTheList() throws Exception {
        String account = signIn("delete-token");
        String projectId = project(account, "Launch plan", "tag-urgent", "urgent");
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        View list = fragment(landing, ProjectsListFragment.class).getView();
        await(() -> shows(list, "Launch plan"));

        // The only project is deleted, as its screen does, and another one is made: the list shows only the new one.
        FirebaseFirestore.getInstance().document("huddlesProd/" + account + "/projects/" + projectId).update("deleted", true);
        await(() -> list.findViewById(R.id.empty_image).getVisibility() == View.VISIBLE);
        // A second project is then added, so the test checks that the list refreshes and still
        // leaves out the deleted one.
        project(account, "Office move", "tag-later", "later");
        await(() -> shows(list, "Office move"));
        assertFalse(shows(list, "Launch plan"));
    }

    @Test
    public void aManagerSeesTheirTasksAndTheirTeam() throws Exception {
        // The extra "Ravi" is stored as a colleague whose manager_id is the member, which makes
        // the member a manager and gives the team tab one person to show.
        String account = signIn("team-token", "Ravi");
        String me = CacheStore.getJsonObject(app, "userDetails_" + account).optString("userid");
        Tasks mine = new Tasks();
        mine.setName("Review budget");
        mine.setDeleted(false);
        // The member is both in the assignees id list and in the assignee details, which the "my
        // tasks" tab reads.
        mine.setAssignees(Arrays.asList(me));
        mine.setAssigneesDetails(Arrays.asList(new Tasks.AssigneesDetail(me, "Asha Rao", null, null, null, null)));
        FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tasks/").document().set(mine);

        // A manager's landing page has "my tasks" and "my team" tabs beside the projects.
        ProjectsLandingActivity landing = open(ProjectsLandingActivity.class,
                new Intent(app, ProjectsLandingActivity.class).putExtra("app_name", "Projects"));
        // On a manager's landing page the task list fragment is the "my tasks" tab, next to the
        // projects tab.
        View tasks = fragment(landing, TaskListFragment.class).getView();
        await(() -> shows(tasks, "Review budget"));
        View team = fragment(landing, ProjectUsersFragment.class).getView();
        await(() -> shows(team, "Ravi"));
    }

    @Test
    public void aTaskAddedToAProjectCarriesItsCreatorsDesignation() throws Exception {
        String account = signIn("assignee-token");
        String projectId = project(account, "Launch plan", "tag-urgent", "urgent");

        // The creator, an Engineer, is the new task's assignee with that designation.
        ProjectsDetailActivity project = openFromList("Launch plan");
        fragment(project, TaskListFragment.class).getView().findViewById(R.id.fab).performClick();
        CreateTaskFragment sheet = fragment(project, CreateTaskFragment.class);
        ((EditText) sheet.getView().findViewById(R.id.taskName)).setText("Write plan");
        sheet.getView().findViewById(R.id.create).performClick();
        String tasks = "huddlesProd/" + account + "/tasks/";
        await(() -> first(tasks, "project.id", projectId) != null);
        Tasks task = first(tasks, "project.id", projectId).toObject(Tasks.class);
        // The first assignee detail must hold exactly one designation, Engineer, which comes from
        // the task's creator.
        assertEquals(Arrays.asList("Engineer"), task.getAssigneesDetails().get(0).getDesignations());
    }

    @Test
    public void renamingAProjectStoresAndShowsTheName() throws Exception {
        String account = signIn("rename-token");
        String projectId = project(account, "Harbour plan", "tag-dock", "dock");

        // The admin taps the project's name; the sheet's field takes the new one and the toolbar's Done saves it.
        ProjectsDetailActivity project = openFromList("Harbour plan");
        // Renames through the name sheet; the check below waits for both the stored name and the
        // header text.
        rename(project, "Harbour works");

        await(() -> "Harbour works".equals(FirebaseFirestore.getInstance()
                .document("huddlesProd/" + account + "/projects/" + projectId).get().getResult().getString("name")));
        await(() -> shows(project.findViewById(R.id.projectName), "Harbour works"));
    }

    @Test
    public void aProjectWithNoNameCanBeNamed() throws Exception {
        String account = signIn("unnamed-token");
        // The project is stored with an empty name and given an empty Counters object before its
        // screen opens.
        String projectId = project(account, "", "tag-dock", "dock");
        FirebaseFirestore.getInstance().document("huddlesProd/" + account + "/projects/" + projectId).update("counters", new Projects.Counters());

        // The name sheet opens on the empty name and saves the one typed.
        ProjectsDetailActivity project = open(ProjectsDetailActivity.class, new Intent(app, ProjectsDetailActivity.class).putExtra("pid", projectId));
        await(() -> project.project != null);
        rename(project, "Harbour works");
        await(() -> "Harbour works".equals(FirebaseFirestore.getInstance()
                .document("huddlesProd/" + account + "/projects/" + projectId).get().getResult().getString("name")));
    }

    /** Taps the project's name, types the new one in the sheet and saves it with the toolbar's Done. */
    private static void rename(ProjectsDetailActivity project, String name) {
        // Tapping the name opens the name sheet; idling the looper for one second lets the sheet
        // attach its input field before it is looked up.
        project.findViewById(R.id.projectName).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) project.findViewById(R.id.inputEditText)).setText(name);
        // The Done item in the toolbar is found by its text and tapped with real touch events at
        // its centre, so the tap goes to whatever is drawn on top there, as a finger's would.
        touch(project, find(project.findViewById(R.id.tool_bar), "Done"));
    }
}
