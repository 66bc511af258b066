/*
 * Turns a report's edited nodes into the JSON sent for saving. nodeMap maps each node key to a
 * list whose last element is the node's current JSON. buildNodes walks that map in insertion order
 * and stamps each node with user and stage. It records the node in reportData (by _id or key),
 * processedNodes and nodeKeys, then emits a reparsed copy after adding its form parts to the
 * multipart builder and applying resolvers. buildPayload calls buildNodes, while buildSubmission
 * only reads reportData, so buildPayload must run first. A second buildNodes call appends to
 * processedNodes and nodeKeys again.
 */
package mobi.calrono.appsv2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.converters.ResolvedFieldMerger;
import mobi.calrono.app.multipart.FormPartsWriter;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DateUtils2;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportPayloadBuilder {
    /**
     * reportData builds up across buildNodes calls, and a repeated key overwrites the earlier
     * entry.
     */
    JSONObject reportData = new JSONObject(), appInfo;
    JSONArray processedNodes = new JSONArray();
    MultipartEntityBuilder multipartBuilder;
    /**
     * Each list must be non-empty, and its last element must be a JSONObject, or buildNodes
     * throws.
     */
    LinkedHashMap<String, List> nodeMap;
    JSONArray nodeKeys = new JSONArray();
    String accountId, appId, accountName, userId, locationId;
    JSONObject reportInfo;
    Context context;

    ReportPayloadBuilder(Context context, JSONObject appInfo, JSONObject field, LinkedHashMap<String, List> nodeMap, String accountName, String accountId, String userId, MultipartEntityBuilder multiPartBuilder, String location) {
        this.context = context;
        this.accountId = accountId;
        this.appInfo = appInfo;
        this.reportInfo = field;
        this.userId = userId;
        appId = appInfo.optString("_id");
        this.accountName = accountName;
        this.nodeMap = nodeMap;
        multipartBuilder = multiPartBuilder;
        locationId = location;
    }

    /**
     * A missing or empty stageId, which optString returns as "", is replaced with the account
     * name.
     */
    public static void setStageId(JSONObject field, String accountName) {
        String stageId = field.optString("stageId");

        if (stageId.equals(""))
            CalronoHelper.putSafe(field, "stageId", accountName);
    }

    public void stampMetadata(JSONObject formPart, boolean skipFormat) {
        // Locale.US keeps the digits and pattern independent of the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyy HH:mm:ss", Locale.US);

        JSONObject user = FeedViewUtils.buildUserJson(context, accountId);

        CalronoHelper.putSafe(formPart, "user", user);

        // skipFormat picks DateUtils2's default format for modified_on only; "date" always uses
        // the pattern above. Each value reads the clock separately.
        if (skipFormat) {
            CalronoHelper.putSafe(formPart, "modified_on",  DateUtils2.formatDefault(Calendar.getInstance().getTime()));
        } else {
            CalronoHelper.putSafe(formPart, "modified_on", sdf.format(Calendar.getInstance().getTime()));
        }

        CalronoHelper.putSafe(formPart, "date", sdf.format(Calendar.getInstance().getTime()));
        CalronoHelper.putSafe(formPart, "userId", userId);
    }

    public JSONArray buildNodes() {
        JSONObject reports = new JSONObject();
        JSONArray nodes = new JSONArray();
        //iterating over hashmap
        for (Map.Entry<String, List> entry : nodeMap.entrySet()) {
            String nodeKey = entry.getKey();
            List library = entry.getValue();
            JSONObject node = (JSONObject) library.get(library.size() - 1);

            nodeKeys.put(nodeKey);

            // Nodes with an _id are stored under that id; new nodes are stored under their map
            // key.
            if (!node.has("_id")) {
                CalronoHelper.putSafe(reportData, nodeKey, node);
            } else {
                CalronoHelper.putSafe(reportData, node.optString("_id"), node);
            }

            // Both writes change the original node object, which is shared with nodeMap and
            // reportData, and they happen before the copy, so the copy includes them.
            CalronoHelper.putSafe(node, "user", FeedViewUtils.buildUserJson(context, accountId));
            setStageId(node, accountName);

            processedNodes.put(node);

            // The toString/parse round trip gives a separate copy, so the multipart and resolver
            // changes leave reportData and processedNodes untouched.
            JSONObject fullNode = CalronoHelper.parseJson(node.toString());
            FormPartsWriter.addFormParts(fullNode, CalronoHelper.buildPageFieldMap(appInfo, context), multipartBuilder, context);
            ResolvedFieldMerger.applyResolvers(fullNode, CalronoHelper.buildPageFieldMap(appInfo, context));

            // An empty _id is dropped so that the temp_id branch below treats the node as new.
            if (fullNode.optString("_id").equals("")) {
                fullNode.remove("_id");
            }

            if (!fullNode.has("_id")) {
                // For example, a new node under key "n1" goes out with temp_id "n1".
                CalronoHelper.putSafe(fullNode, "temp_id", nodeKey);
            }

            if (locationId != null) {
                CalronoHelper.putSafe(fullNode, "temp_location_id", locationId);
            }

            nodes.put(fullNode);
        }

        return nodes;
    }

    public JSONObject getReportData() {
        return reportData;
    }

    public JSONArray getProcessedNodes() {
        return processedNodes;
    }

    public JSONArray getNodeKeys() {
        return nodeKeys;
    }

    public JSONObject buildSubmission(String reportTemporaryId, boolean addMetaData, JSONObject varFields) {
        JSONObject submission = new JSONObject();
        CalronoHelper.putSafe(submission, "temporary_report_id", reportTemporaryId);
        CalronoHelper.putSafe(submission, "nodes", getReportData());
        if (addMetaData) {
            // Without metadata, the submission carries no user, date or userId fields.
            stampMetadata(submission, false);
        }
        CalronoHelper.putSafe(submission, "dataToSend", varFields);
        CalronoHelper.putSafe(submission, "isEditable", true);
        submission.remove("dataToSend");

        return submission;
    }

    public JSONObject buildPayload(String temporaryReportId) {
        JSONObject payload = new JSONObject();
        // A report with a missing or empty _id sends temporary_report_id; otherwise it sends _id.
        // The two are never sent together.
        if (reportInfo.optString("_id").equals("")) {
            CalronoHelper.putSafe(payload, "temporary_report_id", temporaryReportId);
        } else {
            CalronoHelper.putSafe(payload, "_id", reportInfo.optString("_id"));
        }
        // This call is what fills reportData, processedNodes and nodeKeys for the getters and for
        // buildSubmission.
        CalronoHelper.putSafe(payload, "nodes", buildNodes());
        CalronoHelper.putSafe(payload, "appId", appId);
        CalronoHelper.putSafe(payload, "version", appInfo.optString("version"));
        CalronoHelper.putSafe(payload, "type", AppConstants.platformName);
        CalronoHelper.putSafe(payload, "accountId", accountId);
        CalronoHelper.putSafe(payload, "userId", userId);
        return payload;
    }
}
