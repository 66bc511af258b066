package mobi.calrono.appsv2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import java.util.List;

import mobi.calrono.app.ReportInfoActivity;
import mobi.calrono.app.database.AppDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host of an app's pages (AppFieldDisplyActivity, ReportViewActivity) as its form pages and
 * field rows name it: the launch state that AppFieldDisplyActivity reads from its intent, and the
 * workflow members under the names those pages call them by.
 */
public class AppFormActivity extends WorkflowActivity {
    public JSONObject notificationJson;
    public boolean fromNotification;
    public boolean fromSearch;
    public boolean disableTrail;
    public boolean dropdownMode;
    public boolean reportsEmpty;
    public boolean workflowEnabled;
    public String reportId;
    public String filterQueryValues;
    public String currentAppCode;
    public JSONObject ccDropdownField;
    public JSONArray ccNodes;
    public JSONArray reportArray;
    public JSONArray formFields;
    public JSONArray pageFields;
    public View contentLayout;

    /**
     * A contact tapped in a contact list opened from a form (reportIdAlt set) goes back to that
     * form as a picked record; the dropdown that asked for it came as the ccDDField extra.
     */
    @Override
    public void replaceContact(JSONObject contact) {
        if (field == null) {
            field = ccDropdownField;
        }
        super.replaceContact(contact);
    }

    /** The node that the open page edits: the top of the page stack. */
    public JSONObject getWorkingReport() {
        return getCurrentNode();
    }

    public JSONObject getAppConfig() {
        return getAppJson();
    }

    public ToolbarStyler getAppBar() {
        return getContentHelper();
    }

    public AppDatabase getDatabase() {
        return getRepository();
    }

    public void navigateBack() {
        handleBack();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Makes the page list stored under nodeId the page stack. */
    public void setCurrentNode(String nodeId) {
        loadPageStack(nodeId);
    }

    public void pushNode(String nodeId, List pages) {
        putPageList(nodeId, pages);
    }

    public JSONArray getPageFields(String appId, String pageId) {
        return getFieldsFromPage(appId, pageId);
    }

    public String getPageIdForStage(String stageId) {
        return getLinkedPage(stageId);
    }

    public JSONObject getStageData(JSONObject report, String stageId) {
        return findLatestNodeInReport(report, stageId);
    }

    public JSONArray getStageActions() {
        return getNodeList();
    }

    public void submitStageActions(String nodeId, String stageId, JSONArray actions, boolean loadingDialog) {
        submitForm(nodeId, stageId, actions, loadingDialog);
    }

    /** Appends the entry being edited to its repeating field in the parent node. */
    public void addRepeatingEntry(String fieldId) {
        appendToParent(fieldId);
    }

    public void updateRepeatingEntry(String fieldId, int position) {
        replaceInParent(fieldId, position);
    }

    public void clearWorkingReport() {
        replaceTopWithEmpty();
    }

    public JSONObject buildStatusPayload(String status, Context context) {
        return buildApprovalRequest(status, context);
    }

    public JSONObject buildSummaryValue(JSONObject field, int position) {
        return buildContactItem(field, position);
    }

    public void openExpenseItem(Bundle bundle, Fragment targetFragment) {
        openAddExpense(bundle, targetFragment);
    }

    /** Returns a record created from a dropdown to the form that asked for it. */
    public void selectCreatedRecord(JSONObject report) {
        finishWithReport(report);
    }

    /** "Tap for details": the report's info and members. */
    public void openDetails(Bundle bundle) {
        Intent intent = new Intent(this, ReportInfoActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("data", getReport().toString());
        intent.putExtra("appId", getAppId());
        intent.putExtra("appVersion", getAppJson().optInt("version"));
        startActivity(intent);
    }

    public void closeInlineCreate() {
        closeActivity();
    }
}
