/*
 * Shows one reimbursement report's approval trail: a header summary built from the app config's
 * trail_summary_fields, a list of approver entries, and a footer with the submitter and applied
 * date. onCreateView runs the whole setup once and keeps rootView, so a later call reuses the
 * already bound layout. The report JSON read from the arguments is shared by every method;
 * refreshReport replaces it after a pull-to-refresh, and finishWithResult hands it back to the
 * target fragment with request code 103 only when such a refresh succeeded. Cancelling either
 * calls the server here in standalone mode or returns the report to the target fragment with
 * request code 3.
 */
package mobi.calrono.appsv2.claims;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.travelreimbursement.ui.ReimburseStatusAdapter;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.app.views.CalronoTextView;
import mobi.calrono.appsv2.FieldValueConverter;
import mobi.calrono.appsv2.WorkflowActivity;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalDetailsFragment extends Fragment {
    private View rootView;
    private View headerView;
    private FrameLayout footerView;
    private ListView listView;
    private InputTextView tripTypeField, totalAmountField;
    private TextView totalCardsField;
    private SwipeRefreshLayout refreshLayout;
    private Button cancelButton;
    /**
     * Parses the report date in bindFooter after DateStringConverter.convert; Locale.US keeps the
     * parse independent of the device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * When true the toolbar shows the submitter's first name and date instead of a fixed title,
     * refreshReport stores through updateOfflineReport instead of updateClaimStatus, and the flag
     * is forwarded to the form page.
     */
    private boolean claimsManagerView;
    private ReimburseStatusAdapter approvalAdapter;
    private JSONObject report;
    WorkflowActivity activity;
    /**
     * Set only by a successful refreshReport; finishWithResult uses it to decide whether the
     * report is attached to the result.
     */
    private boolean isNewDataLoaded = false;
    private FieldValueConverter summaryFields = new FieldValueConverter("summary_fields");

    /**
     * getArguments() must not be null here. If no "report" string was passed, report stays null,
     * and later steps such as setupViews call report.optString without a check.
     */
    private void readArguments(){
        Bundle arguments = getArguments();
        if(arguments.getString("report") != null){
            report = CalronoHelper.parseJson(arguments.getString("report"));
        }
        claimsManagerView = arguments.getBoolean("claimsManagerView", false);
    }

    /**
     * Updates optimistically: the local report is set to Canceled and written to the data store
     * with flag 0, and a "Canceling" override keyed by the report id is registered before the
     * request is sent. The body is a multipart form whose bulkData field holds appId, reportId and
     * status. Only a response whose JSON has success true writes the server's result again with
     * flag 1; on any other outcome the local Canceled status stays as written.
     */
    private void cancelReport() {
        CalronoHelper.putSafe(report, "status", "Canceled");
        FailedClaimsAdapter.putStatusOverride(report.optString("_id"), "Canceling");
        activity.dataStore.updateClaimStatus(report, 0);

        JSONObject data = new JSONObject();
        CalronoHelper.putSafe(data, "appId", activity.getAppId());
        CalronoHelper.putSafe(data, "reportId", report.optString("_id"));
        CalronoHelper.putSafe(data, "status", "Canceled");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Add the request JSON as the "bulkData" form field
        builder.addFormDataPart("bulkData", data.toString());

        // Build the body
        MultipartBody body = builder.build();

        RetrofitFactory.createRetrofit(getContext()).create(ApiService.class)
                .userReimbursementAction(body)
                .enqueue(new Callback<ResponseBody>() {
                    // Every outcome, including success, removes the temporary Canceling override,
                    // so it never outlives the request.
                    @Override
                    public void onNetworkError(IOException e) {
                        FailedClaimsAdapter.removeStatusOverride(report.optString("_id"));
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        FailedClaimsAdapter.removeStatusOverride(report.optString("_id"));
                    }

                    @Override
                    public void onError(String errStr) {
                        FailedClaimsAdapter.removeStatusOverride(report.optString("_id"));
                    }

                    @Override
                    public void onSuccess(ResponseBody result) {
                        FailedClaimsAdapter.removeStatusOverride(report.optString("_id"));
                        JSONObject response;
                        // An unreadable body or bad JSON falls back to an empty object, whose
                        // optBoolean("success") is false, so nothing more is stored.
                        try {
                            response = CalronoHelper.parseJson(result.string());
                        } catch (Exception e) {
                            response = new JSONObject();
                        }
                        if (response.optBoolean("success")) {
                            JSONObject responseResult = response.optJSONObject("result");
                            activity.dataStore.updateClaimStatus(responseResult, 1);
                        }
                    }
                });
    }

    // Applies the report's unsynced status to the last pending approver entry
    private JSONArray appendStatusEntry(JSONArray approvalHierarchy){
        // Walks backwards to the last entry whose status is Pending and stops there because of the
        // break. For Canceled, a copy of the report's user is inserted right after it; for
        // Approved or Rejected, that entry itself gets the new status; any other status changes
        // nothing. Example: statuses Approved, Pending, Pending with report status Canceled give
        // Approved, Pending, Pending, Canceled. With no Pending entry the list comes back
        // unchanged.
        ArrayList<JSONObject> approvalList = (ArrayList) CalronoHelper.toList(approvalHierarchy);

        for(int i = approvalList.size() - 1; i >=0; i--){
            String newStatus = report.optString("status");
            if(approvalList.get(i).optString("status").equals("Pending")){
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyy HH:mm:ss",
                        Locale.US);
                if(newStatus.equals("Canceled")){
                    // Re-parses the user's JSON text into a new object so the status and date
                    // added below do not land on the report's own user object.
                    JSONObject entry = CalronoHelper.parseJson(report.optJSONObject("user").toString());
                    CalronoHelper.putSafe(entry, "status", newStatus);
                    CalronoHelper.putSafe(entry, "date", dateFormat.format(Calendar.getInstance().getTime()));
                    approvalList.add(i + 1, entry);
                }
                else if(newStatus.equals("Approved") || newStatus.equals("Rejected")){
                    JSONObject entry = approvalList.get(i);
                    CalronoHelper.putSafe(entry, "status", newStatus);
                    CalronoHelper.putSafe(entry, "date", dateFormat.format(Calendar.getInstance().getTime()));
                }
                break;
            }
        }

        // ArrayList.toString joins the JSONObjects' JSON text inside brackets with commas, which
        // is valid JSON array text, so it can be parsed back.
        return CalronoHelper.parseJsonArray(approvalList.toString());
    }

    // Flags the pending approver that directly follows the approved entries
    private JSONArray markPendingDisplay(JSONArray approvalHierarchy){
        // Scans from the end: trailing Approved entries are skipped, the first Pending met gets
        // show_status true, and any other status ends the scan. Example: Approved, Pending,
        // Approved flags index 1; Pending, Rejected flags nothing because Rejected is met first.
        ArrayList<JSONObject> approvalList = (ArrayList) CalronoHelper.toList(approvalHierarchy);

        for(int i = approvalList.size() - 1; i >=0; i--) {
            if(approvalList.get(i).optString("status").equals("Pending")){
                CalronoHelper.putSafe(approvalList.get(i), "show_status", true);
                break;
            }
            else if(!approvalList.get(i).optString("status").equals("Approved"))
                break;
        }
        return approvalHierarchy;
    }

    /**
     * Header and footer are inflated with the list as parent but not attached, so they get list
     * layout params and can be added with addHeaderView and addFooterView in bindApprovalList.
     */
    private void setupViews(LayoutInflater inflater){
        listView = rootView.findViewById(R.id.status_list);
        headerView = inflater.inflate(R.layout.rmb_reimburse_status_list_header, listView, false);
        footerView = (FrameLayout) inflater.inflate(R.layout.rmb_reimburse_status_list_footer, listView, false);
        refreshLayout = rootView.findViewById(R.id.swipe_refresh);

        cancelButton = rootView.findViewById(R.id.cancelRmb);
        String curStatus = report.optString("status");
        // The button stays hidden for Canceled, Canceling, Approved and Rejected, and for an exact
        // lowercase "pending" when the report already has an _id; every other status shows it.
        if(curStatus.equals("Canceled") || curStatus.equals("Canceling") || curStatus.equals("Approved") ||
                curStatus.equals("Rejected") ||
                (curStatus.equals("pending") && !report.optString("_id").equals(""))){
            cancelButton.setVisibility(View.GONE);
        }
        else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FeedViewUtils.showDialogSafely(activity, getString(R.string.sure_to_cancel_claim), R.drawable.icon_discard_header,
                            ContextCompat.getColor(activity.getApplicationContext(), R.color.logout_header),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Standalone mode sends the cancel request here and leaves the
                                    // screen. Otherwise the report goes to the target fragment
                                    // with request code 3, which must be set, and this fragment is
                                    // popped without sending any request.
                                    FeedViewUtils.currentDialog.dismiss();
                                    if (activity.standalone) {
                                        cancelReport();
                                        activity.handleBack();
                                    } else {
                                        Intent data = new Intent();
                                        data.putExtra("report", report.toString());
                                        getTargetFragment().onActivityResult(3, Activity.RESULT_OK, data);
                                        activity.getSupportFragmentManager().popBackStack();
                                    }
                                }
                            }, getString(R.string.no), getString(R.string.yes));
                }
            });
        }

        tripTypeField = headerView.findViewById(R.id.trip_type);
        totalAmountField = headerView.findViewById(R.id.total_amount);
        totalCardsField = headerView.findViewById(R.id.total_cards);

        // Tapping the summary header opens the report's linked form page.
        headerView.setOnClickListener(v -> openEditor(v));
    }


    /**
     * Resets the activity's shared pageStack so this report is its only entry, at index 0;
     * RejectReasonDialog later reads pageStack.get(0) as the report to put its comment into. The
     * page to open is named by the app config's linked_page and is opened read-only.
     */
    private void openEditor(View view) {
        activity.pageStack.clear();
        activity.saveMode = "edit";
        activity.setReport(report);

        activity.pageStack.add(report);

        Bundle args = new Bundle();
        args.putString("app_code", activity.appCode);
        args.putString("accountId", activity.accountId);
        args.putString("fieldId", activity.getAppJson().optString("linked_page"));
        args.putBoolean("pageReadMode", true);
        args.putBoolean("claimsManagerView", claimsManagerView);
        activity.openFormPage(args);

    }

    /**
     * Fills the footer with the report's date and its user as commenter. A date that fails to
     * parse is logged and shown as empty text. The current user's own entry is labelled with the
     * localized "you" string instead of their name.
     */
    private void bindFooter() {
        ImageView statusImage = footerView.findViewById(R.id.status_img);
        TextView statusText = footerView.findViewById(R.id.status_text);
        CalronoTextView appliedDate = footerView.findViewById(R.id.applied_date);
        LinearLayout commenterPic = footerView.findViewById(R.id.commenter_pic);
        TextView commenterName = footerView.findViewById(R.id.commenter_name);
        TextView commenterDesignation = footerView.findViewById(R.id.commenter_designation);

        statusImage.setColorFilter(ContextCompat.getColor(activity.getApplicationContext(), R.color.rmb_approved_border));

        JSONObject commenter = null;
        String date = "";
        try {
            if (report != null && !report.optString("date").equals(""))
                date = DateFormatter.formatOrEmpty(dateFormat.parse(DateStringConverter.convert(report.optString("date"))));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        appliedDate.setText(date);
        String commenterNameStr = null;
        String designation = null;
        if (report != null)
            commenter = report.optJSONObject("user");

        if (commenter != null) {
                if(activity.getUserId().equals(commenter.optString("_id")))
                    commenterNameStr = getString(R.string.you_feeds);
                else
                    commenterNameStr = commenter.optString("name");
            designation = commenter.optString("designations");
        }
        FeedViewUtils.bindProfilePicWithLoader(commenterPic, commenter, CalronoHelper.dpToPx(45, activity.getApplicationContext()));

        // Copies commenter into a variable that is never reassigned so the anonymous listener
        // below may capture it.
        JSONObject finalCommenter = commenter;
        commenterPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalronoHelper.saveRecordCurrent(activity, finalCommenter);
                TransitionUtil.slideBottomToCenter(activity);
            }
        });
        commenterName.setText(commenterNameStr);
        commenterDesignation.setText(designation);
    }

    /**
     * Fills three header slots from trail_summary_fields: leftTopLbl for the trip type,
     * leftMiddle1Lbl for the amount and leftBottom1Lbl as "label: value". If the config object is
     * absent, no slot is touched. A missing top or bottom entry clears its slot, but a missing
     * amount entry leaves the amount text as inflated.
     */
    private void bindSummary(){
        JSONObject summaryFieldsJson = activity.getAppJson().optJSONObject("trail_summary_fields");
        if(summaryFieldsJson != null){
            if(summaryFieldsJson.optJSONObject("leftTopLbl") != null) {
                tripTypeField.setText(summaryFields.resolveValue(summaryFieldsJson.optJSONObject("leftTopLbl"), report).toString());
            }
            else {
                tripTypeField.setText("");
            }
            if(summaryFieldsJson.optJSONObject("leftMiddle1Lbl") != null){
                JSONObject totalAmountFieldJson = summaryFieldsJson.optJSONObject("leftMiddle1Lbl");
                Object totalAmountValue  = summaryFields.resolveValue(totalAmountFieldJson, report);
                String text = NumberFormatHelper.formatValue(totalAmountFieldJson, totalAmountValue, activity.getAccountId()).toString();
                // The unit's pos picks the side: with value "$", pos "prepend" and formatted text
                // "120.00" the field reads "$120.00", and "append" gives "120.00$". Any other pos
                // leaves the field unset.
                if(totalAmountFieldJson.optJSONObject("unit") != null){
                    JSONObject unit = totalAmountFieldJson.optJSONObject("unit");
                    String unitStr = unit.optString("value");
                    String pos = unit.optString("pos");
                    if(pos.equals("prepend"))
                        totalAmountField.setText(unitStr + text);
                    else if(pos.equals("append"))
                        totalAmountField.setText(text + unitStr);
                }
                else
                    totalAmountField.setText(text);
            }
            if(summaryFieldsJson.optJSONObject("leftBottom1Lbl") != null){
                String label = summaryFieldsJson.optJSONObject("leftBottom1Lbl").optString("lbl");
                String fieldValue = summaryFields.resolveValue(summaryFieldsJson.optJSONObject("leftBottom1Lbl"), report).toString();
                totalCardsField.setText(label + ": " + fieldValue);
            }
            else {
                totalCardsField.setText("");
            }
        }
    }

    /**
     * A report with sync_status 0 shows its local status through appendStatusEntry; otherwise
     * markPendingDisplay flags the pending approver. The header and footer are added before
     * setAdapter, and this runs once because onCreateView only builds the layout once.
     */
    private void bindApprovalList(){
        JSONArray approvalArr = null;
        if(report != null)
            approvalArr = report.optJSONArray("approval_hierarchy");
        if(report.has("sync_status") && report.optInt("sync_status") == 0)
            approvalArr = appendStatusEntry(approvalArr);
        else
            markPendingDisplay(approvalArr);
        approvalAdapter = new ReimburseStatusAdapter(activity, approvalArr);
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        listView.setAdapter(approvalAdapter);
    }

    /**
     * Asks the server for the report by reportId and userId, sent as the same bulkData multipart
     * form as cancelReport. Every outcome stops the refresh spinner. On success the report and the
     * list items are replaced with the raw approval_hierarchy, without the processing in
     * bindApprovalList, and the header and footer keep the values bound in onCreateView.
     */
    private void refreshReport(){
        JSONObject reportInput = new JSONObject();
        CalronoHelper.putSafe(reportInput, "reportId", report.optString("_id"));
        CalronoHelper.putSafe(reportInput, "userId", activity.getUserId());

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Add the request JSON as the "bulkData" form field
        builder.addFormDataPart("bulkData", reportInput.toString());

        // Build the body
        MultipartBody body = builder.build();

        RetrofitFactory.createRetrofit(getContext()).create(ApiService.class)
                .createReimbursementReport(body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onNetworkError(IOException e) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(String errStr) {
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(ResponseBody result) {
                        JSONObject response;
                        try {
                            response = CalronoHelper.parseJson(result.string());
                        } catch (Exception e) {
                            response = new JSONObject();
                        }
                        refreshLayout.setRefreshing(false);
                        if (response.optBoolean("success")) {
                            report = response.optJSONObject("result");
                            approvalAdapter.setItems(report.optJSONArray("approval_hierarchy"));
                            approvalAdapter.notifyDataSetChanged();
                            isNewDataLoaded = true;
                            if(claimsManagerView)
                                activity.dataStore.updateOfflineReport(report, 1);
                            else
                                activity.dataStore.updateClaimStatus(report, 1);
                        }
                    }
                });
    }

    /**
     * Request code 103 tells the target fragment it got the detail screen's result; the report is
     * attached only after a successful refresh.
     */
    private void finishWithResult(){
        Intent data = new Intent();
        data.putExtra("is_new_data_loaded", isNewDataLoaded);
        if(isNewDataLoaded)
            data.putExtra("report", report.toString());
        getTargetFragment().onActivityResult(103, Activity.RESULT_OK, data);
        activity.getSupportFragmentManager().popBackStack();
    }

    private void setupRefresh(){
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshReport();
            }
        });
    }

    /**
     * With a target fragment set, back returns a result through finishWithResult; otherwise the
     * activity handles it. In manager view the title is the submitter's first name and the
     * subtitle is the report date converted from the dd-MM-yyyy HH:mm:ss pattern to dd MMM yyyy;
     * otherwise a fixed title is shown with a null subtitle.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        activity.getContentHelper().setMenu(menu);
        activity.getContentHelper().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.back));
        activity.getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getTargetFragment() != null)
                    finishWithResult();
                else
                    activity.handleBack();
            }
        });
        String title = null, subtitle = null;
        if(claimsManagerView) {
            if (report != null) {
                JSONObject user = report.optJSONObject("user");
                if (user != null)
                    title = user.optString("firstname");
                subtitle = CalronoHelper.reformatDateStr(report.optString("date", null),
                        "dd-MM-yyyy HH:mm:ss", "dd MMM yyyy");
            }
        }
        else{
            title = getString(R.string.approval_details);
        }
        activity.getContentHelper().setTitle(title);
        activity.getContentHelper().setSubtitle(subtitle);

    }

    /**
     * Order matters: activity and rootView first, arguments before setupViews because it reads the
     * report, and views found before the bind steps use them. The rootView check keeps header and
     * footer from being added to the list a second time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            activity = (WorkflowActivity) getActivity();
            rootView = inflater.inflate(R.layout.rmb_reimburse_status, container, false);
            setHasOptionsMenu(true);
            readArguments();
            setupViews(inflater);
            bindSummary();
            bindFooter();
            bindApprovalList();
            setupRefresh();
        }
        return rootView;
    }
}
