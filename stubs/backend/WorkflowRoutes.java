// Stand-in for the backend's endpoints of the generic app engine: an app's records, their stage nodes and actions, dropdown options, assignees, monitors and members.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.fail;
import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * Records of an app live in "reports" (as CoreRoutes keeps the offline uploads): appId, account,
 * user (the creator, as the list rows read it: {_id, name, ...}), temporary_report_id, record_version, created_on / modified_on
 * and date (the day it was created, as the details page reads it) (dd-MM-yyyy HH:mm:ss), repId (its number in the app), repName
 * (the value of the app's summary leftTopLbl field), sequence (grows with each change; the list is paged on it), status
 * ("open" / "closed"), isEditable, members (ids added from the report's info screen), and either
 * the fields of a plain record (sent as "payLoad") or the workflow's stage nodes: "nodes" keyed by
 * node id ({_id, stageId, parentId, user, status, modified_on, stageActions, <fieldId>: value})
 * and "leafNodes", the ids of the nodes no other node names as parentId.
 *
 * calrono/manage-app-data/ takes either {payLoad, appId} (the record's fields, _id when editing)
 * or {nodes, appId, _id | temporary_report_id}. A node without _id is new (its temp_id names it
 * until then; a parentId naming a temp_id is resolved). A node whose last stage action leads out of
 * the stage whose button holds it (to the action's "currentStageId", or to "nextStageId" when the
 * assignee was picked on the device) stays in that stage as "done", and an open node of the new
 * stage comes below it (parents [its id], sourceStageActionId the action's _id), held by the
 * assignee of an assign action (picked on the device as "to", else the one the action's rule
 * names: creator, self, manager, users) or else by the node's own user. An assign within the stage hands the node over. A node with status "close", inLastStage,
 * or a last action "close" closes the record. With matchRule, nothing is stored: the answer is
 * the first serverCondition rule of the pressed button (buttonId, looked up in the app's stages in
 * "apps") whose conditions the sent nodes meet. Both answer {"result": {"reports": record}}. Records
 * keep the choices of dd and multiSelect fields as the option ids the app sends, and every answer
 * that holds a record gives them back as the options. The
 * new files of a media value come as parts named by their filepath on the device: each is kept and
 * its filepath becomes the URL it is served from (calrono/app-files/{id}/).
 *
 * calrono/get-app-data/ lists an app's records of the caller's organisation, newest first, 20 a
 * page (after "sequence" or "seq_id" when given, with loadOnScroll), narrowed by "filters"
 * ({filterId: [picked {_id, name}, or for a date filter {type} presets and {from, to} ranges]},
 * the filter's field looked up in the app's "filters": a user filter without one names the
 * creator, a date filter without one created_on),
 * "filter_tags" and "search_key" (a search echoes the key and answers each record as {report,
 * search_matches: [{lbl, value}]}, the fields that hold it); with reportId it answers that record
 * alone. With "offline" (the offline sync) it answers {new, updated, deleted, pagination: {offset}},
 * the records after the offset, 20 a page, oldest first.
 * calrono/get-monitors/ answers one value per monitor of the app: a count of the (filtered) records,
 * of those whose open node is in the monitor's stage_id when it names one, or the sum of its
 * field's values when it has "field".
 * calrono/get-dropdown-options/ answers {"options"}: for source "app" the records of the app
 * sourceId (each with name = the value of fieldId, or of the dropdown field's display_field_id), for
 * source "system" "users" the organisation's members, else the options of the list whose
 * sourceId it is ("lists": "options" or "data"); searchKeyword narrows by name, seq_id pages. With
 * "offline" it answers {options: {new, updated, deleted}, pagination: {offset}}, 20 a page.
 * The source id is read from "sourceId", or from "appId" when there is no "sourceId" (as the
 * dropdown-API fields send it).
 */
public class WorkflowRoutes implements StubServer.Routes {

    static final String STAMP = "dd-MM-yyyy HH:mm:ss";
    static final int PAGE = 20;

    private Store store;
    private long sequence;
    /** The registered instance, whose saveRecord CoreRoutes' offline upload shares. */
    static WorkflowRoutes shared;

    @Override
    public void register(StubServer server) {
        this.store = server.store;
        server.post("calrono/get-app-data/", this::appData);
        server.post("calrono/manage-app-data/", this::manageAppData);
        server.get("calrono/app-files/{id}/", this::appFile);
        shared = this;
        server.post("calrono/delete-report/", this::deleteReport);
        server.post("calrono/get-monitors/", this::monitors);
        server.post("calrono/get-dropdown-options/", this::dropdownOptions);
        server.post("calrono/fetch-node-details/", this::nodeDetails);
        server.post("calrono/get-assign-list/", this::assignList);
        server.post("example/get-filter-options/", this::filterOptions);
        server.post("calrono/get-report-members/", this::reportMembers);
        server.post("calrono/report-members/", this::addReportMembers);
        server.post("calrono/update-due-date/", this::updateDueDate);
        server.post("calrono/get-workflow-actions/", this::comments);
        server.post("calrono/workflow-action/", this::comment);
    }

    // ---- records ----

    private Object appData(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String appId = data.optString("appId");
        if (!data.optString("reportId").isEmpty()) {
            JSONObject report = findReport(data.optString("reportId"));
            if (report == null || !report.optString("account").equals(user.optString("account"))) {
                return fail("This record is no longer available");
            }
            return ok("result", withChoices(report, user));
        }
        JSONObject app = app(appId);
        List<JSONObject> matches = new ArrayList<>();
        JSONArray all = store.list("reports", r -> r.optString("appId").equals(appId)
                && r.optString("account").equals(user.optString("account")));
        for (int i = 0; i < all.length(); i++) {
            JSONObject report = all.optJSONObject(i);
            if (matchesFilters(report, app, data.optJSONObject("filters"), data.optJSONArray("filter_tags"))
                    && matchesSearch(report, data.optString("search_key"))) {
                matches.add(withChoices(report, user));
            }
        }
        if (data.optBoolean("offline")) return ok("result", offlinePage(matches, data.optJSONObject("pagination")));
        matches.sort((a, b) -> Long.compare(b.optLong("sequence"), a.optLong("sequence")));
        String after = data.optString("sequence", data.optString("seq_id"));
        JSONArray page = new JSONArray();
        for (JSONObject report : matches) {
            if (!after.isEmpty() && report.optLong("sequence") >= Long.parseLong(after)) continue;
            if (page.length() == PAGE) break;
            page.put(report);
        }
        JSONObject result = json("reports", page, "loadOnScroll", !after.isEmpty());
        if (data.has("search_key")) {
            // A search answers each record with the fields that matched: {report, search_matches: [{lbl, value}]}.
            JSONArray found = new JSONArray();
            for (int i = 0; i < page.length(); i++) {
                found.put(json("report", page.optJSONObject(i), "search_matches", searchMatches(page.optJSONObject(i), app, data.optString("search_key"))));
            }
            put(result, "reports", found);
            put(result, "search_key", data.optString("search_key"));
        }
        return ok("result", result);
    }

    private Object manageAppData(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        if (data.has("payLoad")) {
            return ok("result", json("reports", savePayload(user, data.optString("appId"), data.optJSONObject("payLoad"))));
        }
        JSONArray nodes = data.optJSONArray("nodes");
        if (nodes == null) return fail("Nothing to save");
        if (data.optInt("matchRule") == 1) {
            JSONObject rule = matchRule(data.optString("appId"), nodes);
            return rule == null ? fail("No rule matches this record") : ok("result", json("rule", rule));
        }
        return ok("result", json("reports", withChoices(saveRecord(user, data, req), user)));
    }

    /** Saves {nodes, appId, _id | temporary_report_id} with the files sent beside it (manage-app-data, and each offline upload); returns the stored record. */
    JSONObject saveRecord(JSONObject user, JSONObject data, Request req) {
        JSONObject report = data.optString("_id").isEmpty() ? findReport(data.optString("temporary_report_id"))
                : findReport(data.optString("_id"));
        if (report == null) {
            report = newReport(user, data.optString("appId"), data.optString("temporary_report_id"));
        }
        JSONArray nodes = data.optJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) keepFiles(nodes.optJSONObject(i), req);
        saveNodes(report, nodes, user);
        return store(report);
    }

    /** A media value's new files come as parts named by their path on the device: each is kept and named by the URL it is served from. */
    private void keepFiles(JSONObject node, Request req) {
        for (Iterator<String> keys = node.keys(); keys.hasNext(); ) {
            JSONArray files = node.optJSONArray(keys.next());
            for (int i = 0; files != null && i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                StubServer.Part part = file == null ? null : req.file(file.optString("filepath"));
                if (part == null) continue;
                JSONObject kept = store.insert("app_files", json("filename", file.optString("filename", part.filename),
                        "data", java.util.Base64.getEncoder().encodeToString(part.bytes)));
                put(file, "filepath", System.getProperty("calrono.baseUrl") + "calrono/app-files/" + kept.optString("_id") + "/");
                put(file, "filesize", part.bytes.length);
                file.remove("mode");
                file.remove("local");
            }
        }
    }

    private Object appFile(Request req) {
        JSONObject file = store.find("app_files", req.param("id"));
        if (file == null) return new StubServer.Reply(404, fail("No such file"));
        String type = java.net.URLConnection.guessContentTypeFromName(file.optString("filename"));
        return new StubServer.Reply(200, type == null ? "application/octet-stream" : type, java.util.Base64.getDecoder().decode(file.optString("data")));
    }

    private JSONObject savePayload(JSONObject user, String appId, JSONObject payload) {
        JSONObject report = findReport(payload.optString("_id"));
        if (report == null) report = findReport(payload.optString("temporary_report_id"));
        if (report == null) report = newReport(user, appId, payload.optString("temporary_report_id"));
        JSONArray actions = report.optJSONArray("stageActions");
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.equals("_id") && !key.equals("record_version") && !key.equals("stageActions")) {
                put(report, key, payload.opt(key));
            }
        }
        JSONArray sent = payload.optJSONArray("stageActions");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            if (actions == null) actions = new JSONArray();
            actions.put(withId(sent.optJSONObject(i)));
        }
        if (actions != null) put(report, "stageActions", actions);
        return store(report);
    }

    private JSONObject newReport(JSONObject user, String appId, String temporaryId) {
        JSONObject report = json("appId", appId, "account", user.optString("account"), "user", member(user.optString("_id")),
                "created_on", now(), "date", now(), "repId", String.valueOf(store.count("reports", r -> r.optString("appId").equals(appId)) + 1), "record_version", 0, "status", "open", "isEditable", true,
                "nodes", new JSONObject(), "leafNodes", new JSONArray(), "members", new JSONArray());
        if (!temporaryId.isEmpty()) put(report, "temporary_report_id", temporaryId);
        return report;
    }

    /** Stamps the record as changed and stores it (inserting it when new); returns the stored copy. */
    private JSONObject store(JSONObject report) {
        JSONObject summary = app(report.optString("appId")) == null ? null : app(report.optString("appId")).optJSONObject("summary_fields");
        List<Object> name = values(report, summary == null || summary.optJSONObject("leftTopLbl") == null ? null : summary.optJSONObject("leftTopLbl").optString("_id"));
        if (!name.isEmpty()) put(report, "repName", text(name.get(0)));
        put(report, "modified_on", now());
        put(report, "record_version", report.optInt("record_version") + 1);
        synchronized (this) {
            put(report, "sequence", ++sequence);
        }
        if (report.optString("_id").isEmpty()) {
            return store.insert("reports", report);
        }
        return store.update("reports", report.optString("_id"), report);
    }

    private void saveNodes(JSONObject report, JSONArray sent, JSONObject sender) {
        JSONObject nodes = report.optJSONObject("nodes");
        if (nodes == null) put(report, "nodes", nodes = new JSONObject());
        Map<String, String> ids = new HashMap<>();
        List<JSONObject> saved = new ArrayList<>();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject node = sent.optJSONObject(i);
            String id = node.optString("_id");
            JSONObject stored = nodes.optJSONObject(id);
            if (id.isEmpty() || stored == null) {
                id = store.newId();
                stored = json("_id", id, "status", "open");
            }
            if (!node.optString("temp_id").isEmpty()) ids.put(node.optString("temp_id"), id);
            Iterator<String> keys = node.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("_id") && !key.equals("temp_id") && !key.equals("buttonId")) put(stored, key, node.opt(key));
            }
            JSONArray actions = stored.optJSONArray("stageActions");
            for (int a = 0; actions != null && a < actions.length(); a++) withId(actions.optJSONObject(a));
            put(stored, "modified_on", now());
            put(nodes, id, stored);
            saved.add(stored);
        }
        JSONObject app = app(report.optString("appId"));
        for (JSONObject node : saved) {
            if (ids.containsKey(node.optString("parentId"))) put(node, "parentId", ids.get(node.optString("parentId")));
            JSONArray actions = node.optJSONArray("stageActions");
            JSONObject last = actions == null || actions.length() == 0 ? null : actions.optJSONObject(actions.length() - 1);
            String action = last == null ? "" : last.optString("action", last.optString("type"));
            // The stage the node was filled in: the one whose button holds the action. The device
            // has already put the stage the action leads to in the node ("currentStageId" of the
            // action, or "nextStageId" when the assignee was picked on the device).
            String origin = stageOf(app, last == null ? "" : last.optString("actionId"));
            String target = !node.optString("nextStageId").isEmpty() ? node.optString("nextStageId")
                    : last == null ? "" : last.optString("currentStageId");
            if (node.optString("status").equals("close") || node.optBoolean("inLastStage") || action.equals("close")) {
                put(node, "status", "closed");
                put(report, "status", "closed");
                put(report, "workflowStatus", "close");
            } else if (last != null && !action.equals("save") && !origin.isEmpty() && !target.isEmpty() && !target.equals(origin)) {
                String childId = store.newId();
                JSONObject holder = action.equals("assign") ? assignee(report, last, sender) : null;
                put(nodes, childId, json("_id", childId, "stageId", target, "parentId", node.optString("_id"),
                        "parents", new JSONArray().put(node.optString("_id")), "sourceStageActionId", last.optString("_id"),
                        "user", holder != null ? holder : node.optJSONObject("user") != null ? node.optJSONObject("user") : member(sender.optString("_id")),
                        "status", "open", "modified_on", now()));
                put(node, "stageId", origin);
                put(node, "status", "done");
                node.remove("nextStageId");
            } else if (action.equals("assign")) {
                JSONObject holder = assignee(report, last, sender);
                if (holder != null) put(node, "user", holder);
                put(node, "status", "open");
            }
        }
        JSONArray leaves = new JSONArray();
        Set<String> parents = new HashSet<>();
        for (Iterator<String> it = nodes.keys(); it.hasNext(); ) parents.add(nodes.optJSONObject(it.next()).optString("parentId"));
        for (Iterator<String> it = nodes.keys(); it.hasNext(); ) {
            String id = it.next();
            if (!parents.contains(id)) leaves.put(id);
        }
        put(report, "leafNodes", leaves);
    }

    /**
     * Who holds a node that an assign action moved: the member picked on the device ("to"), else the
     * action's own rule in the app (its first "to" entry: creator, self/assigner, manager, or named
     * users of a user or group entry).
     */
    private JSONObject assignee(JSONObject report, JSONObject stageAction, JSONObject sender) {
        Object picked = stageAction.opt("to");
        if (picked instanceof JSONArray && ((JSONArray) picked).length() > 0) return member(((JSONArray) picked).optString(0));
        if (picked instanceof String && !((String) picked).isEmpty()) return member((String) picked);
        JSONObject defined = findAction(app(report.optString("appId")), stageAction.optString("actionId"));
        JSONObject rule = defined == null || defined.optJSONArray("to") == null ? null : defined.optJSONArray("to").optJSONObject(0);
        if (rule == null) return null;
        switch (rule.optString("type")) {
            case "creator":
                return report.optJSONObject("user");
            case "self":
            case "assigner":
                return member(sender.optString("_id"));
            case "manager":
                return member(sender.optString("manager"));
            default:
                JSONArray users = rule.optJSONArray("users");
                return users == null || users.length() == 0 ? null
                        : member(users.opt(0) instanceof JSONObject ? users.optJSONObject(0).optString("_id") : users.optString(0));
        }
    }

    /** The stage whose buttons hold the action, or "". */
    private static String stageOf(JSONObject app, String actionId) {
        JSONArray stages = app == null ? null : app.optJSONArray("stages");
        for (int i = 0; stages != null && i < stages.length(); i++) {
            JSONObject only = json("stages", new JSONArray().put(stages.optJSONObject(i)));
            if (findAction(only, actionId) != null) return stages.optJSONObject(i).optString("_id");
        }
        return "";
    }

    /** An action of one of the app's stage buttons (or their action buttons) by its _id. */
    private static JSONObject findAction(JSONObject app, String actionId) {
        JSONArray stages = app == null ? null : app.optJSONArray("stages");
        for (int i = 0; stages != null && i < stages.length(); i++) {
            List<JSONObject> buttons = new ArrayList<>();
            JSONArray defined = stages.optJSONObject(i).optJSONArray("buttons");
            for (int b = 0; defined != null && b < defined.length(); b++) {
                buttons.add(defined.optJSONObject(b));
                JSONArray combo = defined.optJSONObject(b).optJSONArray("actionButtons");
                for (int c = 0; combo != null && c < combo.length(); c++) buttons.add(combo.optJSONObject(c));
            }
            for (JSONObject button : buttons) {
                JSONArray rules = button.optJSONArray("rules");
                for (int r = 0; rules != null && r < rules.length(); r++) {
                    JSONArray actions = rules.optJSONObject(r).optJSONArray("actions");
                    for (int a = 0; actions != null && a < actions.length(); a++) {
                        if (actions.optJSONObject(a).optString("_id").equals(actionId)) return actions.optJSONObject(a);
                    }
                }
            }
        }
        return null;
    }

    private Object deleteReport(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONObject report = findReport(data.optString("record_id"));
        if (report == null || !report.optString("account").equals(user.optString("account"))) {
            return fail("This record is no longer available");
        }
        store.delete("reports", report.optString("_id"));
        return ok("result", json("deleted_reports", new JSONArray().put(data.optString("record_id"))));
    }

    // ---- rules ----

    private JSONObject matchRule(String appId, JSONArray nodes) {
        JSONObject app = app(appId);
        JSONObject values = new JSONObject();
        String buttonId = "";
        String stageId = "";
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            for (Iterator<String> it = node.keys(); it.hasNext(); ) {
                String key = it.next();
                put(values, key, node.opt(key));
            }
            if (!node.optString("buttonId").isEmpty()) buttonId = node.optString("buttonId");
            if (!node.optString("stageId").isEmpty()) stageId = node.optString("stageId");
        }
        JSONObject button = null;
        JSONArray stages = app == null ? null : app.optJSONArray("stages");
        for (int i = 0; stages != null && i < stages.length(); i++) {
            JSONArray buttons = stages.optJSONObject(i).optJSONArray("buttons");
            for (int b = 0; buttons != null && b < buttons.length(); b++) {
                if (buttons.optJSONObject(b).optString("_id").equals(buttonId)
                        && (button == null || stages.optJSONObject(i).optString("_id").equals(stageId))) {
                    button = buttons.optJSONObject(b);
                }
            }
        }
        JSONArray rules = button == null ? null : button.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule.optBoolean("serverCondition") && conditionsHold(rule.optJSONArray("conditions"), rule.optString("type", "all"), values)) {
                return put(StubServer.parse(rule.toString()), "button_id", buttonId);
            }
        }
        return null;
    }

    private boolean conditionsHold(JSONArray conditions, String type, JSONObject values) {
        if (conditions == null || conditions.length() == 0) return true;
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject condition = conditions.optJSONObject(i);
            String left = text(values.opt(condition.optJSONObject("field") == null ? "" : condition.optJSONObject("field").optString("_id")));
            String right = condition.optJSONObject("value") == null ? "" : condition.optJSONObject("value").optString("data").trim();
            boolean holds = compare(left, right, condition.optString("operator"));
            if (type.equals("any") && holds) return true;
            if (!type.equals("any") && !holds) return false;
        }
        return !type.equals("any");
    }

    private static boolean compare(String left, String right, String operator) {
        switch (operator) {
            case "exist": return !left.isEmpty();
            case "does_not_exist": return left.isEmpty();
            case "is": case "equal_to": return left.equals(right);
            case "is_not": case "not_equal_to": return !left.equals(right);
            case "contains": return left.contains(right);
            case "does_not_contain": return !left.contains(right);
            case "start_with": return left.startsWith(right);
            case "ends_with": return left.endsWith(right);
            default: break;
        }
        try {
            double l = Double.parseDouble(left), r = Double.parseDouble(right);
            switch (operator) {
                case "greater_than": return l > r;
                case "less_than": return l < r;
                case "greater_than_equal_to": return l >= r;
                case "less_than_equal_to": return l <= r;
                default: return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ---- filters, search, monitors ----

    private boolean matchesFilters(JSONObject report, JSONObject app, JSONObject filters, JSONArray tags) {
        for (Iterator<String> it = filters == null ? new JSONObject().keys() : filters.keys(); it.hasNext(); ) {
            String filterId = it.next();
            JSONArray picked = filters.optJSONArray(filterId);
            if (picked == null || picked.length() == 0) continue;
            JSONObject filter = filterDef(app, filterId);
            JSONObject field = filter.optJSONObject("field");
            String type = filter.optString("type");
            // Without a field of its own, a user filter narrows by the record's creator and a date filter by the day it was created.
            List<Object> held = field != null ? values(report, field.optString("_id")) : type.equals("user") ? Collections.singletonList(report.opt("user"))
                    : type.equals("date") ? Collections.singletonList(report.opt("created_on")) : values(report, filterId);
            boolean any = false;
            for (int i = 0; i < picked.length() && !any; i++) {
                for (Object value : held) {
                    if (type.equals("date") ? isInDates(value, picked.optJSONObject(i)) : isChoice(value, picked.opt(i))) any = true;
                }
            }
            if (!any) return false;
        }
        for (int i = 0; tags != null && i < tags.length(); i++) {
            if (!report.toString().contains("\"" + tags.optString(i) + "\"")) return false;
        }
        return true;
    }

    /** Whether a field's value is (or, for a list, holds) the picked option: by _id, by name, or as the same text. */
    private static boolean isChoice(Object value, Object choice) {
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                if (isChoice(((JSONArray) value).opt(i), choice)) return true;
            }
            return false;
        }
        if (!(choice instanceof JSONObject)) return text(value).equals(text(choice));
        JSONObject option = (JSONObject) choice;
        String id = value instanceof JSONObject ? ((JSONObject) value).optString("_id") : text(value);
        return (!option.optString("_id").isEmpty() && id.equals(option.optString("_id"))) || text(value).equals(option.optString("name"));
    }

    /** Whether a date value (dd-MM-yyyy, its time ignored) falls in the picked preset ({"type": "today", "this_week" or "this_month"}) or range ({from, to}, dd-MM-yyyy). */
    private static boolean isInDates(Object value, JSONObject choice) {
        Date day = day(text(value));
        if (day == null) return false;
        String type = choice.optString("type");
        Calendar from = Calendar.getInstance();
        from.setTime(day(choice.optString("from", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()))));
        if (type.equals("this_week")) from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
        if (type.equals("this_month")) from.set(Calendar.DAY_OF_MONTH, 1);
        Calendar to = (Calendar) from.clone();
        if (choice.has("to")) to.setTime(day(choice.optString("to")));
        to.add(type.equals("this_week") ? Calendar.WEEK_OF_YEAR : type.equals("this_month") ? Calendar.MONTH : Calendar.DATE, 1);
        return !day.before(from.getTime()) && day.before(to.getTime());
    }

    private static Date day(String text) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** The app's definition of a filter ({_id, type, field}); empty for a filter that the app doesn't define, which names the field itself. */
    private static JSONObject filterDef(JSONObject app, String filterId) {
        JSONArray defined = app == null ? null : app.optJSONArray("filters");
        for (int i = 0; defined != null && i < defined.length(); i++) {
            if (defined.optJSONObject(i).optString("_id").equals(filterId)) return defined.optJSONObject(i);
        }
        return new JSONObject();
    }

    private static boolean matchesSearch(JSONObject report, String key) {
        if (key == null || key.trim().isEmpty()) return true;
        for (Object value : allValues(report)) {
            if (text(value).toLowerCase(Locale.ROOT).contains(key.trim().toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /** The record's fields whose text holds the key, each with its label from the app's pages. */
    private static JSONArray searchMatches(JSONObject report, JSONObject app, String key) {
        Map<String, String> labels = new HashMap<>();
        JSONArray pages = app == null ? null : app.optJSONArray("pages");
        for (int p = 0; pages != null && p < pages.length(); p++) {
            JSONArray fields = pages.optJSONObject(p).optJSONArray("fields");
            for (int f = 0; fields != null && f < fields.length(); f++) {
                labels.put(fields.optJSONObject(f).optString("_id"), fields.optJSONObject(f).optString("lbl"));
            }
        }
        JSONArray matches = new JSONArray();
        for (Map.Entry<String, String> field : labels.entrySet()) {
            for (Object value : values(report, field.getKey())) {
                if (!key.trim().isEmpty() && text(value).toLowerCase(Locale.ROOT).contains(key.trim().toLowerCase(Locale.ROOT))) {
                    matches.put(json("lbl", field.getValue(), "value", text(value)));
                    break;
                }
            }
        }
        return matches;
    }

    private Object monitors(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONObject app = app(data.optString("appId"));
        JSONArray defined = app == null ? null : app.optJSONArray("monitors");
        JSONArray reports = store.list("reports", r -> r.optString("appId").equals(data.optString("appId"))
                && r.optString("account").equals(user.optString("account"))
                && matchesFilters(r, app, data.optJSONObject("filters"), data.optJSONArray("filter_tags")));
        JSONArray result = new JSONArray();
        for (int m = 0; defined != null && m < defined.length(); m++) {
            JSONObject monitor = defined.optJSONObject(m);
            String fieldId = monitor.optJSONObject("field") == null ? "" : monitor.optJSONObject("field").optString("_id");
            double sum = 0;
            int count = 0;
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.optJSONObject(i);
                if (!monitor.optString("stage_id").isEmpty() && !openStages(report).contains(monitor.optString("stage_id"))) continue;
                count++;
                for (Object value : fieldId.isEmpty() ? new ArrayList<>() : values(report, fieldId)) {
                    try {
                        sum += Double.parseDouble(text(value));
                    } catch (NumberFormatException e) {
                        // a value that is not a number adds nothing
                    }
                }
            }
            result.put(fieldId.isEmpty() ? String.valueOf(count)
                    : sum == Math.rint(sum) ? String.valueOf((long) sum) : String.valueOf(sum));
        }
        return ok("result", result);
    }

    private static Set<String> openStages(JSONObject report) {
        Set<String> stages = new HashSet<>();
        JSONObject nodes = report.optJSONObject("nodes");
        JSONArray leaves = report.optJSONArray("leafNodes");
        for (int i = 0; nodes != null && leaves != null && i < leaves.length(); i++) {
            JSONObject node = nodes.optJSONObject(leaves.optString(i));
            if (node != null && !node.optString("status").equals("closed")) stages.add(node.optString("stageId"));
        }
        return stages;
    }

    // ---- dropdowns ----

    /**
     * The options of a dropdown's source: for "app" the records of the app sourceId (each with name
     * = the value of fieldId), for "system" "users" the organisation's members, else the options of
     * the list whose sourceId it is.
     */
    private JSONArray sourceOptions(JSONObject user, String sourceType, String sourceId, String fieldId) {
        JSONArray options = new JSONArray();
        if (sourceType.equals("app")) {
            JSONArray records = store.list("reports", r -> r.optString("appId").equals(sourceId)
                    && r.optString("account").equals(user.optString("account")));
            for (int i = records.length() - 1; i >= 0; i--) {
                JSONObject record = records.optJSONObject(i);
                List<Object> names = values(record, fieldId);
                put(record, "name", names.isEmpty() ? "" : text(names.get(0)));
                options.put(record);
            }
        } else if (sourceType.equals("system") && sourceId.equals("users")) {
            JSONArray members = store.list("users", u -> u.optString("account").equals(user.optString("account")));
            for (int i = 0; i < members.length(); i++) options.put(named(members.optJSONObject(i)));
        } else {
            JSONObject list = store.findBy("lists", "sourceId", sourceId);
            JSONArray held = list == null ? null : list.has("options") ? list.optJSONArray("options") : list.optJSONArray("data");
            for (int i = 0; held != null && i < held.length(); i++) options.put(held.opt(i));
        }
        return options;
    }

    /**
     * A record as the app reads it: the choices of its nodes' dd and multiSelect fields, which the
     * app sends as option ids, given back as the options themselves (also in composite and
     * repeating values).
     */
    private JSONObject withChoices(JSONObject report, JSONObject user) {
        JSONObject app = app(report.optString("appId"));
        JSONObject fields = new JSONObject();
        JSONArray pages = app == null ? null : app.optJSONArray("pages");
        for (int p = 0; pages != null && p < pages.length(); p++) {
            JSONArray defined = pages.optJSONObject(p).optJSONArray("fields");
            for (int f = 0; defined != null && f < defined.length(); f++) put(fields, defined.optJSONObject(f).optString("_id"), defined.optJSONObject(f));
        }
        JSONObject nodes = report.optJSONObject("nodes");
        for (Iterator<String> it = nodes == null ? new JSONObject().keys() : nodes.keys(); it.hasNext(); ) choices(nodes.optJSONObject(it.next()), fields, user);
        return report;
    }

    private void choices(JSONObject values, JSONObject fields, JSONObject user) {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject field = fields.optJSONObject(key);
            String type = field == null || field.optString("source").equals("api") ? "" : field.optString("type");
            Object value = values.opt(key);
            if (type.equals("composite") && value instanceof JSONObject) choices((JSONObject) value, fields, user);
            for (int i = 0; type.equals("repeating") && value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
                if (((JSONArray) value).opt(i) instanceof JSONObject) choices(((JSONArray) value).optJSONObject(i), fields, user);
            }
            if (type.equals("dd") && value instanceof String) put(values, key, choice(field, value, user));
            JSONArray picked = new JSONArray();
            for (int i = 0; type.equals("multiSelect") && value instanceof JSONArray && i < ((JSONArray) value).length(); i++) {
                picked.put(choice(field, ((JSONArray) value).opt(i), user));
            }
            if (type.equals("multiSelect") && value instanceof JSONArray) put(values, key, picked);
        }
    }

    /** The option of a dd or multiSelect field whose _id is this value (the value itself when there is none). */
    private Object choice(JSONObject field, Object id, JSONObject user) {
        JSONArray options = field.optJSONArray("options") != null ? field.optJSONArray("options")
                : sourceOptions(user, field.optString("source"), field.optString("source_id"), field.optString("display_field_id"));
        for (int i = 0; i < options.length(); i++) {
            if (options.optJSONObject(i) != null && options.optJSONObject(i).optString("_id").equals(id)) return options.optJSONObject(i);
        }
        return id;
    }

    private Object dropdownOptions(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        String fieldId = data.optString("fieldId").isEmpty() ? displayField(user, data.optString("dd_id")) : data.optString("fieldId");
        JSONArray options = sourceOptions(user, data.optString("sourceType"), data.optString("sourceId", data.optString("appId")), fieldId);
        if (data.optBoolean("offline")) {
            List<Object> all = new ArrayList<>();
            for (int i = 0; i < options.length(); i++) all.add(options.opt(i));
            JSONObject page = offlinePage(all, data.optJSONObject("pagination"));
            return ok("options", page, "pagination", page.remove("pagination"));
        }
        String keyword = data.optString("searchKeyword").trim().toLowerCase(Locale.ROOT);
        String after = data.optString("seq_id");
        JSONArray page = new JSONArray();
        boolean started = after.isEmpty();
        for (int i = 0; i < options.length() && page.length() < PAGE; i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null) continue;
            if (!started) {
                started = option.optString("_id").equals(after);
                continue;
            }
            if (option.optString("name").toLowerCase(Locale.ROOT).contains(keyword)) page.put(option);
        }
        return ok("options", page, "loadOnScroll", !after.isEmpty());
    }

    /** A page of the offline sync: the items after the pagination's offset as "new", PAGE at a time; an empty page ends it. */
    private static JSONObject offlinePage(List<?> items, JSONObject pagination) {
        int from = pagination == null ? 0 : pagination.optInt("offset");
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(items.size(), from + PAGE); i++) page.put(items.get(i));
        return json("new", page, "updated", new JSONArray(), "deleted", new JSONArray(), "pagination", json("offset", from + page.length()));
    }

    /** The field whose value names a record of the dropdown's source app: the dropdown field's display_field_id, looked up in the organisation's apps. */
    private String displayField(JSONObject user, String dropdownId) {
        JSONArray apps = store.list("apps", a -> a.optString("account").equals(user.optString("account")));
        for (int a = 0; a < apps.length(); a++) {
            JSONArray pages = apps.optJSONObject(a).optJSONArray("pages");
            for (int p = 0; pages != null && p < pages.length(); p++) {
                JSONArray fields = pages.optJSONObject(p).optJSONArray("fields");
                for (int f = 0; fields != null && f < fields.length(); f++) {
                    if (fields.optJSONObject(f).optString("_id").equals(dropdownId)) return fields.optJSONObject(f).optString("display_field_id");
                }
            }
        }
        return "";
    }

    /** The record that a data-fetch field of a node points at (its value's _id), for the form to copy from. */
    private Object nodeDetails(Request req) {
        req.requireUser();
        JSONObject data = req.json();
        JSONObject report = findReport(data.optString("reportId"));
        JSONObject node = report == null || report.optJSONObject("nodes") == null ? null
                : report.optJSONObject("nodes").optJSONObject(data.optString("nodeId"));
        Object value = node == null ? null : node.opt(data.optString("fieldId"));
        JSONObject picked = value instanceof JSONObject ? (JSONObject) value
                : value instanceof JSONArray ? ((JSONArray) value).optJSONObject(0) : null;
        JSONObject source = picked == null ? null : findReport(picked.optString("_id"));
        return source == null ? fail("Nothing to fetch for this field") : ok("result", source);
    }

    // ---- people ----

    private Object assignList(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        return ok("result", people(user, data.optString("name"), data.optString("seq_id")));
    }

    private Object filterOptions(Request req) {
        JSONObject user = req.requireUser();
        return ok("result", people(user, req.json().optString("searchKey"), ""));
    }

    private JSONArray people(JSONObject user, String name, String after) {
        JSONArray members = store.list("users", u -> u.optString("account").equals(user.optString("account")));
        JSONArray result = new JSONArray();
        boolean started = after.isEmpty();
        for (int i = 0; i < members.length() && result.length() < PAGE; i++) {
            JSONObject member = named(members.optJSONObject(i));
            if (!started) {
                started = member.optString("_id").equals(after);
                continue;
            }
            if (member.optString("name").toLowerCase(Locale.ROOT).contains(name.trim().toLowerCase(Locale.ROOT))) result.put(member);
        }
        return result;
    }

    private Object reportMembers(Request req) {
        req.requireUser();
        JSONObject report = findReport(req.json().optString("_id"));
        if (report == null) return fail("This record is no longer available");
        JSONArray members = new JSONArray();
        Set<String> seen = new HashSet<>();
        addMember(members, seen, report.optJSONObject("user") == null ? report.optString("user") : report.optJSONObject("user").optString("_id"), "Owner");
        JSONObject nodes = report.optJSONObject("nodes");
        for (Iterator<String> it = nodes == null ? new JSONObject().keys() : nodes.keys(); it.hasNext(); ) {
            JSONObject holder = nodes.optJSONObject(it.next()).optJSONObject("user");
            if (holder != null) addMember(members, seen, holder.optString("_id"), "Assignee");
        }
        JSONArray added = report.optJSONArray("members");
        for (int i = 0; added != null && i < added.length(); i++) addMember(members, seen, added.optString(i), "Member");
        return ok("result", json("members", members));
    }

    private void addMember(JSONArray members, Set<String> seen, String id, String permission) {
        JSONObject member = member(id);
        if (member != null && seen.add(id)) members.put(put(member, "permission", permission));
    }

    private Object addReportMembers(Request req) {
        req.requireUser();
        JSONObject data = req.json();
        JSONObject report = findReport(data.optString("reportId"));
        if (report == null) return fail("This record is no longer available");
        JSONArray members = report.optJSONArray("members") == null ? new JSONArray() : report.optJSONArray("members");
        JSONArray sent = data.optJSONArray("members");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            if (!members.toString().contains("\"" + sent.optString(i) + "\"")) members.put(sent.optString(i));
        }
        put(report, "members", members);
        return ok("result", json("reports", store(report)));
    }

    private Object updateDueDate(Request req) {
        req.requireUser();
        JSONObject data = req.json();
        JSONObject report = findReport(data.optString("reportId", data.optString("_id")));
        if (report == null) return fail("This record is no longer available");
        JSONObject nodes = report.optJSONObject("nodes");
        for (Iterator<String> it = nodes == null ? new JSONObject().keys() : nodes.keys(); it.hasNext(); ) {
            JSONArray actions = nodes.optJSONObject(it.next()).optJSONArray("stageActions");
            for (int i = 0; actions != null && i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action.optString("_id").equals(data.optString("stageActionId"))) {
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (key.toLowerCase(Locale.ROOT).contains("due")) put(action, key, data.opt(key));
                    }
                }
            }
        }
        return ok("result", json("reports", store(report)));
    }

    // ---- comments ----

    /** A record's comments ("workflow_comments"), oldest first: the last PAGE, or those before the one named by "sequence". */
    private Object comments(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONObject report = findReport(data.optString("_id"));
        if (report == null || !report.optString("account").equals(user.optString("account"))) return fail("This record is no longer available");
        JSONArray all = store.list("workflow_comments", c -> c.optString("report").equals(report.optString("_id")));
        int end = all.length();
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("_id").equals(data.optString("sequence"))) end = i;
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, end - PAGE); i < end; i++) page.put(all.optJSONObject(i));
        return ok("result", page, "total_count", all.length());
    }

    /** A new comment on a record, or with commentId and action "delete" the author's removal of one; the record keeps comments_count. */
    private Object comment(Request req) {
        JSONObject user = req.requireUser();
        JSONObject data = req.json();
        JSONObject report = findReport(data.optString("_id"));
        if (report == null || !report.optString("account").equals(user.optString("account"))) return fail("This record is no longer available");
        String reportId = report.optString("_id");
        JSONObject answer;
        if (!data.optString("commentId").isEmpty()) {
            JSONObject existing = store.find("workflow_comments", data.optString("commentId"));
            if (existing == null || !"delete".equalsIgnoreCase(data.optString("action"))
                    || !existing.optJSONObject("owner").optString("_id").equals(user.optString("_id"))) {
                return fail("Only the author can remove a comment");
            }
            store.delete("workflow_comments", existing.optString("_id"));
            answer = ok("deleted", true, "comment_id", existing.optString("_id"));
        } else {
            JSONObject comment = json("report", reportId, "appId", report.optString("appId"), "account", user.optString("account"),
                    "owner", FeedsRoutes.owner(user), "comment", data.optString("comment"), "temp_id", data.optString("temp_id"),
                    "createdAt", FeedsRoutes.now());
            if (data.has("tags")) put(comment, "tags", data.optJSONArray("tags"));
            answer = ok("result", store.insert("workflow_comments", comment));
        }
        store.update("reports", reportId, json("comments_count", store.count("workflow_comments", c -> c.optString("report").equals(reportId))));
        return answer;
    }

    // ---- helpers ----

    private JSONObject app(String appId) {
        return appId == null || appId.isEmpty() ? null : store.find("apps", appId);
    }

    private JSONObject findReport(String id) {
        if (id == null || id.isEmpty()) return null;
        JSONObject report = store.find("reports", id);
        return report != null ? report : store.findBy("reports", "temporary_report_id", id);
    }

    /** A member as the app's lists show one: the "users" record with "name". */
    private JSONObject member(String id) {
        JSONObject user = store.find("users", id);
        return user == null ? null : named(user);
    }

    private static JSONObject named(JSONObject user) {
        if (user.optString("name").isEmpty()) {
            put(user, "name", (user.optString("firstname") + " " + user.optString("lastname")).trim());
        }
        return user;
    }

    /** A stored stage action gets its _id and its actionType (the type that the device sends as "action"). */
    private static JSONObject withId(JSONObject action) {
        if (action != null && action.optString("_id").isEmpty()) put(action, "_id", java.util.UUID.randomUUID().toString().replace("-", ""));
        if (action != null && !action.has("actionType")) put(action, "actionType", action.optString("action", action.optString("type")));
        return action;
    }

    /** The values of a field in a record: the record's own, then its nodes', latest first. */
    private static List<Object> values(JSONObject report, String fieldId) {
        List<Object> found = new ArrayList<>();
        if (fieldId == null || fieldId.isEmpty()) return found;
        if (report.has(fieldId)) found.add(report.opt(fieldId));
        JSONObject nodes = report.optJSONObject("nodes");
        List<JSONObject> ordered = new ArrayList<>();
        for (Iterator<String> it = nodes == null ? new JSONObject().keys() : nodes.keys(); it.hasNext(); ) ordered.add(nodes.optJSONObject(it.next()));
        ordered.sort((a, b) -> parse(b.optString("modified_on")).compareTo(parse(a.optString("modified_on"))));
        for (JSONObject node : ordered) {
            if (node.has(fieldId)) found.add(node.opt(fieldId));
        }
        return found;
    }

    private static List<Object> allValues(JSONObject report) {
        List<Object> found = new ArrayList<>();
        for (Iterator<String> it = report.keys(); it.hasNext(); ) found.add(report.opt(it.next()));
        JSONObject nodes = report.optJSONObject("nodes");
        for (Iterator<String> it = nodes == null ? new JSONObject().keys() : nodes.keys(); it.hasNext(); ) {
            JSONObject node = nodes.optJSONObject(it.next());
            for (Iterator<String> keys = node.keys(); keys.hasNext(); ) found.add(node.opt(keys.next()));
        }
        return found;
    }

    /** A value as text: a picked record or option by its name (else its data), a list by its items. */
    private static String text(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            return object.has("name") ? object.optString("name") : object.has("data") ? text(object.opt("data")) : object.toString();
        }
        if (value instanceof JSONArray) {
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < ((JSONArray) value).length(); i++) joined.append(i > 0 ? ", " : "").append(text(((JSONArray) value).opt(i)));
            return joined.toString();
        }
        return String.valueOf(value).trim();
    }

    private static String now() {
        return new SimpleDateFormat(STAMP, Locale.US).format(new Date());
    }

    private static Date parse(String stamp) {
        try {
            return new SimpleDateFormat(STAMP, Locale.US).parse(stamp);
        } catch (Exception e) {
            return new Date(0);
        }
    }
}
