/*
 * Binds claim report JSON objects to a RecyclerView, drawing each entry either as a report row or
 * as a paging loader row, as chosen by its "claimsListType" value. Row text comes from the app's
 * "summary_fields" configuration, which the FieldValueConverter resolves against each item. The
 * status label can be replaced through a static override map keyed by "_id" or "temp_id". Tapping
 * a row hands the item to the AppFormActivity, which opens either the form page or the approval
 * details. The adapter keeps the list reference passed to setItems and never notifies itself, so
 * callers must refresh it after changing the list.
 */
package mobi.calrono.appsv2.claims;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.FieldValueConverter;

import org.json.JSONObject;

/**
 * Adapter for the claims fragment main list.
 */
public class ClaimsAdapter extends RecyclerView.Adapter<ClaimsAdapter.ClaimsItemHolder> {


    /**
     * Loader entries live in the same list as reports, and getItemViewType tells them apart by
     * their "claimsListType" field.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();

    /**
     * Pairs with the entries of summary so that each label spec is evaluated against one item in
     * bind.
     */
    FieldValueConverter summaryResolver = new FieldValueConverter("summary_fields");

    private AppFormActivity manager;
    private Context context;
    private Fragment fragment;
    /**
     * Read once in the constructor. ClaimsReportHolder.bind reads it directly, so the app JSON is
     * expected to carry "summary_fields".
     */
    private JSONObject summary;
    /**
     * Parses the string that DateStringConverter makes from "modified_on". Locale.US keeps parsing
     * independent of the device locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    /**
     * Static, so overrides outlive any single adapter and apply to every instance. Keys are item
     * "_id" or "temp_id" values, and values replace only the status text.
     */
    public static HashMap<String, String> statusOverrides = new HashMap<>();

    /**
     * The array index is the view type: 0 is the loader layout and 1 is the report row.
     */
    int[] layoutIds = {R.layout.claims_paging_loader, R.layout.rmb_mgr_inbox_item};

    /**
     * The application context, not the activity, is kept for colour lookups.
     */
    public ClaimsAdapter(AppFormActivity manager, Fragment fragment) {
        this.manager = manager;
        this.context = manager.getApplicationContext();
        this.fragment = fragment;
        summary = manager.getAppJson().optJSONObject("summary_fields");
    }

    /**
     * Storing an id a second time overwrites the earlier label. The next bind of that item shows
     * the new text.
     */
    public static void putStatusOverride(String overrideId, String overrideValue) {
        if (statusOverrides == null) statusOverrides = new HashMap<>();
        statusOverrides.put(overrideId, overrideValue);
    }

    /**
     * Checks "_id" before "temp_id". For example, with item {"_id":"a","temp_id":"t"} and
     * overrides {"t":"Sending"}, "_id" misses, "temp_id" hits, and the result is "Sending". With
     * no override match it falls back to the item's own status.
     */
    private String getStatusText(JSONObject item) {
        String key;
        if (statusOverrides != null) {
            key = item.optString("_id");
            if (statusOverrides.get(key) != null) return statusOverrides.get(key);
            key = item.optString("temp_id");
            if (statusOverrides.get(key) != null) return statusOverrides.get(key);
        }

        return item.optString("status");
    }

    /**
     * A status of New or pending (any case) opens the linked form page in edit save mode with this
     * report as the only stack entry. Any other status sends the whole item as a JSON string to
     * the approval details screen.
     */
    private void openReport(JSONObject item) {
        String status = item.optString("status");
        if (status.equalsIgnoreCase("New") || status.equalsIgnoreCase("pending")) {
            // Clearing before the add leaves the page stack holding just this report.
            manager.pageStack.clear();
            manager.saveMode = "edit";
            manager.setReport(item);
            manager.pageStack.add(item);
            Bundle data = new Bundle();
            data.putString("app_code", manager.appCode);
            data.putString("accountId", manager.accountId);
            data.putString("fieldId", manager.getAppJson().optString("linked_page"));
            data.putBoolean("pageReadMode", true);
            data.putBoolean("claimsManagerView", true);
            manager.openFormPageRequest(data, fragment);
        } else {
            Bundle data = new Bundle();
            data.putString("report", item.toString());
            data.putBoolean("claimsManagerView", true);
            manager.openApprovalDetails(data, fragment);
        }
    }

    /**
     * Removing an id that was never stored changes nothing.
     */
    public static void removeStatusOverride(String overrideId) {
        if (statusOverrides != null) statusOverrides.remove(overrideId);
    }

    /**
     * The colour is picked from the raw "status" field with a case-sensitive switch, so "pending"
     * in lower case falls to the default sending colour. The label, however, comes from
     * getStatusText, so an override changes the text but not the colour.
     */
    private void applyStatusStyle(JSONObject item, ClaimsReportHolder holder) {
        //set the trip status indicator
        String colorFlag = item.optString("status", "");
        int colorSet;
        switch (colorFlag) {
            case "Drafted":
                colorSet = ContextCompat.getColor(context, R.color.rmb_draft);
                break;
            case "Rejected":
                colorSet = ContextCompat.getColor(context, R.color.rmb_rejected);
                break;
            case "New":
            case "Pending":
                colorSet = ContextCompat.getColor(context, R.color.rmb_pending);
                colorFlag = "Pending";
                break;
            case "Canceling":
            case "Canceled":
                colorSet = ContextCompat.getColor(context, R.color.rmb_rejected);
                break;
            case "Approved":
                colorSet = ContextCompat.getColor(context, R.color.rmb_approved);
                break;
            default: //Sending
                colorSet = ContextCompat.getColor(context, R.color.rmb_sending);
                colorFlag = "Sending";
                break;
        }
        //Take into account outdated profile cases
        boolean check_is_profile_outdated = item.optBoolean("is_profile_outdated");
        // An outdated profile replaces whatever colour the switch chose with the draft colour.
        if (check_is_profile_outdated) {//------------------------the ONLY exception!!!
            if (!"Drafted".equals(colorFlag) && !"Sending".equals(colorFlag)) {
            }
            colorSet = ContextCompat.getColor(context, R.color.rmb_draft);
        }
        holder.tripStatus.setText(getStatusText(item));
        // SRC_IN tints only the drawable's opaque pixels, so the indicator keeps its shape.
        holder.statusIndicator.getBackground().setColorFilter(colorSet, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public int getItemCount() {
        // A null list is reported as empty rather than failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The returned value indexes layoutIds in onCreateViewHolder.
        return items.get(position).optString(("claimsListType")).equals("loader") ? 0 : 1;
    }

    public ArrayList<JSONObject> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull ClaimsItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public ClaimsItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type picks the layout: 1 gives a report row, anything else a loader.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);
        return (viewType == 1) ? new ClaimsReportHolder(view) : new ClaimsLoaderHolder(view);
    }

    /**
     * Adopts the caller's list without calling notify, so the caller must refresh the view.
     */
    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
    }

    /**
     * Inner, not static, so holders can reach the adapter's summary, resolver, context and
     * openReport.
     */
    abstract class ClaimsItemHolder extends RecyclerView.ViewHolder {
        public ClaimsItemHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(JSONObject item);
    }

    class ClaimsReportHolder extends ClaimsItemHolder {

        InputTextView tripDate;
        InputTextView totalAmount;
        InputTextView tripStatus;
        InputTextView authorName;
        InputTextView tripDesc;
        LinearLayout profilePic;
        ImageView statusIndicator;
        ImageView syncIcon;

        public ClaimsReportHolder(View itemView) {
            super(itemView);
            profilePic = itemView.findViewById(R.id.user_profile_pic);
            tripDate = itemView.findViewById(R.id.trip_date);
            totalAmount = itemView.findViewById(R.id.total_amount);
            authorName = itemView.findViewById(R.id.author_name);
            tripDesc = itemView.findViewById(R.id.trip_desc);
            statusIndicator = itemView.findViewById(R.id.report_status_indicator);
            tripStatus = itemView.findViewById(R.id.trip_status);
            syncIcon = itemView.findViewById(R.id.iv_sync_status);
        }

        @Override
        public void bind(JSONObject item) {
            // With no "user" object the author name is set to null text, and the picture binder
            // receives a null user.
            JSONObject user = item.optJSONObject("user");
            String userName = null;
            if (user != null) {
                userName = user.optString("firstname") + " " + user.optString("lastname");
            }
            authorName.setText(userName);

            // The picture size is 50dp converted to pixels for this device.
            FeedViewUtils.bindProfilePicWithLoader(profilePic, user, CalronoHelper.dpToPx(50, context));

            // The listener is set again on each bind because holders are recycled. It captures
            // this item's user.
            profilePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalronoHelper.saveRecordCurrent(manager, user);
                    TransitionUtil.slideBottomToCenter(manager);
                }
            });


            String s = "";
            // An absent "leftTopLbl" sets empty text, so a recycled row does not keep a previous
            // description.
            if (summary.optJSONObject("leftTopLbl") != null) {
                tripDesc.setText(summaryResolver.resolveValue(summary.optJSONObject("leftTopLbl"), item).toString());
            } else {
                tripDesc.setText(s);
            }


            // The amount is formatted using the account id, then wrapped with the prefix and
            // suffix from the spec's "unit" object.
            if (summary.optJSONObject("leftBottom2Lbl") != null) {
                JSONObject subTitle = summary.optJSONObject("leftBottom2Lbl");
                Object amount = summaryResolver.resolveValue(subTitle, item);


                s = NumberFormatHelper.formatValue(subTitle, amount, manager.getAccountId()).toString();

                totalAmount.setText(CalronoHelper.applyPrefixSuffix(s, subTitle.optJSONObject("unit")));

            }


            // An empty "modified_on" skips parsing. A ParseException is logged and also leaves the
            // date empty.
            String tripStartDate = "";
            try {
                if (!item.optString("modified_on").equals("")) {
                    String convertedDate = DateStringConverter.convert(item.optString("modified_on"));
                    Date formatedDate = dateFormat.parse(convertedDate);
                    tripStartDate = DateFormatter.formatOrEmpty(formatedDate);
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
            tripDate.setText(tripStartDate);


            // Runs after the text fields, and sets both the status label and the indicator tint.
            applyStatusStyle(item, this);

            // The sync icon shows only when "sync_status" is present and equals 0. A missing key
            // hides it.
            if (item.has("sync_status") && item.optInt("sync_status") == 0) {
                syncIcon.setVisibility(View.VISIBLE);
            } else {
                syncIcon.setVisibility(View.GONE);
            }

            // Routes the tap to openReport, which picks the target screen from the item's status.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReport(item);
                }
            });
        }

    }

    class ClaimsLoaderHolder extends ClaimsItemHolder {

        ProgressBar progress;
        TextView message;

        public ClaimsLoaderHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.msg);
            progress = itemView.findViewById(R.id.progressBar1);
        }

        @Override
        public void bind(JSONObject item) {
            // "ended" means no more pages: the spinner is swapped for the end message, and any
            // other value shows the spinner.
            if (item.optString("claims_scroll_status").equals("ended")) {
                progress.setVisibility(View.GONE);
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
            }
        }
    }
}
