/*
 * Turns raw report JSON into list rows for one app and publishes them as ReportPage values on
 * reportsLiveData. The constructor reads the app id and summary_fields from userConfig, then picks
 * the source. A stored definition of type "app" selects LocalDataSource and is sent in place of
 * filters; any other case selects NetworkDataSource. loadReports emits full replacement pages,
 * sometimes a cached one first, and loadNextPage emits append pages. Each failure emits a page
 * with success false and no items. toReportItem builds each row from summary labels, pending flags
 * and an open type that tells the screen how to open it.
 */
package mobi.calrono.appsv2.reportloader;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.FieldValueConverter;
import mobi.calrono.appsv2.WorkflowFieldResolver;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportListViewModel extends ViewModel {

    /**
     * Read once in initSources. When its type is "app", it is the request passed to the local
     * source for both first loads and further pages.
     */
    private JSONObject cachedAppDefinition;

    /**
     * Every page reaches observers. appendMode says whether to add the rows or replace the list,
     * and items stays null on a failed page.
     */
    public MutableLiveData<ReportPage> reportsLiveData = new MutableLiveData<>();

    String appId;
    String accountId;
    String userId;

    /**
     * Besides _id and summary_fields, open_last_stage and app_admin are read from it for every
     * report row.
     */
    JSONObject userConfig;

    WorkflowFieldResolver summaryFieldsMapper;
    FieldValueConverter valueFieldMapper;

    /**
     * buildLabels reads the image, leftTopLbl, leftBottom1Lbl and leftBottom2Lbl entries from it.
     */
    JSONObject summaryFields;

    private boolean isAppDefinition;
    private DataSource dataSource;
    Context context;
    AppDatabase dbHelper;


    /**
     * appId must be set before initSources, because the stored definition is looked up by appId
     * and accountId.
     */
    public ReportListViewModel(Context context, String accountId, String userId, JSONObject userConfig) {
        this.context = context;
        this.accountId = accountId;
        this.userId = userId;

        this.userConfig = userConfig;
        this.appId = userConfig.optString("_id");
        this.summaryFields = userConfig.optJSONObject("summary_fields");

        initSources();
    }

    /**
     * Collects the "_id" of each leaf node that belongs to the current user and has status "open".
     * For example, with leafNodes ["a","b"], where a is this user's open node and b belongs to
     * someone else, the result is a's _id. Leaves that are missing from nodes are skipped.
     */
    private JSONArray findOpenNodeIds(JSONObject report) {
        JSONArray openIds = new JSONArray();
        JSONArray leafNodes = report.optJSONArray("leafNodes");

        if (leafNodes != null && report.optJSONObject("nodes") != null) {
            for (int i = 0; i < leafNodes.length(); i++) {
                JSONObject leaf = report.optJSONObject("nodes").optJSONObject(leafNodes.optString(i));
                // userId must be non-null here, since equals is called on it.
                if (leaf != null
                        && leaf.optJSONObject("user") != null
                        && userId.equals(leaf.optJSONObject("user").optString("_id"))
                        && leaf.optString("status").equals("open")) {
                    openIds.put(leaf.optString("_id"));
                }
            }
        }
        return openIds;
    }


    /**
     * Chooses how a row opens. A closed report gives open_appfield_display when open_last_stage is
     * set, otherwise open_trail, and a report without leafNodes gives open_trail. With no
     * candidate nodes, saved entries under the first leaf give the saved-node fragment, and an
     * admin without savedReports gets the fragment. With one candidate, a closed node gives
     * open_trail and any other node, including a missing one, gives the fragment. Two or more
     * candidates give the report selector.
     */
    private String resolveOpenType(JSONObject report, JSONArray openNodeIds) {
        JSONArray leafNodes = report.optJSONArray("leafNodes");
        String openType;
        String closed = "closed";

        if (report.optString("status").equals(closed)) {
            openType = userConfig.optBoolean("open_last_stage")
                    ? "open_appfield_display"
                    : "open_trail";
            return openType;
        }

        if (leafNodes == null) {
            return "open_trail";
        }

        // openNodeIds may hold all leafNodes for an admin, as toReportItem substitutes them. For
        // example, an admin with no own open node on leaves [x,y] passes two ids and gets
        // open_reportselect_fragment.
        if (openNodeIds.length() == 0) {
            JSONObject savedReports = report.optJSONObject("savedReports");
            if (savedReports != null) {
                // Only the first leaf's saved entries are consulted.
                JSONArray saved = savedReports.optJSONArray(leafNodes.optString(0));
                if (saved != null && saved.length() > 0) {
                    openType = "open_appfield_fragment_savednode";
                } else {
                    openType = userConfig.optBoolean("open_last_stage")
                            ? "open_appfield_display"
                            : "open_trail";
                }
            } else if (!report.optString("status").equals(closed) && userConfig.optBoolean("app_admin")) {
                openType = "open_appfield_fragment";
            } else {
                openType = userConfig.optBoolean("open_last_stage")
                        ? "open_appfield_display"
                        : "open_trail";
            }
        } else if (openNodeIds.length() == 1) {
            JSONObject nodes = report.optJSONObject("nodes");
            // The id is used as a key into nodes. When no node matches, openNode is null and the
            // row opens as open_appfield_fragment.
            JSONObject openNode = nodes == null ? null : nodes.optJSONObject(openNodeIds.optString(0));
            if (openNode != null && openNode.optString("status").equals(closed)) {
                openType = "open_trail";
            } else {
                openType = "open_appfield_fragment";
            }
        } else {
            openType = "open_reportselect_fragment";
        }

        return openType;
    }

    /**
     * The image is resolved first because resolveUserForImage may already set leftTopLbl to the
     * owner's name. Each label picks its resolver from stage_id: an empty or missing stage_id uses
     * valueFieldMapper.resolveCompositeId, and any other value uses
     * summaryFieldsMapper.getFieldValue. Every value is formatted with
     * NumberFormatHelper.formatValue for the account.
     */
    private JSONObject buildLabels(JSONObject report) {
        JSONObject labels = new JSONObject();
        CalronoHelper.putSafe(labels, "image", resolveUserForImage(labels, report));

        // A configured, non-empty leftTopLbl fills the label unless resolveUserForImage has
        // already set the owner name.
        if (summaryFields.optJSONObject("leftTopLbl") != null &&
                summaryFields.optJSONObject("leftTopLbl").length() != 0 &&
                !labels.has("leftTopLbl")) {

            if (summaryFields.optJSONObject("leftTopLbl").optString("stage_id").equals("")) {

                Object compositeValueTop = valueFieldMapper
                        .resolveCompositeId(summaryFields.optJSONObject("leftTopLbl"), report);

                CalronoHelper.putSafe(labels, "leftTopLbl",
                        NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftTopLbl"),
                                compositeValueTop, accountId));

            } else {
                Object leftTopValue = summaryFieldsMapper
                        .getFieldValue(summaryFields.optJSONObject("leftTopLbl"), report);

                // leftTopValue must be non-null, since toString is called on it.
                putValue(labels,
                        "leftTopLbl",
                        NumberFormatHelper
                                .formatValue(summaryFields.optJSONObject("leftTopLbl"),
                                        leftTopValue.toString(),
                                        accountId).toString()
                );
            }
        }

        if (summaryFields.optJSONObject("leftBottom1Lbl").optString("stage_id").equals("")) {


            Object leftBottom1Value = valueFieldMapper
                    .resolveCompositeId(summaryFields.optJSONObject("leftBottom1Lbl"), report);


            // On this path leftBottom1Val keeps the object returned by formatValue. Every other
            // value branch stores its string form.
            CalronoHelper.putSafe(labels, "leftBottom1Val",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom1Lbl"),
                            leftBottom1Value, accountId));
        } else {
            Object leftBottom1Value = summaryFieldsMapper
                    .getFieldValue(summaryFields.optJSONObject("leftBottom1Lbl"), report);

            putValue(labels,
                    "leftBottom1Val",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom1Lbl"),
                            leftBottom1Value, accountId).toString());
        }

        if (summaryFields.optJSONObject("leftBottom2Lbl").optString("stage_id").equals("")) {

            Object leftBottom2Value = valueFieldMapper
                    .resolveCompositeId(summaryFields.optJSONObject("leftBottom2Lbl"), report);

            CalronoHelper.putSafe(labels, "leftBottom2Val",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom2Lbl"),
                            leftBottom2Value, accountId).toString());
        } else {
            Object leftBottom2Value =
                    summaryFieldsMapper.getFieldValue(summaryFields.optJSONObject("leftBottom2Lbl"), report);
            putValue(labels, "leftBottom2Val",
                    NumberFormatHelper.formatValue(summaryFields.optJSONObject("leftBottom2Lbl"),
                            leftBottom2Value.toString(), accountId).toString());
        }

        // The display captions come from each config's "lbl", or "" when the config is absent.
        if (summaryFields.optJSONObject("leftBottom1Lbl") != null) {
            putValue(labels, "leftBottom1Lbl",
                    summaryFields.optJSONObject("leftBottom1Lbl").optString("lbl"));
        } else {
            putValue(labels, "leftBottom1Lbl", "");
        }

        if (summaryFields.optJSONObject("leftBottom2Lbl") != null) {

            putValue(labels, "leftBottom2Lbl", summaryFields.optJSONObject(
                    "leftBottom2Lbl").optString("lbl"));
        } else {
            putValue(labels, "leftBottom2Lbl", "");

        }

        return labels;
    }


    /**
     * For an image configured as "currentOwner", the avatar is the user of the first leaf node.
     * Without leaves, or when that leaf is missing from nodes or has no user, the report's user is used with
     * set_default_picture. For any other image setting, the report's user is returned as is.
     */
    private JSONObject resolveUserForImage(JSONObject labels, JSONObject report) {
        if (summaryFields.optJSONObject("image") != null &&
                summaryFields.optJSONObject("image").optString("_id").equals("currentOwner")) {
            JSONArray leafNodes = report.optJSONArray("leafNodes");
            if (leafNodes != null && leafNodes.length() > 0) {
                JSONObject nodes = report.optJSONObject("nodes");
                if (nodes != null && nodes.optJSONObject(leafNodes.optString(0)) != null
                        && nodes.optJSONObject(leafNodes.optString(0)).optJSONObject("user") != null) {
                    JSONObject leaf = nodes.optJSONObject(leafNodes.optString(0));
                    JSONObject imageUser = leaf.optJSONObject("user");

                    // nodeCount counts the leaves after the first. For example, three leaves give
                    // 2, and a single leaf adds no nodeCount.
                    if (leafNodes.length() > 1) {
                        CalronoHelper.putSafe(imageUser, "nodeCount", leafNodes.length() - 1);
                    }
                    // The owner's name becomes leftTopLbl when the leftTopLbl config is marked
                    // default or is the empty object. buildLabels then leaves that label alone
                    // because it checks labels.has first.
                    if (summaryFields.optJSONObject("leftTopLbl") != null &&
                            (summaryFields.optJSONObject("leftTopLbl").optBoolean("default") ||
                                    summaryFields.optJSONObject("leftTopLbl").length() == 0)
                    ) {
                        CalronoHelper.putSafe(labels, "leftTopLbl",
                                imageUser.optString("name"));
                    }

                    return imageUser;
                } else {
                    // set_default_picture is put on an object re-parsed from the user's string
                    // form, not on report.user itself.
                    JSONObject imageUser = CalronoHelper.parseJson(
                            report.optJSONObject("user").toString());
                    CalronoHelper.putSafe(imageUser, "set_default_picture", Boolean.TRUE);
                    return imageUser;
                }
            } else {
                JSONObject imageUser = CalronoHelper.parseJson(
                        report.optJSONObject("user").toString());
                CalronoHelper.putSafe(imageUser, "set_default_picture", Boolean.TRUE);

                return imageUser;
            }
        } else {
            // This is report.user as stored, with no set_default_picture. It is null when the
            // report has no user object.
            return report.optJSONObject("user");
        }
    }

    /**
     * dbHelper has to be assigned before the stored definition is read. isAppDefinition decides
     * the source here, and later decides whether loadReports and loadNextPage send the definition
     * or the caller's request.
     */
    private void initSources() {
        dbHelper = AppDatabase.getInstance(context);
        summaryFieldsMapper = new WorkflowFieldResolver("summary_fields");
        valueFieldMapper = new FieldValueConverter("summary_fields");
        cachedAppDefinition = dbHelper.getOfflineDropdown(appId, accountId);
        isAppDefinition = cachedAppDefinition != null &&
                cachedAppDefinition.optString("type").equals("app");
        dataSource = isAppDefinition
                ? new LocalDataSource(context, accountId)
                : new NetworkDataSource(context, accountId, userId, appId);
    }

    /**
     * A full replacement page (appendMode false). fromCache tells the early cached emission apart
     * from the fresh one. The sources call back on the main thread, and setValue hands on every
     * page: postValue keeps only the last one posted before the main thread runs.
     */
    private void postReports(JSONArray reports, boolean fromCache) {
        // toReportList turns a null or empty array into an empty list, so a source returning null
        // shows up as a successful empty page.
        ArrayList<JSONObject> list = toReportList(reports);
        ReportPage page = new ReportPage();
        page.setItems(list);
        page.setAppendMode(false);
        page.setSuccess(true);
        page.setFromCache(fromCache);
        reportsLiveData.setValue(page);
    }

    private void putValue(JSONObject target, String key, String value) {
        CalronoHelper.putSafe(target, key, value);
    }

    /**
     * shouldRefreshCache becomes load's loadCached flag. When it is true, the network source emits
     * stored reports first through onLoaded, and a fresh full page follows through onRefreshed,
     * each one replacing the list.
     */
    public void loadReports(JSONObject filters, boolean shouldRefreshCache) {
        dataSource.load(
                isAppDefinition ? cachedAppDefinition : filters,
                shouldRefreshCache,
                new LoadCallback() {
                    @Override
                    public void onLoaded(JSONArray reports, boolean isCache) {
                        postReports(reports, isCache);
                    }

                    @Override
                    public void onFailed() {
                        // A failed page carries no items, so observers must check isSuccess before
                        // reading getItems.
                        ReportPage page = new ReportPage();
                        page.setSuccess(false);
                        reportsLiveData.setValue(page);
                    }

                    @Override
                    public void onRefreshed(JSONArray reports) {
                        postReports(reports, false);
                    }
                }
        );
    }


    /**
     * selectedSequence must be non-null. Its _id goes in refresh's appId slot, which
     * LocalDataSource forwards as its sequenceId and NetworkDataSource leaves unused.
     */
    public void loadNextPage(
            JSONObject selectedSequence,
            JSONObject filters,
            JSONArray filterTags
    ) {
        dataSource.refresh(selectedSequence.optString("_id"),
                isAppDefinition ? cachedAppDefinition : buildScrollRequest(
                        selectedSequence,
                        filters,
                        filterTags
                ),
                new LoadCallback() {

                    @Override
                    public void onFailed() {
                        ReportPage page = new ReportPage();
                        page.setSuccess(false);
                        reportsLiveData.setValue(page);
                    }

                    @Override
                    public void onRefreshed(JSONArray reports) {
                        ArrayList<JSONObject> list = toReportList(reports);
                        ReportPage page = new ReportPage();
                        page.setItems(list);
                        // Append pages only add rows. The local source moves its own offset
                        // forward by 10 after each page it reads.
                        page.setAppendMode(true);
                        page.setSuccess(true);
                        reportsLiveData.setValue(page);
                    }
                }
        );
    }

    public boolean isAppType() {
        return isAppDefinition;
    }

    /**
     * Body of a scroll request, marked with action loadOnScroll. NetworkDataSource treats it as
     * filtered when the "filters" or "filter_tags" set here are non-empty, and then returns the
     * page rows rather than the stored list.
     */
    protected JSONObject buildScrollRequest(JSONObject selectedSequence, JSONObject filters,
                                            JSONArray filterTags) {
        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "appId", appId);
        CalronoHelper.putSafe(data, "userId", userId);
        CalronoHelper.putSafe(data, "sequence", selectedSequence.optString("sequence"));
        CalronoHelper.putSafe(data, "sequenceId", selectedSequence.optString("_id"));
        CalronoHelper.putSafe(data, "action", "loadOnScroll");
        CalronoHelper.putSafe(data, "filters", filters);
        CalronoHelper.putSafe(data, "groupByStages", 1);
        CalronoHelper.putSafe(data, "accountId", accountId);
        CalronoHelper.putSafe(data, "filter_tags", filterTags);
        return data;
    }

    /**
     * Produces one row for each array entry, in order. A null or empty array gives an empty list.
     */
    public ArrayList<JSONObject> toReportList(JSONArray reports) {
        ArrayList<JSONObject> list = new ArrayList<>();
        if (reports != null && reports.length() > 0) {

            for (int i = 0; i < reports.length(); i++) {
                list.add(toReportItem(reports.optJSONObject(i)));
            }
        }

        return list;
    }

    public JSONObject toReportItem(JSONObject reportObject) {
        JSONObject report = new JSONObject();
        // The row is the labels object itself, and the fields below are added onto it.
        report = buildLabels(reportObject);

        CalronoHelper.putSafe(report, "is_read", reportObject.optBoolean("is_read"));
        CalronoHelper.putSafe(report, "_id", reportObject.optString("_id"));
        CalronoHelper.putSafe(report, "temporary_report_id", reportObject.optString("temporary_report_id"));
        CalronoHelper.putSafe(report, "sequence", reportObject.optString("sequence"));
        CalronoHelper.putSafe(report, "status", reportObject.optString("status"));
        // true only when savedReports exists and has at least one key.
        CalronoHelper.putSafe(report, "has_saved_reports", reportObject.optJSONObject("savedReports")!=null && reportObject.optJSONObject("savedReports").length()>0);
        CalronoHelper.putSafe(report, "modified_on", reportObject.optString("modified_on"));
        CalronoHelper.putSafe(report, "isEditable", reportObject.optBoolean("isEditable"));
        CalronoHelper.putSafe(report, "custom_status", reportObject.opt("custom_status"));
        CalronoHelper.putSafe(report, "draftReport", reportObject.optBoolean("draftReport", false));

        JSONArray openIds = findOpenNodeIds(reportObject);
        // This flag is computed before the admin substitution, so it reflects only the user's own
        // open nodes.
        CalronoHelper.putSafe(report, "is_pending_report", openIds.length() > 0);
        // An admin with no own open node gets every leaf as a candidate. That changes the open
        // type and makes the first leaf the nodeId.
        if (openIds.length() == 0 && userConfig.optBoolean("app_admin")) {
            openIds = reportObject.optJSONArray("leafNodes") == null
                    ? new JSONArray()
                    : reportObject.optJSONArray("leafNodes");
        }

        CalronoHelper.putSafe(report, "report_open_type", resolveOpenType(reportObject, openIds));
        // The first candidate, or "" when the list is empty.
        CalronoHelper.putSafe(report, "nodeId", openIds.optString(0));
        // The report must have a user object, as its _id is read without a null check.
        CalronoHelper.putSafe(report, "report_user_id", reportObject.optJSONObject("user").optString("_id"));
        // record_version is 0 when the report lacks it.
        CalronoHelper.putSafe(report, "record_version", reportObject.optInt("record_version"));
        return report;
    }

}
