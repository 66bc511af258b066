/*
 * Lists drafted, failed and other claim trips in a RecyclerView, using the same loader/report row
 * split and the same "summary_fields" labels as the main claims list. It adds an expense count
 * line, capitalises the status label and tints "Failed" black. Its status override map is private
 * and separate from ClaimsAdapter's. Drafted and Failed rows reopen the form page for editing, and
 * other rows go to approval details. The sync icon is hidden for Drafted and Failed trips. Callers
 * change the list through setItems or getItems and must notify the adapter themselves.
 */
package mobi.calrono.appsv2.claims;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import mobi.calrono.app.feeds.DateStringConverter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.FieldValueConverter;

import org.json.JSONObject;

public class FailedClaimsAdapter extends RecyclerView.Adapter<FailedClaimsAdapter.FailedItemHolder> {

    /**
     * Initialised empty in the constructor, so getItemCount returns 0 until setItems supplies
     * data.
     */
    private ArrayList<JSONObject> items;

    private FieldValueConverter summaryResolver = new FieldValueConverter("summary_fields");

    private AppFormActivity manager;
    private Context context;
    private Fragment fragment;
    /**
     * Read once at construction, and bind reads it directly, so the app JSON needs
     * "summary_fields".
     */
    private JSONObject summary;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

    /**
     * Private and static: it is shared by every FailedClaimsAdapter instance but is separate from
     * ClaimsAdapter.statusOverrides.
     */
    private static HashMap<String, String> statusOverrides = new HashMap<>();

    /**
     * Index 0 is the loader and index 1 the inbox row, matching getItemViewType.
     */
    private int[] layoutIds = {R.layout.claims_paging_loader, R.layout.rmb_inbox_item};

    FailedClaimsAdapter(AppFormActivity manager, Fragment fragment) {
        this.manager = manager;
        this.context = manager.getApplicationContext();
        this.fragment = fragment;
        items = new ArrayList<>();
        summary = manager.getAppJson().optJSONObject("summary_fields");
    }

    /**
     * Package-private, so only classes in this package can set labels. A repeated id overwrites
     * the earlier value.
     */
    static void putStatusOverride(String overrideId, String overrideValue) {
        if (statusOverrides == null)
            statusOverrides = new HashMap<>();
        statusOverrides.put(overrideId, overrideValue);
    }

    /**
     * Tries "_id" first, then "temp_id", then the raw "status". Absent keys become empty strings
     * through optString.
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
     * The status match is exact and case-sensitive. Drafted and Failed open the linked form page,
     * and any other status opens approval details without the claimsManagerView flag that
     * ClaimsAdapter sets.
     */
    private void openReport(JSONObject item) {
        if (item.optString("status").equals("Drafted") || item.optString("status").equals("Failed")) {
            manager.pageStack.clear();
            manager.saveMode = "edit";
            manager.setReport(item);
            // The stack receives a value parsed from the item's JSON string, while setReport
            // receives the item itself.
            manager.pageStack.add(CalronoHelper.parseJson(item.toString()));
            Bundle data = new Bundle();
            data.putString("data", item.toString());
            data.putString("app_code", manager.appCode);
            data.putString("accountId", manager.accountId);
            data.putString("fieldId", manager.getAppJson().optString("linked_page"));
            // Failed trips open in read mode with the failed-trips flag and get a second stack
            // entry, so the stack holds two entries for Failed and one for Drafted.
            if (item.optString("status").equals("Failed")) {
                data.putBoolean("pageReadMode", true);
                data.putBoolean("claimsFailedTripsView", true);
                manager.pageStack.add(CalronoHelper.parseJson(item.toString()));
            }
            manager.openFormPageRequest(data, fragment);
        } else {
            Bundle data = new Bundle();
            data.putString("report", item.toString());
            manager.openApprovalDetails(data, fragment);
        }
    }

    static void removeStatusOverride(String overrideId) {
        if (statusOverrides != null) statusOverrides.remove(overrideId);
    }

    /**
     * Matches ClaimsAdapter's colour rules, plus a "Failed" case. The switch is case-sensitive, so
     * "failed" in lower case gets the sending colour.
     */
    private void applyStatusStyle(JSONObject item, FailedTripHolder holder) {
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
            case "Failed":
                colorSet = ContextCompat.getColor(context, R.color.black);
                break;
            default:
                colorSet = ContextCompat.getColor(context, R.color.rmb_sending);
                colorFlag = "Sending";
                break;
        }

        boolean check_is_profile_outdated = item.optBoolean("is_profile_outdated");
        // An outdated profile replaces any chosen colour, including black for Failed, with the
        // draft colour.
        if (check_is_profile_outdated) {//------------------------the ONLY exception!!!
            if (!"Drafted".equals(colorFlag) && !"Sending".equals(colorFlag)) {
            }
            colorSet = ContextCompat.getColor(context, R.color.rmb_draft);
        }

        String state = getStatusText(item);
        // Capitalises only the first character. For example, "failed" becomes "Failed" and
        // "sending" becomes "Sending". An empty status is kept as is, because substring(0, 1)
        // would throw on it.
        String stateUpp = state.isEmpty() ? state : state.substring(0, 1).toUpperCase() + state.substring(1);

        holder.tripStatus.setText(stateUpp);
        holder.statusIndicator.getBackground().setColorFilter(colorSet, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for loader entries and 1 otherwise, which selects the layout in
        // onCreateViewHolder.
        return items.get(position).optString(("claimsListType")).equals("loader") ? 0 : 1;
    }

    ArrayList<JSONObject> getItems() {
        return items;
    }

    @Override
    public void onBindViewHolder(@NonNull FailedItemHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public FailedItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutIds[viewType], parent, false);
        // Any view type other than 1 builds a loader holder.
        return (viewType == 1) ? new FailedTripHolder(view) : new FailedLoaderHolder(view);
    }

    /**
     * Stores the reference without notifying, so the caller must refresh the RecyclerView.
     */
    void setItems(ArrayList<JSONObject> items) {
        this.items = items;
    }

    /**
     * Inner so that subclasses can use the adapter's summary, resolver and openReport.
     */
    abstract class FailedItemHolder extends RecyclerView.ViewHolder {
        FailedItemHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(JSONObject item);
    }

    /**
     * Unlike the main list row, it has no author or profile picture and adds an expense count
     * line.
     */
    class FailedTripHolder extends FailedItemHolder {

        InputTextView tripDate;
        InputTextView totalAmount;
        InputTextView tripStatus;
        InputTextView tripDesc;
        InputTextView expenseCount;
        ImageView statusIndicator;
        ImageView syncIcon;

        FailedTripHolder(View itemView) {
            super(itemView);
            tripDate = itemView.findViewById(R.id.trip_date);
            totalAmount = itemView.findViewById(R.id.total_amount);
            tripDesc = itemView.findViewById(R.id.trip_desc);
            expenseCount = itemView.findViewById(R.id.expense_count);
            statusIndicator = itemView.findViewById(R.id.report_status_indicator);
            tripStatus = itemView.findViewById(R.id.trip_status);
            syncIcon = itemView.findViewById(R.id.iv_sync_status);
        }

        @Override
        public void bind(JSONObject item) {
            String s = "";



            // A missing "leftTopLbl" sets empty text, clearing any description left over from
            // recycling.
            if (summary.optJSONObject("leftTopLbl") != null) {
                tripDesc.setText(summaryResolver.resolveValue(summary.optJSONObject("leftTopLbl"), item).toString());
            } else {
                tripDesc.setText(s);
            }

            // Shows the spec's "lbl" text, a colon, then the resolved value. For example, lbl
            // "Expenses" and value 3 give "Expenses: 3".
            if (summary.optJSONObject("leftBottom1Lbl") != null) {
                String i = summary.optJSONObject("leftBottom1Lbl").optString("lbl");
                expenseCount.setText(i + ": " + summaryResolver.resolveValue(summary.optJSONObject("leftBottom1Lbl"), item).toString());
            } else {
                expenseCount.setText(s);
            }


            // The amount is formatted by account, then the "unit" prefix and suffix are applied.
            if (summary.optJSONObject("leftBottom2Lbl") != null) {
                JSONObject subTitle = summary.optJSONObject("leftBottom2Lbl");
                Object amount = summaryResolver.resolveValue(subTitle, item);
                s = NumberFormatHelper.formatValue(subTitle, amount, manager.getAccountId()).toString();
                totalAmount.setText(CalronoHelper.applyPrefixSuffix(s, subTitle.optJSONObject("unit")));
            }

            // A blank "modified_on" leaves the date empty. A ParseException is logged and also
            // leaves it empty.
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


            applyStatusStyle(item, this);

            String mobstat = item.optString("status");
            // The -1 default means a missing key never counts as unsynced.
            int sync_status = item.optInt("sync_status", -1);
            // For example, sync_status 0 with status "failed" (any case) still hides the icon,
            // while 0 with "Pending" shows it.
            if (sync_status == 0 && !mobstat.equalsIgnoreCase("Drafted") && !mobstat.equalsIgnoreCase("Failed"))
                syncIcon.setVisibility(View.VISIBLE);
            else
                syncIcon.setVisibility(View.GONE);

            // Reset on each bind so a recycled holder opens its current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReport(item);
                }
            });
        }
    }

    class FailedLoaderHolder extends FailedItemHolder {

        ProgressBar progress;
        TextView message;

        FailedLoaderHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.msg);
            progress = itemView.findViewById(R.id.progressBar1);
        }

        @Override
        public void bind(JSONObject item) {
            // "ended" swaps the spinner for the end message, and anything else keeps the spinner
            // showing.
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
