package mobi.calrono.app.systemapps.projectsandtasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.StubServer;
import backend.Store;
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects;
import mobi.calrono.app.systemapps.projectsandtasks.models.UsersDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The Firebase stand-ins with the stand-in server: the member's custom token from
 * projects-tasks/get-firebase-tokens-mobile/ signs in to Auth, the account's people are in
 * Firestore as the app's UsersDetail, a project written as the app writes it (server timestamps)
 * reads back as the app's Projects, a task in it makes the server's counters trigger update the
 * project (seen by a snapshot listener), and a file put to Storage comes back from getFile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseStandInsTest {

    private static <T> T await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 100 && !task.isComplete(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("task completed", task.isComplete());
        if (!task.isSuccessful()) throw new AssertionError(task.getException());
        return task.getResult();
    }

    private static String post(String path, String mtoken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(mtoken.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write("bulkData=%7B%7D".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    @Test
    public void tokenSignInFirestoreCountersAndStorage() throws Exception {
        Store store = StubServer.store();
        JSONObject account = store.insert("accounts", new JSONObject().put("org_name", "Firebase Org"));
        String acc = account.getString("_id");
        JSONObject member = store.insert("users", new JSONObject().put("account", acc)
                .put("firstname", "Asha").put("lastname", "Rao").put("mobile", "9000000001"));
        String mtoken = "fbtest" + acc;
        store.insert("tokens", new JSONObject().put("mtoken", mtoken).put("user", member.getString("_id"))
                .put("account", acc).put("expired", false));

        JSONObject answer = new JSONObject(post("projects-tasks/get-firebase-tokens-mobile/", mtoken));
        String customToken = answer.getJSONObject("result").getString("customToken");

        AuthResult signedIn = await(FirebaseAuth.getInstance().signInWithCustomToken(customToken));
        assertEquals(member.getString("_id"), signedIn.getUser().getUid());
        assertEquals(member.getString("_id"), FirebaseAuth.getInstance().getCurrentUser().getUid());

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String root = "huddlesProd/" + acc + "/";
        QuerySnapshot people = await(db.collection(root + "users").whereEqualTo("deleted", false).get());
        assertEquals(1, people.size());
        UsersDetail me = people.getDocuments().get(0).toObject(UsersDetail.class);
        assertEquals("Asha Rao", me.getName());

        Projects project = new Projects();
        project.setName("Launch");
        project.setUsers(Arrays.asList(member.getString("_id")));
        DocumentReference projectRef = await(db.collection(root + "projects").add(project));
        Projects stored = await(projectRef.get()).toObject(Projects.class);
        assertEquals("Launch", stored.getName());
        assertEquals(projectRef.getId(), stored.getDocumentId());
        assertNotNull("server timestamp filled in", stored.getCreatedDate());

        AtomicReference<DocumentSnapshot> seen = new AtomicReference<>();
        ListenerRegistration reg = projectRef.addSnapshotListener((s, e) -> seen.set(s));
        Map<String, Object> task = new HashMap<>();
        task.put("name", "Write plan");
        task.put("project", new HashMap<>(Map.of("id", projectRef.getId(), "name", "Launch")));
        task.put("assignees", Arrays.asList(member.getString("_id")));
        task.put("statusMap", new HashMap<>(Map.of("primaryStatus", "created")));
        task.put("createdDate", FieldValue.serverTimestamp());
        await(db.collection(root + "tasks").add(task));
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            DocumentSnapshot s = seen.get();
            if (s != null && s.toObject(Projects.class).getCounters() != null
                    && s.toObject(Projects.class).getCounters().getTasksCount() == 1) break;
            Thread.sleep(20);
        }
        reg.remove();
        Projects counted = seen.get().toObject(Projects.class);
        assertEquals(1, counted.getCounters().getTasksCount());
        assertEquals(1, counted.getCounters().getYetToStartTasksCount());

        byte[] bytes = "attachment body".getBytes(StandardCharsets.UTF_8);
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(acc + "/attachments/plan.txt");
        await(ref.putBytes(bytes));
        File local = File.createTempFile("download", ".txt");
        FileDownloadTask.TaskSnapshot got = await(ref.getFile(local));
        assertEquals(bytes.length, got.getTotalByteCount());
        assertArrayEquals(bytes, Files.readAllBytes(local.toPath()));
        assertTrue(await(ref.getDownloadUrl()).toString().startsWith("file:"));
    }
}
