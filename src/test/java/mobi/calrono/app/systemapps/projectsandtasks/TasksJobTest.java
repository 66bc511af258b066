/*
 * Robolectric tests of jobs on a single task, driven through TaskDetailActivity and the screens it
 * starts, with results checked by polling Firestore under huddlesProd/<account>/ and by reading
 * the rows shown in the views. The helper task() writes a bare task assigned to the signed-in
 * member and returns its id. scrollTo steps the detail RecyclerView until a given view is bound,
 * assign walks through the people screen and the user picker, and upload builds the upload
 * service's start intent. Robolectric neither passes results between activities nor runs started
 * services, so the tests hand results over with receiveResult and build services themselves. Each
 * test signs in before task(), which reads the member's cached user details.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import backend.StubServer;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CacheStore;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTAttachmentDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.ChecklistDialogFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskUsersRolesActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs on one task: its checklist, its assignees and its attachments. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobTest {

    /**
     * Application context used for the cache lookups, file paths and intents in every test.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    /** A task of the member's own, with no project, stored as the app stores it; gives its id. */
    private String task(String account, String name) throws Exception {
        // Reads the member's userid from the cached "userDetails_<account>" entry. Every test here
        // calls signIn before task() for the same account.
        String me = CacheStore.getJsonObject(app, "userDetails_" + account).optString("userid");
        Tasks task = new Tasks();
        task.setName(name);
        task.setAssignees(Arrays.asList(me));
        // The detail repeats the member's id next to a display name, and its last four arguments
        // are left null.
        task.setAssigneesDetails(Arrays.asList(new Tasks.AssigneesDetail(me, "Asha Rao", null, null, null, null)));
        // document() with no argument gets a fresh auto id. The id is known locally before the
        // unawaited set completes, so callers open the screen at once and wait on its views.
        DocumentReference stored = FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tasks/").document();
        stored.set(task);
        return stored.getId();
    }

    /** Scrolls the task's fields down, as the member does, until the view with that id shows. */
    private static View scrollTo(TaskDetailActivity detail, int id) throws InterruptedException {
        RecyclerView fields = detail.findViewById(R.id.taskDetailList);
        // Waits until the adapter has items; with zero items the loop below would end at once and
        // return null.
        await(() -> fields.getAdapter().getItemCount() > 0);
        // Stops at the first position where the view with this id is bound, or after every
        // position has been tried, in which case the method returns null.
        for (int i = 0; i < fields.getAdapter().getItemCount() && detail.findViewById(id) == null; i++) {
            fields.scrollToPosition(i);
            // Idling the main looper lets the scroll lay out and bind the new rows before the next
            // findViewById.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return detail.findViewById(id);
    }

    /** Adds the colleagues to the task through its assignees row and the people picker, as the member does; gives the picker's list. */
    private static View assign(TaskDetailActivity detail, String... names) throws InterruptedException {
        // Clicking the assignees row starts TaskUsersRolesActivity, and next gives the intent it
        // started.
        scrollTo(detail, R.id.changeOwner).performClick();
        TaskUsersRolesActivity people = open(TaskUsersRolesActivity.class, next(detail));
        people.findViewById(R.id.addUsers).performClick();
        // The picker intent is kept because receiveResult needs that same intent to route the
        // result back to the people screen.
        Intent pickIntent = next(people);
        UserSelectionActivity pick = open(UserSelectionActivity.class, pickIntent);
        View colleagues = pick.findViewById(R.id.usersCheckList);
        for (String name : names) {
            // Each name is awaited before it is tapped because the colleague list fills in
            // asynchronously.
            await(() -> shows(colleagues, name));
            tap(colleagues, name);
        }
        shadowOf(pick).clickMenuItem(R.id.action_done);
        // Robolectric does not deliver the picker's result on its own, so the result code and
        // intent set by action_done are passed to the people screen by hand.
        shadowOf(people).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // Only the last name is awaited, since all picked names come back in one result.
        await(() -> shows(people.findViewById(R.id.usersList), names[names.length - 1]));
        // The picker's list is returned so callers can check what it showed, such as the
        // designations.
        return colleagues;
    }

    @Test
    public void aTasksChecklistAndAssignees() throws Exception {
        // The test later finds a user named "Ravi" in the account's users collection and assigns
        // him.
        String account = signIn("detail-token", "Ravi");
        String taskId = task(account, "Write plan");
        String root = "huddlesProd/" + account + "/tasks/" + taskId;
        // The "tid" extra tells the detail screen which task to load.
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", taskId));

        // The checklist's add row takes a sub task; ticking it closes it.
        await(() -> detail.findViewById(R.id.addImg) != null);
        // The add image opens ChecklistDialogFragment, whose edit text takes the new item.
        detail.findViewById(R.id.addImg).performClick();
        EditText item = fragment(detail, ChecklistDialogFragment.class).getView().findViewById(R.id.checklistEditText);
        item.setText("Buy paper");
        // Sending IME_ACTION_DONE submits the item without a button press.
        item.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> first(root + "/checkList/", "name", "Buy paper") != null);
        View list = detail.findViewById(R.id.taskDetailList);
        // The counter reads closed over total, so one open item shows "0/1" and, once ticked,
        // "1/1".
        await(() -> shows(list, "Buy paper") && shows(list, "0/1"));
        ((View) find(list, "Buy paper").getParent()).findViewById(R.id.check).performClick();
        // Ticking an item sets its stored "status" to "closed".
        await(() -> "closed".equals(first(root + "/checkList/", "name", "Buy paper").getString("status")));
        await(() -> shows(list, "1/1"));

        // The assignees row opens the task's people, where a colleague is added.
        assign(detail, "Ravi");
        // Passes once the task's "assignees" field, read as text, contains Ravi's user document
        // id.
        await(() -> FirebaseFirestore.getInstance().document(root).get().getResult().get("assignees").toString().contains(
                first("huddlesProd/" + account + "/users/", "name", "Ravi").getId()));
    }

    @Test
    public void aChecklistItemMovedUpKeepsTheOthers() throws Exception {
        String account = signIn("move-token");
        String taskId = task(account, "Paint hull");
        // Holds the last reference written in the loop, the "Coat" item, so its date can be
        // changed later.
        DocumentReference last = null;
        String[] names = {"Sand", "Prime", "Coat"};
        for (int i = 0; i < names.length; i++) {
            last = FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tasks/" + taskId + "/checkList/").document();
            // createdDate is 10, 11 and 12 seconds after the epoch, so the items start in the
            // order Sand, Prime, Coat.
            last.set(java.util.Map.of("name", names[i], "status", "opened", "deleted", false, "createdDate", new Timestamp(10 + i, 0)));
        }
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", taskId));
        View list = detail.findViewById(R.id.taskDetailList);
        // "0/3" means all three items are loaded and none is closed.
        await(() -> shows(list, "0/3"));

        // Dated earlier elsewhere, the last item moves to the top; the others stay.
        last.update("createdDate", new Timestamp(1, 0));
        // One second of main-looper time lets the change, now dated 1 second and earlier than the
        // others, reach the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the reorder all three names must still be shown, not just the moved one.
        assertTrue(shows(list, "Coat") && shows(list, "Sand") && shows(list, "Prime"));
    }

    @Test
    public void aTagSearchShowsOnlyTheMatchingTags() throws Exception {
        String account = signIn("tag-search-token");
        // Three tags, two starting with "De" and one with "Pa", so a search can tell them apart.
        for (String name : new String[]{"Design", "Deck", "Paint"}) {
            FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tags/").add(new java.util.HashMap<>(java.util.Map.of("name", name)));
        }
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", task(account, "Paint hull")));
        scrollTo(detail, R.id.addTags).performClick();
        EditText search = detail.findViewById(R.id.message);
        View tags = ((View) search.getParent()).findViewById(R.id.tagsList);
        await(() -> shows(tags, "Design") && shows(tags, "Deck") && shows(tags, "Paint"));
        // "pai" is lowercase yet must show "Paint", so matching ignores case; "Design" and "Deck"
        // do not contain it.
        search.setText("pai");
        // The search gets a second of main-looper time before its result is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows(tags, "Paint") && !shows(tags, "Design") && !shows(tags, "Deck"));
        // "rope" matches none of the three tags, so the list shows none of them.
        search.setText("rope");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!shows(tags, "Paint") && !shows(tags, "Design") && !shows(tags, "Deck"));
    }

    @Test
    public void attachADocumentAndViewIt() throws Exception {
        String account = signIn("attach-token");
        String taskId = task(account, "Write plan");
        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "first draft".getBytes(StandardCharsets.UTF_8));
        // The provider is looked up from the manifest by authority and created, so getUriForFile
        // can map the file to a content Uri.
        ProviderInfo files = app.getPackageManager().resolveContentProvider("mobi.calrono.app.fileprovider", 0);
        Robolectric.buildContentProvider(FileProvider.class).create(files);
        // The picked Uri is a content Uri under the app's file provider, as a document picker
        // would return.
        Uri picked = FileProvider.getUriForFile(app, "mobi.calrono.app.fileprovider", notes);

        // The task's attachments row opens the upload screen; a document is picked and submitted.
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", taskId));
        scrollTo(detail, R.id.addAttachments).performClick();
        Intent uploadIntent = next(detail);
        PNTFileUploadActivity upload = open(PNTFileUploadActivity.class, uploadIntent);
        // The empty state's documents button starts a picker; next gives that intent, and the test
        // answers it with RESULT_OK and the picked Uri.
        upload.findViewById(R.id.openDocsInEmpty).performClick();
        shadowOf(upload).receiveResult(next(upload), Activity.RESULT_OK, new Intent().setData(picked));
        // Done on the upload screen sets its result, which is then passed to the detail screen by
        // hand.
        shadowOf(upload).clickMenuItem(R.id.done);
        shadowOf(detail).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());

        // The upload service stores the file and files it among the task's attachments.
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the upload service is built from the
        // recorded intent and its start command is run directly.
        Robolectric.buildService(PNTFileUploadService.class, service).create().startCommand(0, 1);
        String root = "huddlesProd/" + account + "/";
        await(() -> first(root + "attachments/", "task.id", taskId) != null);
        DocumentSnapshot stored = first(root + "attachments/", "task.id", taskId);
        assertEquals("notes.txt", stored.getString("name"));
        // The stored copy's size must equal the 11 bytes of "first draft".
        assertEquals(notes.length(), new File(Uri.parse(stored.getString("fileUrl")).getPath()).length());

        // The uploaded attachment opens in the attachment viewer.
        await(() -> {
            View thumbnail = detail.findViewById(R.id.attachedThumbnail);
            // The thumbnail can be shown before its click listener is attached, so the wait also
            // checks for the listener.
            return thumbnail != null && thumbnail.hasOnClickListeners();
        });
        detail.findViewById(R.id.attachedThumbnail).performClick();
        PNTAttachmentDetailActivity viewer = open(PNTAttachmentDetailActivity.class, next(detail));
        // The viewer's action bar title is the attachment's file name.
        assertEquals("notes.txt", String.valueOf(viewer.getSupportActionBar().getTitle()));
    }

    /** A closed task screen stops following the task: a checklist item added afterwards reaches none of its rows. */
    @Test
    public void aClosedTaskScreenStopsFollowingTheTask() throws Exception {
        String account = signIn("close-token");
        String taskId = task(account, "Paint hull");
        // The controller is kept so the test can drive the screen through pause, stop and destroy.
        ActivityController<TaskDetailActivity> screen = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(app, TaskDetailActivity.class).putExtra("tid", taskId)).setup();
        RecyclerView fields = screen.get().findViewById(R.id.taskDetailList);
        await(() -> fields.getAdapter().getItemCount() > 0);
        // An extra second of idling lets the rows settle before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int rows = fields.getAdapter().getItemCount();
        // The screen is taken through its whole teardown before the new checklist item is written.
        screen.pause().stop().destroy();
        FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tasks/" + taskId + "/checkList/").document()
                .set(java.util.Map.of("name", "Sand", "status", "opened", "deleted", false, "createdDate", new Timestamp(10, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The row count taken before destroy must not change after the new item is written.
        assertEquals(rows, fields.getAdapter().getItemCount());
    }

    /** A task's files still waiting when another task's upload is started go under their own task. */
    @Test
    public void filesQueuedForATaskUploadUnderThatTask() throws Exception {
        String account = signIn("queue-token");
        // One service instance gets both starts, with start ids 1 and 2, so t1's files are still
        // queued when t2's start arrives.
        PNTFileUploadService service = Robolectric.buildService(PNTFileUploadService.class).create().get();
        service.onStartCommand(upload(account, "t1", "a.txt", "b.txt"), 0, 1);
        service.onStartCommand(upload(account, "t2", "c.txt"), 0, 2);
        String root = "huddlesProd/" + account + "/attachments/";
        // "b.txt" is t1's second file, the one most likely still waiting when t2's start comes in.
        await(() -> first(root, "name", "b.txt") != null);
        // Its fileUrl path must hold /<account>/t1/, not t2's folder.
        assertTrue(first(root, "name", "b.txt").getString("fileUrl").contains("/" + account + "/t1/"));
    }

    /** The upload service's start for these files of the task, as the task screen sends it. */
    private Intent upload(String account, String taskId, String... names) throws Exception {
        // Each file's content is its own name, for example "a.txt" holds the 5 bytes of "a.txt".
        ArrayList<Attachments> picked = new ArrayList<>();
        for (String name : names) {
            File file = new File(app.getFilesDir(), name);
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            Attachments attachment = new Attachments();
            attachment.setName(name);
            // fileId is left empty; the file's location travels in tempUri as a file Uri.
            attachment.setFileId("");
            attachment.setContentType("document");
            attachment.setModule("task");
            attachment.setDeleted(false);
            attachment.setTask(new Attachments.Task(taskId, "Task " + taskId));
            attachment.setTempUri(Uri.fromFile(file).toString());
            picked.add(attachment);
        }
        // The service reads the task id, the account and the picked attachments from these extras.
        return new Intent(app, PNTFileUploadService.class).putExtra("isTask", true).putExtra("tid", taskId)
                .putExtra("accountId", account).putParcelableArrayListExtra("attachments", picked);
    }

    @Test
    public void aDescriptionTypedInTheSheetIsSaved() throws Exception {
        String account = signIn("describe-token");
        String taskId = task(account, "Paint hull");
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", taskId));

        // The description row opens the editor sheet; the toolbar's Done, above it, saves what was typed.
        scrollTo(detail, R.id.descriptionLayout).performClick();
        // The editor sheet gets a second to show before its message field is filled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) detail.findViewById(R.id.message)).setText("Two coats, blue");
        // touch taps the toolbar's Done view directly.
        touch(detail, find(detail.findViewById(R.id.tool_bar), "Done"));

        // Polls the stored task until its "taskDescription" equals the typed text.
        await(() -> "Two coats, blue".equals(FirebaseFirestore.getInstance()
                .document("huddlesProd/" + account + "/tasks/" + taskId).get().getResult().getString("taskDescription")));
    }

    /**
     * "@J" typed in a task's comment box suggests the colleagues on the task: each row reads the name beside the
     * picture, and the designation, saved in the profile editor (a text) or at sign-up (a list), as the picker shows it.
     */
    @Test
    public void aMentionSuggestionShowsTheName() throws Exception {
        // Besides the member, two colleagues are created: Jo Prakash, whose designation is a
        // single text, and Jyoti, whose designations are a one-element array.
        String account = signIn("mention-token", StubServer.json("firstname", "Jo", "lastname", "Prakash", "designation", "Rigger"),
                StubServer.json("firstname", "Jyoti", "designations", new JSONArray().put("Welder")));
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", task(account, "Paint hull")));
        // Both colleagues are assigned through the picker, whose rows must show both designations.
        View colleagues = assign(detail, "Jo Prakash", "Jyoti");
        assertTrue(shows(colleagues, "Rigger") && shows(colleagues, "Welder"));

        // The activity row's View all opens the comments, where "@J" brings up the suggestions.
        scrollTo(detail, R.id.viewAll).performClick();
        ProjectsActivitiesList comments = open(ProjectsActivitiesList.class, next(detail));
        EditText box = comments.findViewById(R.id.messageEditText);
        box.requestFocus();
        // The text is appended after focus is requested, as typing would add it to the box.
        box.getText().append("@J");
        View suggestions = comments.findViewById(R.id.suggestions_list1);
        await(() -> shows(suggestions, "Jo Prakash") && shows(suggestions, "Jyoti"));
        TextView name = (TextView) find(suggestions, "Jo Prakash");
        // The name's grandparent is taken as the whole suggestion row, holding the picture and the
        // designation.
        View row = (View) name.getParent().getParent();
        assertTrue(shows(row, "Rigger") && shows((View) find(suggestions, "Jyoti").getParent().getParent(), "Welder"));
        View picture = row.findViewById(R.id.profilePic);
        // The name must fit on one line.
        assertEquals(1, name.getLineCount());
        // The name's left edge in row coordinates (its own left plus its parent's) must be at or
        // past the picture's right edge, so the name sits beside the picture and not under it.
        assertTrue(name.getWidth() > 0 && name.getLeft() + ((View) name.getParent()).getLeft() >= picture.getRight());
    }

    @Test
    public void backspaceBeforeAMentionKeepsTheName() throws Exception {
        String account = signIn("backspace-token");
        String me = CacheStore.getJsonObject(app, "userDetails_" + account).optString("userid");
        Tasks task = new Tasks();
        task.setName("Paint hull");
        // The second assignee, "jo-id" named Jo Prakash, is the one "@J" suggests.
        task.setAssignees(Arrays.asList(me, "jo-id"));
        task.setAssigneesDetails(Arrays.asList(new Tasks.AssigneesDetail(me, "Asha Rao", null, null, null, null),
                new Tasks.AssigneesDetail("jo-id", "Jo Prakash", null, null, null, null)));
        DocumentReference stored = FirebaseFirestore.getInstance().collection("huddlesProd/" + account + "/tasks/").document();
        stored.set(task);
        TaskDetailActivity detail = open(TaskDetailActivity.class, new Intent(app, TaskDetailActivity.class).putExtra("tid", stored.getId()));
        scrollTo(detail, R.id.viewAll).performClick();
        ProjectsActivitiesList comments = open(ProjectsActivitiesList.class, next(detail));

        // "Hi @J" and the suggestion give "Hi Jo Prakash "; backspace right before the name takes only the space.
        EditText box = comments.findViewById(R.id.messageEditText);
        box.requestFocus();
        // "Hi @J" is appended, so the suggestion replaces "@J" and gives "Hi Jo Prakash ".
        box.getText().append("Hi @J");
        View suggestions = comments.findViewById(R.id.suggestions_list1);
        await(() -> shows(suggestions, "Jo Prakash"));
        tap(suggestions, "Jo Prakash");
        // Index 3 is just before "J": H is 0, i is 1 and the space is 2.
        box.setSelection(3);
        // Deleting the range 2 to 3 removes only the space, as a backspace at index 3 would.
        box.getText().delete(2, 3);
        // The mention must survive whole, leaving "HiJo Prakash ".
        assertEquals("HiJo Prakash ", box.getText().toString());
    }
}
