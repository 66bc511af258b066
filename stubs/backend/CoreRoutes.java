// Stand-in for the backend's endpoints that the app's core sync calls: offline report upload on reconnect and the sync logs.
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.StubServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static backend.StubServer.json;
import static backend.StubServer.ok;
import static backend.StubServer.put;

/*
 * calrono/offline-requests/: the reports saved while offline, sent on reconnect as
 * {"reports": [{"action": "insert" | "update" | "DELETE", "appId", "record_version", "data" | "_id"}]}.
 * Inserts and updates are stored as calrono/manage-app-data/ stores a record (WorkflowRoutes.saveRecord:
 * a resend finds the record by its _id or temporary_report_id). The answer lists, per app, the reports stored and
 * the ids deleted: {"status": "Done", "result": {"reports": [{"appId", "reports": [...]}],
 * "deleted_reports": [{"appId", "reports": [ids]}]}}.
 *
 * calrono/sync-device-logs/: the offline dropdown sync's timing log, kept in "device_logs".
 */
public class CoreRoutes implements StubServer.Routes {

    private Store store;

    @Override
    public void register(StubServer server) {
        this.store = server.store;
        server.post("calrono/offline-requests/", this::offlineRequests);
        server.post("calrono/sync-device-logs/", req -> {
            JSONObject user = req.requireUser();
            return ok("result", store.insert("device_logs", put(req.json(), "user", user.optString("_id"))));
        });
    }

    private Object offlineRequests(Request req) throws Exception {
        JSONObject user = req.requireUser();
        JSONArray sent = req.json().optJSONArray("reports");
        Map<String, JSONArray> stored = new LinkedHashMap<>();
        Map<String, JSONArray> deleted = new LinkedHashMap<>();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject request = sent.optJSONObject(i);
            String appId = request.optString("appId");
            String action = request.optString("action");
            if (action.equalsIgnoreCase("delete")) {
                store.delete("reports", request.optString("_id"));
                deleted.computeIfAbsent(appId, k -> new JSONArray()).put(request.optString("_id"));
                continue;
            }
            JSONObject saved = WorkflowRoutes.shared.saveRecord(user, put(request.optJSONObject("data"), "appId", appId), req);
            stored.computeIfAbsent(appId, k -> new JSONArray()).put(saved);
        }
        JSONArray reports = new JSONArray();
        for (Map.Entry<String, JSONArray> e : stored.entrySet()) reports.put(json("appId", e.getKey(), "reports", e.getValue()));
        JSONArray deletedReports = new JSONArray();
        for (Map.Entry<String, JSONArray> e : deleted.entrySet()) deletedReports.put(json("appId", e.getKey(), "reports", e.getValue()));
        return ok("status", "Done", "result", json("reports", reports, "deleted_reports", deletedReports));
    }
}
