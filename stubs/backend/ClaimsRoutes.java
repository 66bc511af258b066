// Stand-in for the backend's claims (reimbursement reports, the manager's decisions, trips to reimburse), generated reports and customer activity timeline endpoints.
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Collections (each record carries "account"):
 *   reimbursement_reports: a member's claims as the app sends them (the "payLoad" of
 *     reimbursement/user/reports/: temp_id, the report's fields and expense cards) plus user
 *     ({_id, firstname, lastname, name, designations}), user_id, appId, status (Pending, Approved,
 *     Rejected, Canceled), date and modified_on (dd-MM-yyyy HH:mm:ss), sequence (grows with each
 *     change; lists are paged on it) and approval_hierarchy: the submitter's managers, nearest
 *     first, each {_id, firstname, lastname, name, designations, status, date, comment}. A claim is
 *     Pending while an approver is; the last approval makes it Approved, a rejection Rejected.
 *   report_queries: an app's report definitions (app_id, name);
 *   generated_reports: the files made from them (query, name, extension, content); export_link is
 *     this server's mis/generated-files/{id}/, which answers the content.
 * Read from the other parts: users ("manager" names a member's manager), tracking_points (the
 * trips to reimburse: each tracking.started .. tracking.ended session of a member, as the
 * attendance part stores them) and reports (the app records, for a customer's activities).
 */
public class ClaimsRoutes implements StubServer.Routes {

    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    static final String POINT_TIME = "dd-MM-yyyy HH:mm:ss.SSS";
    static final int PAGE = 10;

    private Store store;
    private long sequence;

    @Override
    public void register(StubServer server) {
        store = server.store;
        server.post("reimbursement/user/reports/", this::userReports);
        server.post("reimbursement/user/action/", this::userAction);
        server.post("reimbursement/manager/reports/", this::managerReports);
        server.post("reimbursement/manager/action/", this::managerAction);
        server.post("reimbursement/report/", this::report);
        server.post("tracking/get-trips-to-reimburse/", this::tripsToReimburse);
        server.get("mis/mqueries/", this::reportQueries);
        server.get("mis/mgenerated-reports/{reportId}", this::generatedFiles);
        server.get("mis/generated-files/{id}/", this::generatedFile);
        server.post("customer-insight/mobile/activity-timeline/", this::activityTimeline);
    }

    // ---- the member's claims ----

    /** With "payLoad" the claim is submitted (or submitted again); without, the member's claims. */
    private Object userReports(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        JSONObject payLoad = data.optJSONObject("payLoad");
        if (payLoad != null) return ok("result", json("report", submit(me, payLoad, data.optString("appId"))));

        JSONArray claims = page(store.list("reimbursement_reports",
                r -> r.optString("user_id").equals(me.optString("_id")) && matches(r, data.optJSONObject("filters"))),
                data.optString("sequence"));
        return ok("result", json("reports", claims));
    }

    private JSONObject submit(JSONObject me, JSONObject payLoad, String appId) {
        JSONObject claim = null;
        if (!payLoad.optString("_id").isEmpty()) claim = store.find("reimbursement_reports", payLoad.optString("_id"));
        if (claim == null && !payLoad.optString("temp_id").isEmpty()) {
            claim = store.findBy("reimbursement_reports", "temp_id", payLoad.optString("temp_id"));
        }
        if (claim != null && !claim.optString("user_id").equals(me.optString("_id"))) {
            throw new StubServer.Reply(200, fail("This claim is not yours"));
        }
        JSONObject fields = StubServer.parse(payLoad.toString());
        fields.remove("sync_status");
        put(fields, "status", "Pending");
        put(fields, "user", person(me));
        put(fields, "user_id", me.optString("_id"));
        put(fields, "account", me.optString("account"));
        put(fields, "appId", appId.isEmpty() ? payLoad.optString("appId") : appId);
        put(fields, "approval_hierarchy", approvers(me));
        put(fields, "modified_on", now());
        put(fields, "sequence", ++sequence);
        if (claim == null) {
            put(fields, "date", now());
            fields.remove("_id");
            claim = store.insert("reimbursement_reports", fields);
        } else {
            claim = store.update("reimbursement_reports", claim.optString("_id"), fields);
        }
        // A member with no manager has no one to wait for.
        if (claim.optJSONArray("approval_hierarchy").length() == 0) {
            claim = store.update("reimbursement_reports", claim.optString("_id"), json("status", "Approved"));
        }
        return claim;
    }

    /** The member cancels a claim that no one has decided yet. */
    private Object userAction(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        JSONObject claim = store.find("reimbursement_reports", data.optString("reportId"));
        if (claim == null || !claim.optString("user_id").equals(me.optString("_id"))) return fail("No such claim");
        if (!data.optString("status").equals("Canceled")) return fail("Unknown action");
        if (!claim.optString("status").equals("Pending")) return fail("This claim is already " + claim.optString("status"));
        JSONArray hierarchy = claim.optJSONArray("approval_hierarchy");
        JSONObject entry = person(me);
        put(entry, "status", "Canceled");
        put(entry, "date", now());
        hierarchy.put(entry);
        return ok("result", store.update("reimbursement_reports", claim.optString("_id"), json("status", "Canceled",
                "approval_hierarchy", hierarchy, "modified_on", now(), "sequence", ++sequence)));
    }

    /** One claim, for its owner or one of its approvers. */
    private Object report(Request req) {
        JSONObject me = req.requireUser();
        JSONObject claim = store.find("reimbursement_reports", req.json().optString("reportId"));
        if (claim == null || !(claim.optString("user_id").equals(me.optString("_id")) || approverIndex(claim, me) >= 0)) {
            return fail("No such claim");
        }
        return ok("result", claim);
    }

    // ---- the manager ----

    /** The claims that have reached the manager: waiting for them or already decided by them. */
    private Object managerReports(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        return ok("result", page(store.list("reimbursement_reports", r -> reached(r, me) && matches(r, data.optJSONObject("filters"))),
                data.optString("sequence")));
    }

    private Object managerAction(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        JSONObject claim = store.find("reimbursement_reports", data.optString("reportId"));
        if (claim == null) return fail("No such claim");
        int index = approverIndex(claim, me);
        if (index < 0 || index != currentApprover(claim) || !claim.optString("status").equals("Pending")) {
            return fail("This claim is not waiting for you");
        }
        String status = data.optString("status");
        if (!status.equals("Approved") && !status.equals("Rejected")) return fail("Unknown action");
        JSONArray hierarchy = claim.optJSONArray("approval_hierarchy");
        JSONObject entry = hierarchy.optJSONObject(index);
        put(entry, "status", status);
        put(entry, "date", now());
        if (data.has("comment")) put(entry, "comment", data.optString("comment"));
        String claimStatus = status.equals("Rejected") ? "Rejected" : index == hierarchy.length() - 1 ? "Approved" : "Pending";
        return ok("result", store.update("reimbursement_reports", claim.optString("_id"), json("status", claimStatus,
                "approval_hierarchy", hierarchy, "modified_on", now(), "sequence", ++sequence)));
    }

    /** The submitter's managers, nearest first, each waiting (Pending). */
    private JSONArray approvers(JSONObject member) {
        JSONArray chain = new JSONArray();
        List<String> seen = new ArrayList<>();
        seen.add(member.optString("_id"));
        JSONObject manager = store.find("users", member.optString("manager"));
        while (manager != null && !seen.contains(manager.optString("_id"))) {
            seen.add(manager.optString("_id"));
            JSONObject entry = person(manager);
            put(entry, "status", "Pending");
            chain.put(entry);
            manager = store.find("users", manager.optString("manager"));
        }
        return chain;
    }

    private static int approverIndex(JSONObject claim, JSONObject me) {
        JSONArray hierarchy = claim.optJSONArray("approval_hierarchy");
        for (int i = 0; hierarchy != null && i < hierarchy.length(); i++) {
            JSONObject entry = hierarchy.optJSONObject(i);
            if (entry.optString("_id").equals(me.optString("_id")) && !entry.optString("status").equals("Canceled")) return i;
        }
        return -1;
    }

    /** The first approver still to decide, or -1. */
    private static int currentApprover(JSONObject claim) {
        JSONArray hierarchy = claim.optJSONArray("approval_hierarchy");
        for (int i = 0; hierarchy != null && i < hierarchy.length(); i++) {
            if (hierarchy.optJSONObject(i).optString("status").equals("Pending")) return i;
        }
        return -1;
    }

    private static boolean reached(JSONObject claim, JSONObject me) {
        int index = approverIndex(claim, me);
        if (index < 0) return false;
        String status = claim.optJSONArray("approval_hierarchy").optJSONObject(index).optString("status");
        return !status.equals("Pending") || (index == currentApprover(claim) && claim.optString("status").equals("Pending"));
    }

    // ---- trips ----

    /**
     * The member's tracked trips (newest first) that no claim of theirs includes yet; "sequence"
     * is the _id of the last trip of the previous page.
     */
    private Object tripsToReimburse(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        List<String> claimed = new ArrayList<>();
        JSONArray claims = store.list("reimbursement_reports", r -> r.optString("user_id").equals(me.optString("_id"))
                && !r.optString("status").equals("Canceled") && !r.optString("status").equals("Rejected"));
        for (int i = 0; i < claims.length(); i++) collectTripIds(claims.opt(i), claimed);

        JSONArray points = store.list("tracking_points", p -> p.optString("user").equals(me.optString("_id"))
                && p.optJSONObject("location") != null && !p.optString("trackingType").equals("attendance"));
        List<JSONObject> trips = trips(points);
        JSONArray result = new JSONArray();
        boolean after = data.optString("sequence").isEmpty();
        for (int i = trips.size() - 1; i >= 0 && result.length() < PAGE; i--) {
            JSONObject trip = trips.get(i);
            if (!after) {
                after = trip.optString("_id").equals(data.optString("sequence"));
                continue;
            }
            if (!claimed.contains(trip.optString("_id"))) result.put(trip);
        }
        return ok("result", result);
    }

    /** Every tracking.started .. tracking.ended session becomes a trip named by its start point. */
    private static List<JSONObject> trips(JSONArray points) {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) sorted.add(points.optJSONObject(i));
        sorted.sort((a, b) -> Long.compare(time(a.optString("at")), time(b.optString("at"))));
        List<JSONObject> trips = new ArrayList<>();
        JSONObject start = null, previous = null;
        double distance = 0;
        for (JSONObject p : sorted) {
            String event = p.optString("event");
            if (event.equals("tracking.started")) {
                start = p;
                distance = 0;
            } else if (start != null && previous != null) {
                distance += meters(previous, p);
            }
            if (event.equals("tracking.ended") && start != null) {
                trips.add(json("_id", start.optString("_id"), "type", "trip", "trip_date", start.optString("at").substring(0, 10),
                        "start_date", start.optString("at"), "end_date", p.optString("at"), "total_distance", Math.round(distance),
                        "start_point", json("address", start.optString("address"), "location", start.optJSONObject("location")),
                        "end_point", json("address", p.optString("address"), "location", p.optJSONObject("location"))));
                start = null;
            }
            previous = p;
        }
        return trips;
    }

    /** The trip ids a claim holds: any "_id" of an object with type "trip", at any depth. */
    private static void collectTripIds(Object value, List<String> ids) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.optString("type").equals("trip")) ids.add(object.optString("_id"));
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) collectTripIds(object.opt(keys.next()), ids);
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) collectTripIds(((JSONArray) value).opt(i), ids);
        }
    }

    private static double meters(JSONObject a, JSONObject b) {
        JSONArray ca = a.optJSONObject("location").optJSONArray("coordinates");
        JSONArray cb = b.optJSONObject("location").optJSONArray("coordinates");
        double lat1 = Math.toRadians(ca.optDouble(1)), lat2 = Math.toRadians(cb.optDouble(1));
        double dLat = lat2 - lat1, dLng = Math.toRadians(cb.optDouble(0) - ca.optDouble(0));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // ---- generated reports ----

    private Object reportQueries(Request req) {
        JSONObject me = req.requireUser();
        String appId = req.query("app_id");
        return json("result", store.list("report_queries", q -> q.optString("account").equals(me.optString("account"))
                && q.optString("app_id").equals(appId)));
    }

    /** One query's files, newest first: "offset" of them from the "start"th (counting from 1). */
    private Object generatedFiles(Request req) {
        JSONObject me = req.requireUser();
        String reportId = req.param("reportId");
        JSONArray files = store.list("generated_reports", f -> f.optString("account").equals(me.optString("account"))
                && f.optString("query").equals(reportId));
        int start = Math.max(1, parseInt(req.query("start"), 1));
        int offset = parseInt(req.query("offset"), PAGE);
        String base = "http://" + req.header("Host") + "/";
        JSONArray result = new JSONArray();
        for (int i = files.length() - start; i >= 0 && result.length() < offset; i--) {
            JSONObject file = files.optJSONObject(i);
            result.put(json("_id", file.optString("_id"), "name", file.optString("name"), "extension", file.optString("extension"),
                    "export_link", base + "mis/generated-files/" + file.optString("_id") + "/"));
        }
        JSONObject query = store.find("report_queries", reportId);
        return json("_id", reportId, "name", query == null ? "" : query.optString("name"), "result", result);
    }

    private Object generatedFile(Request req) {
        JSONObject file = store.find("generated_reports", req.param("id"));
        if (file == null) return new StubServer.Reply(404, fail("No such file"));
        return file.optString("content").getBytes(StandardCharsets.UTF_8);
    }

    // ---- a customer's or contact's activities ----

    /**
     * What happened around one record (subject_id of the app subject_app_id): its own creation and
     * changes, and those of the records of other apps that name it in a field, newest first,
     * paged after "seq_id".
     */
    private Object activityTimeline(Request req) {
        JSONObject me = req.requireUser();
        JSONObject data = req.json();
        String subjectId = data.optString("subject_id");
        JSONObject subject = store.find("reports", subjectId);
        if (subject == null || !subject.optString("account").equals(me.optString("account"))) return fail("No such record");
        List<JSONObject> activities = new ArrayList<>();
        JSONArray records = store.list("reports", r -> r.optString("account").equals(me.optString("account"))
                && (r.optString("_id").equals(subjectId) || names(r, subjectId)));
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            JSONObject app = store.find("apps", record.optString("appId"));
            String appName = app == null ? "" : app.optString("appname");
            activities.add(activity(record, subject, appName, "Created", record.optString("created_on"), ""));
            JSONObject nodes = record.optJSONObject("nodes");
            for (Iterator<String> keys = nodes == null ? new ArrayList<String>().iterator() : nodes.keys(); keys.hasNext(); ) {
                JSONObject node = nodes.optJSONObject(keys.next());
                activities.add(activity(record, subject, appName, node.optString("status").equals("done") ? "Completed" : "Updated",
                        node.optString("modified_on"), stageName(app, node.optString("stageId"))));
            }
        }
        activities.sort((a, b) -> Long.compare(time(b.optString("created_at")), time(a.optString("created_at"))));
        JSONArray result = new JSONArray();
        boolean after = data.optString("seq_id").isEmpty() || data.isNull("seq_id");
        for (JSONObject activity : activities) {
            if (!after) {
                after = activity.optString("seq_id").equals(data.optString("seq_id"));
                continue;
            }
            if (result.length() < PAGE) result.put(activity);
        }
        return ok("result", result);
    }

    private static JSONObject activity(JSONObject record, JSONObject subject, String appName, String action, String at, String stage) {
        JSONObject user = record.optJSONObject("user");
        return json("seq_id", record.optString("_id") + "-" + action + "-" + at, "created_at", at, "action_type_lbl", action,
                "app_name", appName, "stage_name", stage, "report_id", record.optString("_id"),
                "subject", json("_id", subject.optString("_id"), "name", displayName(subject)),
                "user", user == null ? JSONObject.NULL : json("_id", user.optString("_id"), "name", user.optString("name"),
                        "designations", StubServer.designation(user)));
    }

    private static boolean names(Object value, String id) {
        if (value instanceof String) return value.equals(id);
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (id.equals(object.optString("_id"))) return true;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("_id") && names(object.opt(key), id)) return true;
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) if (names(((JSONArray) value).opt(i), id)) return true;
        }
        return false;
    }

    private static String displayName(JSONObject record) {
        if (!record.optString("name").isEmpty()) return record.optString("name");
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            Object value = record.opt(keys.next());
            if (value instanceof JSONObject && ((JSONObject) value).has("firstName")) {
                return (((JSONObject) value).optString("firstName") + " " + ((JSONObject) value).optString("lastName")).trim();
            }
        }
        return "";
    }

    private static String stageName(JSONObject app, String stageId) {
        JSONArray stages = app == null ? null : app.optJSONArray("stages");
        for (int i = 0; stages != null && i < stages.length(); i++) {
            if (stages.optJSONObject(i).optString("_id").equals(stageId)) return stages.optJSONObject(i).optString("lbl");
        }
        return "";
    }

    // ---- helpers ----

    /** Newest first (by sequence), PAGE of them, after the claim whose sequence is given. */
    private static JSONArray page(JSONArray claims, String after) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < claims.length(); i++) list.add(claims.optJSONObject(i));
        list.sort((a, b) -> Long.compare(b.optLong("sequence"), a.optLong("sequence")));
        JSONArray page = new JSONArray();
        long cursor = after.isEmpty() ? Long.MAX_VALUE : parseLong(after);
        for (JSONObject claim : list) {
            if (claim.optLong("sequence") < cursor && page.length() < PAGE) page.put(claim);
        }
        return page;
    }

    /** Filters as the app's filter screen sends them: {key: value or [values or {_id}]}, all must match. */
    private static boolean matches(JSONObject claim, JSONObject filters) {
        if (filters == null) return true;
        for (Iterator<String> keys = filters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object wanted = filters.opt(key);
            String have = claim.optString(key);
            if (wanted instanceof JSONArray) {
                boolean any = ((JSONArray) wanted).length() == 0;
                for (int i = 0; i < ((JSONArray) wanted).length(); i++) {
                    Object w = ((JSONArray) wanted).opt(i);
                    String value = w instanceof JSONObject ? ((JSONObject) w).optString("_id") : String.valueOf(w);
                    if (value.equalsIgnoreCase(have)) any = true;
                }
                if (!any) return false;
            } else if (!String.valueOf(wanted).equalsIgnoreCase(have)) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject person(JSONObject user) {
        String name = (user.optString("firstname") + " " + user.optString("lastname")).trim();
        return json("_id", user.optString("_id"), "firstname", user.optString("firstname"), "lastname", user.optString("lastname"),
                "name", name, "designations", StubServer.designation(user));
    }

    private static String now() {
        return new SimpleDateFormat(STAMP, Locale.US).format(new Date());
    }

    private static long time(String stamp) {
        for (String pattern : new String[]{POINT_TIME, STAMP}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(stamp).getTime();
            } catch (Exception e) {
                // next pattern
            }
        }
        return 0;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }
}
