// Stand-in for the projects-and-tasks endpoints of the app's backend: Firebase sign-in tokens (with the account's members written to Firestore), search, tag filter and project cloning, all over the in-memory Firestore stand-in.
package backend;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * The projects data lives in Firestore under "huddlesProd/<accountId>/" (projects, tasks, users,
 * tags, activities, attachments), where the app reads and writes it directly. This file answers
 * what the app asks the server for:
 *
 *   POST projects-tasks/get-firebase-tokens-mobile/  custom token for the signed-in member; the
 *        account's members are written to huddlesProd/<account>/users/ first (firebaseTokens()
 *        does the same for the sign-in answer, verify-otp-and-sync/, whose accounts each get
 *        "firebaseTokens")
 *   POST projects-tasks/mobile/search/   bulkData {search_key, index: projects|tasks|users,
 *        pagination_index} or {search_key, top_results: true}
 *   POST projects-tasks/mobile/filter/   bulkData {index: projects_tag|tasks_tag, pagination_index,
 *        filters: [{field: "tags", value: [ids]}, {field: "project.id", value: id}]}
 *   POST projects-tasks/clone-mobile/    bulkData {doc_id, cloned_project_name, copy_users}
 *
 * Counters: once an account's tokens are handed out, its projects and tasks are watched as the
 * server's triggers watch them, and each project's and member's task counts (total, closed, opened,
 * yet to start; a member's projects) are written back whenever they change.
 *
 * Searches see what the member may see: projects they belong to, tasks assigned to them or in
 * their projects, and the account's members. Pages hold 20; top results hold 3 of each kind.
 */
public class ProjectsRoutes implements StubServer.Routes {
    static final String ROOT = "huddlesProd/";
    static final int PAGE = 20, TOP = 3;

    @Override
    public void register(StubServer server) {
        server.post("projects-tasks/get-firebase-tokens-mobile/", req -> ok("result", firebaseTokens(server, req.requireUser())));
        server.post("projects-tasks/mobile/search/", req -> search(req.requireUser(), req.json()));
        server.post("projects-tasks/mobile/filter/", req -> filter(req.requireUser(), req.json()));
        server.post("projects-tasks/clone-mobile/", req -> cloneProject(req.requireUser(), req.json()));
        // The sign-in answer carries each account's Firebase tokens, which the app signs in with.
        server.decorate((req, answer) -> {
            JSONArray accounts = req.path.endsWith("verify-otp-and-sync/") ? answer.optJSONArray("result") : null;
            for (int i = 0; accounts != null && i < accounts.length(); i++) {
                JSONObject member = server.store.find("users", accounts.optJSONObject(i).optString("_id"));
                if (member != null) put(accounts.optJSONObject(i), "firebaseTokens", firebaseTokens(server, member));
            }
        });
    }

    /**
     * Writes the member's account's people to Firestore and returns a custom token for the member:
     * an unsigned JWT whose payload names the uid, as the Auth stand-in reads it.
     */
    public static JSONObject firebaseTokens(StubServer server, JSONObject member) {
        writeMembers(server, member.optString("account"));
        watch(member.optString("account"));
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = json("uid", member.optString("_id"), "iat", now, "exp", now + 3600,
                "claims", json("accountId", member.optString("account")));
        // The token is left unsigned ("alg" none, empty signature part), unlike a real Firebase
        // custom token, which Firebase Authentication accepts only when signed with RS256 by a
        // service account key and whose payload also carries the "iss", "sub" and "aud" claims
        // that this one lacks.
        String token = b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(claims.toString()) + ".";
        return json("customToken", token, "refreshToken", UUID.randomUUID().toString().replace("-", ""));
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Each member of the account as a Firestore user document; counters already there are kept. */
    static void writeMembers(StubServer server, String account) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        JSONArray members = server.store.list("users", u -> u.optString("account").equals(account));
        WriteBatch batch = db.batch();
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            String id = m.optString("_id");
            Map<String, Object> doc = new LinkedHashMap<>();
            doc.put("uid", id);
            doc.put("name", fullName(m));
            doc.put("email", m.optString("email"));
            doc.put("phoneNumber", m.optString("mobile"));
            doc.put("photoUrl", m.optString("profile_pic_thumbnail"));
            doc.put("picColor", m.optString("pic_color", "#3F51B5"));
            doc.put("designations", StubServer.designations(m));
            doc.put("isManager", m.optBoolean("is_manager") || server.store.count("users",
                    u -> u.optString("manager_id").equals(id) && u.optString("account").equals(account)) > 0);
            doc.put("ancestors", ancestors(server, m));
            JSONObject manager = server.store.find("users", m.optString("manager_id"));
            Map<String, Object> managerDoc = new HashMap<>();
            if (manager != null) {
                managerDoc.put("id", manager.optString("_id"));
                managerDoc.put("name", fullName(manager));
                managerDoc.put("photoUrl", manager.optString("profile_pic_thumbnail"));
                managerDoc.put("designations", StubServer.designations(manager));
            }
            doc.put("manager", managerDoc);
            doc.put("deleted", m.optString("status").equals("demised"));
            doc.put("version", "2.0");
            DocumentSnapshot old = db.document(ROOT + account + "/users/" + id).get().getResult();
            doc.put("counters", old != null && old.exists() && old.get("counters") != null ? old.get("counters")
                    : json2map(json("closedTasksCount", 0, "openedTasksCount", 0, "projectsCount", 0,
                    "tasksCount", 0, "yetToStartTasksCount", 0)));
            batch.set(db.document(ROOT + account + "/users/" + id), doc);
        }
        batch.commit();
    }

    private static final Set<String> WATCHED = ConcurrentHashMap.newKeySet();

    static void watch(String account) {
        if (!WATCHED.add(account)) return;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(ROOT + account + "/tasks/").addSnapshotListener((s, e) -> recount(account));
        db.collection(ROOT + account + "/projects/").addSnapshotListener((s, e) -> recount(account));
    }

    /** Recomputes the counters from the stored tasks and writes the ones that changed. */
    @SuppressWarnings("unchecked")
    static synchronized void recount(String account) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        List<DocumentSnapshot> tasks = docs(account, "tasks", d -> true);
        WriteBatch batch = db.batch();
        boolean changed = false;
        for (DocumentSnapshot p : docs(account, "projects", d -> true)) {
            Map<String, Object> c = new HashMap<>(p.get("counters") instanceof Map ? (Map<String, Object>) p.get("counters") : new HashMap<>());
            c.putAll(count(tasks, t -> p.getId().equals(t.getString("project.id"))));
            if (!c.equals(p.get("counters"))) {
                batch.update(p.getReference(), "counters", c);
                changed = true;
            }
        }
        for (DocumentSnapshot u : docs(account, "users", d -> true)) {
            Map<String, Object> c = new HashMap<>(u.get("counters") instanceof Map ? (Map<String, Object>) u.get("counters") : new HashMap<>());
            c.putAll(count(tasks, t -> listHas(t, "assignees", u.getId())));
            c.put("projectsCount", (long) docs(account, "projects", p -> listHas(p, "users", u.getId())).size());
            if (!c.equals(u.get("counters"))) {
                batch.update(u.getReference(), "counters", c);
                changed = true;
            }
        }
        if (changed) batch.commit();
    }

    private static Map<String, Object> count(List<DocumentSnapshot> tasks, Predicate<DocumentSnapshot> of) {
        long total = 0, closed = 0, opened = 0, yetToStart = 0;
        for (DocumentSnapshot t : tasks) {
            if (!of.test(t)) continue;
            total++;
            String status = String.valueOf(t.getString("statusMap.primaryStatus"));
            if (Boolean.TRUE.equals(t.getBoolean("closed")) || status.equals("closed")) closed++;
            else if (status.equals("opened")) opened++;
            else if (status.equals("created")) yetToStart++;
        }
        Map<String, Object> c = new HashMap<>();
        c.put("tasksCount", total);
        c.put("closedTasksCount", closed);
        c.put("openedTasksCount", opened);
        c.put("yetToStartTasksCount", yetToStart);
        return c;
    }

    static String fullName(JSONObject m) {
        String first = m.optString("firstname", m.optString("firstName"));
        String last = m.optString("lastname", m.optString("lastName"));
        return last.isEmpty() ? first : first + " " + last;
    }

    /** The member's managers, nearest first, by "manager_id". */
    private static List<String> ancestors(StubServer server, JSONObject m) {
        List<String> out = new ArrayList<>();
        JSONObject at = server.store.find("users", m.optString("manager_id"));
        while (at != null && !out.contains(at.optString("_id"))) {
            out.add(at.optString("_id"));
            at = server.store.find("users", at.optString("manager_id"));
        }
        return out;
    }

    private static Map<String, Object> json2map(JSONObject o) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String k : o.keySet()) map.put(k, o.opt(k) instanceof Integer ? ((Integer) o.opt(k)).longValue() : o.opt(k));
        return map;
    }

    // ---- reading Firestore ----

    private static List<DocumentSnapshot> docs(String account, String collection, Predicate<DocumentSnapshot> keep) {
        List<DocumentSnapshot> out = new ArrayList<>();
        for (DocumentSnapshot d : FirebaseFirestore.getInstance().collection(ROOT + account + "/" + collection + "/").get().getResult().getDocuments()) {
            if (!Boolean.TRUE.equals(d.getBoolean("deleted")) && keep.test(d)) out.add(d);
        }
        out.sort((a, b) -> String.valueOf(a.getString("name")).compareToIgnoreCase(String.valueOf(b.getString("name"))));
        return out;
    }

    private static boolean listHas(DocumentSnapshot d, String field, String value) {
        Object v = d.get(field);
        return v instanceof List && ((List<?>) v).contains(value);
    }

    private static boolean visibleProject(DocumentSnapshot p, String userId) {
        return listHas(p, "users", userId);
    }

    private static boolean visibleTask(DocumentSnapshot t, String userId) {
        return listHas(t, "assignees", userId) || listHas(t, "projectMembers", userId)
                || userId.equals(t.getString("creator.id"));
    }

    private static boolean matches(DocumentSnapshot d, String key, String... fields) {
        if (key.isEmpty()) return true;
        for (String f : fields) {
            Object v = d.get(f);
            if (v != null && String.valueOf(v).toLowerCase(Locale.ROOT).contains(key.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    // ---- answers in the search index's shape ----

    private static JSONObject page(List<DocumentSnapshot> all, int from, int size, String kind) {
        JSONArray results = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + size); i++) results.put(source(all.get(i), kind));
        return json("matched_count", all.size(), "matched_results", results);
    }

    private static JSONObject source(DocumentSnapshot d, String kind) {
        JSONObject s = json("_id", d.getId(), "name", d.getString("name"));
        switch (kind) {
            case "projects":
                put(s, "projectDescription", d.get("projectDescription"));
                put(s, "status", d.get("status"));
                put(s, "color", d.get("color"));
                put(s, "counters", value(d.get("counters")));
                put(s, "tagsDetails", value(d.get("tagsDetails")));
                put(s, "startDate", date(d.get("startDate")));
                put(s, "endDate", date(d.get("endDate")));
                break;
            case "tasks":
                put(s, "statusMap", value(d.get("statusMap")));
                put(s, "priority", d.get("priority"));
                put(s, "endDate", date(d.get("endDate")));
                put(s, "assignees", value(d.get("assignees")));
                put(s, "tags", value(d.get("tags")));
                put(s, "tagsDetails", value(d.get("tagsDetails")));
                put(s, "assigneesDetails", value(d.get("assigneesDetails")));
                break;
            default:
                put(s, "uid", d.get("uid"));
                put(s, "photoUrl", d.get("photoUrl") == null ? "" : d.get("photoUrl"));
                put(s, "picColor", d.get("picColor"));
                put(s, "designations", value(d.get("designations")));
        }
        return s;
    }

    /** Firestore values as JSON: maps and lists recursively, timestamps as the index writes dates. */
    @SuppressWarnings("unchecked")
    private static Object value(Object v) {
        if (v instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) put(o, e.getKey(), value(e.getValue()));
            return o;
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object x : (List<Object>) v) a.put(value(x));
            return a;
        }
        return v instanceof Timestamp ? date(v) : v;
    }

    private static String date(Object v) {
        if (!(v instanceof Timestamp)) return null;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(((Timestamp) v).toDate());
    }

    private static JSONObject envelope(JSONObject user, Object result) {
        return ok("accountId", user.optString("account"), "userId", user.optString("_id"), "result", result);
    }

    private Object search(JSONObject user, JSONObject q) {
        String account = user.optString("account"), me = user.optString("_id");
        String key = q.optString("search_key").trim();
        List<DocumentSnapshot> projects = docs(account, "projects", d -> visibleProject(d, me) && matches(d, key, "name", "projectDescription"));
        List<DocumentSnapshot> tasks = docs(account, "tasks", d -> visibleTask(d, me) && matches(d, key, "name", "taskDescription"));
        List<DocumentSnapshot> people = docs(account, "users", d -> matches(d, key, "name", "designations"));
        if (q.optBoolean("top_results")) {
            return envelope(user, json("projects", page(projects, 0, TOP, "projects"), "tasks", page(tasks, 0, TOP, "tasks"),
                    "users", page(people, 0, TOP, "users")));
        }
        int from = q.optInt("pagination_index") * PAGE;
        switch (q.optString("index")) {
            case "projects": return envelope(user, page(projects, from, PAGE, "projects"));
            case "tasks": return envelope(user, page(tasks, from, PAGE, "tasks"));
            case "users": return envelope(user, page(people, from, PAGE, "users"));
            default: return fail("Unknown search index " + q.optString("index"));
        }
    }

    /** Items carrying any of the given tags (and, for tasks, in the given project). */
    private Object filter(JSONObject user, JSONObject q) {
        String account = user.optString("account"), me = user.optString("_id");
        List<String> tags = new ArrayList<>();
        String projectId = null;
        JSONArray filters = q.optJSONArray("filters");
        for (int i = 0; filters != null && i < filters.length(); i++) {
            JSONObject f = filters.optJSONObject(i);
            if (f.optString("field").equals("tags")) {
                JSONArray v = f.optJSONArray("value");
                for (int j = 0; v != null && j < v.length(); j++) tags.add(v.optString(j));
            } else if (f.optString("field").equals("project.id")) {
                projectId = f.optString("value");
            }
        }
        String project = projectId;
        Predicate<DocumentSnapshot> tagged = d -> {
            for (String t : tags) if (listHas(d, "tags", t)) return true;
            return false;
        };
        int from = q.optInt("pagination_index") * PAGE;
        switch (q.optString("index")) {
            case "projects_tag":
                return envelope(user, page(docs(account, "projects", d -> visibleProject(d, me) && tagged.test(d)), from, PAGE, "projects"));
            case "tasks_tag":
                return envelope(user, page(docs(account, "tasks", d -> visibleTask(d, me) && tagged.test(d)
                        && (project == null || project.equals(d.getString("project.id")))), from, PAGE, "tasks"));
            default:
                return fail("Unknown filter index " + q.optString("index"));
        }
    }

    /**
     * A new project with the source's details, tags and statuses under the new name, created by the
     * member; with copy_users its members, otherwise the member alone. The source's open tasks are
     * copied into it while duplicationInProgress is set.
     */
    @SuppressWarnings("unchecked")
    private Object cloneProject(JSONObject user, JSONObject q) {
        String account = user.optString("account"), me = user.optString("_id");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentSnapshot source = db.document(ROOT + account + "/projects/" + q.optString("doc_id")).get().getResult();
        if (source == null || !source.exists() || !visibleProject(source, me)) return fail("Project not found");
        String name = q.optString("cloned_project_name").trim();
        if (name.isEmpty()) return fail("Name can not be empty");
        boolean copyUsers = q.optBoolean("copy_users");

        Map<String, Object> copy = source.getData();
        Map<String, Object> creator = new HashMap<>();
        creator.put("id", me);
        creator.put("name", fullName(user));
        creator.put("photoUrl", user.optString("profile_pic_thumbnail"));
        copy.put("name", name);
        copy.put("nameLowerCase", name.toLowerCase(Locale.ROOT));
        copy.put("status", "opened");
        copy.put("readOnly", false);
        copy.put("creator", creator);
        copy.put("lastUpdatedBy", creator);
        copy.put("createdDate", FieldValue.serverTimestamp());
        copy.put("lastUpdated", FieldValue.serverTimestamp());
        copy.put("duplicationInProgress", true);
        if (!copyUsers) {
            List<Object> mine = new ArrayList<>();
            for (Object u : (List<Object>) copy.getOrDefault("usersDetails", new ArrayList<>())) {
                if (u instanceof Map && me.equals(((Map<String, Object>) u).get("id"))) mine.add(u);
            }
            copy.put("users", new ArrayList<>(java.util.Collections.singletonList(me)));
            copy.put("usersDetails", mine);
        }
        List<Object> users = (List<Object>) copy.get("users");
        com.google.firebase.firestore.DocumentReference target = db.collection(ROOT + account + "/projects/").document();

        List<DocumentSnapshot> tasks = docs(account, "tasks", d -> source.getId().equals(d.getString("project.id"))
                && !Boolean.TRUE.equals(d.getBoolean("closed")));
        long copied = 0;
        WriteBatch batch = db.batch();
        batch.set(target, copy);
        for (DocumentSnapshot t : tasks) {
            Map<String, Object> task = t.getData();
            Map<String, Object> projectRef = new HashMap<>((Map<String, Object>) task.getOrDefault("project", new HashMap<>()));
            projectRef.put("id", target.getId());
            projectRef.put("name", name);
            task.put("project", projectRef);
            task.put("projectMembers", users);
            task.put("createdDate", FieldValue.serverTimestamp());
            task.put("lastUpdated", FieldValue.serverTimestamp());
            batch.set(db.collection(ROOT + account + "/tasks/").document(), task);
            copied++;
        }
        Map<String, Object> counters = new HashMap<>((Map<String, Object>) copy.getOrDefault("counters", new HashMap<>()));
        counters.put("tasksCount", copied);
        counters.put("closedTasksCount", 0L);
        batch.update(target, "counters", counters, "duplicationInProgress", false);

        Map<String, Object> activity = new LinkedHashMap<>();
        activity.put("action", "clone");
        activity.put("component", "clone");
        activity.put("module", "project");
        activity.put("createdDate", FieldValue.serverTimestamp());
        activity.put("lastUpdated", FieldValue.serverTimestamp());
        activity.put("lastUpdatedBy", creator);
        Map<String, Object> projectRef = new HashMap<>();
        projectRef.put("id", target.getId());
        projectRef.put("name", name);
        activity.put("project", projectRef);
        Map<String, Object> data = new HashMap<>();
        data.put("id", source.getId());
        data.put("name", source.getString("name"));
        activity.put("data", data);
        batch.set(db.collection(ROOT + account + "/activities/").document(), activity);
        batch.commit().getResult();
        return ok("result", json("message", "Project duplicated", "doc_id", target.getId()));
    }
}
