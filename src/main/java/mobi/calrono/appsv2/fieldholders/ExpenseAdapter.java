/*
 * Shows travel expense cards in a RecyclerView, one card per JSON object in the expenses array.
 * setData supplies the cards and the page data, and its viewMode flag decides whether cards can be
 * deleted and whether opened pages are read-only. Each card is matched to an expense type from the
 * activity's draftNodes, by type_id or else by linked page, and its labels are resolved through
 * that type's summary_fields_objs; automatic trips use fixed trip keys instead. Deleting a card
 * rewrites the current node's array for this page and asks the TravelCardsHolder listener to
 * refresh; tapping a card opens either the trip editor or the card's form page.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.InputTextView;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.FieldValueConverter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpenseAdapter extends RecyclerView.Adapter<ExpenseAdapter.ExpenseViewHolder> {
    /**
     * Asked to refresh after a card is deleted.
     */
    TravelCardsHolder listener;

    private Context context;
    /**
     * Starts empty so getItemCount returns 0 until setData runs.
     */
    private JSONArray expenses = new JSONArray();
    /**
     * Page data for this expense field: its _id names the current node's array that holds the
     * cards, and its selectedIds list is edited on delete.
     */
    private JSONObject pageData;
    private AppFormActivity activity;
    /**
     * Set from pageData in setData; true hides the delete menus and opens pages read-only.
     */
    private boolean viewMode = false;
    /**
     * Resolves each label value from an expense using the "summary_fields" converter.
     */
    FieldValueConverter summaryFields = new FieldValueConverter("summary_fields");

    Fragment fragment;

    public ExpenseAdapter(AppFormActivity activity, TravelCardsHolder listener, Fragment fragment) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.pageData = pageData;
        this.listener=listener;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ExpenseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rmb_manage_expense_item, parent, false);
        return new ExpenseViewHolder(view);
    }

    /**
     * Replaces the whole list and rebinds every card; viewMode is false when pageData lacks the
     * key. The array is held by reference, and onBindViewHolder may write type_id into its
     * objects.
     */
    void setData(JSONArray expenses, JSONObject pageData) {
        viewMode = pageData.optBoolean("viewMode");
        this.expenses = expenses;
        this.pageData = pageData;
        notifyDataSetChanged();
    }

    /**
     * Joins up to three parts with single spaces: the resolved left value, the center's lbl only
     * when its type is "static", and the resolved right value. Example: left "Pune", static center
     * "to", right "Mumbai" give "Pune to Mumbai"; with no left part the text starts with a space.
     */
    private String buildFirstLabel(JSONObject object, JSONObject fieldData) {
        StringBuilder text = new StringBuilder();
        if (object.optJSONObject("first_label_left") != null) {
            text.append(summaryFields.resolveValue(object.optJSONObject("first_label_left"), fieldData).toString());
        }
        if (object.optJSONObject("first_label_center") != null && object.optJSONObject("first_label_center").optString("type").equals("static")){
            String label = object.optJSONObject("first_label_center").optString("lbl");
            text.append(" ");
            text.append(label);
        }
        if (object.optJSONObject("first_label_right") != null) {
            text.append(" ");
            text.append(summaryFields.resolveValue(object.optJSONObject("first_label_right"), fieldData).toString());
        }
        return text.toString();
    }

    /**
     * Fills an automatic trip card from fixed keys rather than summary fields: total_distance as a
     * formatted distance, name in the date slot, and total_amount with two decimals in the default
     * locale after the rupee symbol string, so 152.5 shows as that symbol followed by "152.50".
     */
    private void bindAutomaticTrip(ExpenseViewHolder holder, JSONObject expense) {
        holder.attachmentIcon.setVisibility(View.GONE);
        // The tag carries invalid trips to the click handler, so it is reset first to drop a value
        // left on a recycled card.
        holder.itemView.setTag(null);
        holder.fromToPlaces.setText(R.string.from_trip_meter);
        holder.distance.setText(CalronoHelper.formatDistance(expense.optLong("total_distance")));
        holder.date.setText(expense.optString("name"));
        String amt = activity.getString(R.string.rupee_symbol)
                + String.format(Locale.getDefault(), "%.2f", expense.optDouble("total_amount"));
        holder.amount.setText(amt);
        holder.filesAttached.setText(activity.getString(R.string.trip_colon) + expense.optString("trip_count"));

        // Errors are keyed by the expense's temp_id under card_errors; without card_errors the
        // message stays hidden as onBindViewHolder left it.
        if (activity.getCurrentNode().has("card_errors")) {
            JSONObject errorObj = activity.getCurrentNode().optJSONObject("card_errors").optJSONObject(expense.optString("temp_id"));
            if (errorObj != null) {
                holder.errorMsg.setVisibility(View.VISIBLE);
                holder.errorMsg.setText("Invalid trips");
                holder.itemView.setTag(errorObj.optJSONArray("invalid_trips"));
            } else {
                holder.errorMsg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills each slot from its own summary field config; a missing config blanks the slot so a
     * recycled card shows no stale text. A null itemNode leaves every slot untouched.
     */
    private void bindLabels(ExpenseViewHolder holder, JSONObject expense, JSONObject itemNode){
        if (itemNode != null) {
            holder.fromToPlaces.setText(buildFirstLabel(itemNode, expense));

            if (itemNode.optJSONObject("right_label_center") != null) {
                String rightLabelCenter = NumberFormatHelper.formatValue(itemNode.optJSONObject("right_label_center"), summaryFields.resolveValue(itemNode.optJSONObject("right_label_center"), expense), activity.getAccountId()).toString();
                // The unit's prefix and suffix go only onto a non-empty formatted value, so an
                // empty amount stays empty.
                if(!rightLabelCenter.equals("") && itemNode.optJSONObject("right_label_center").optJSONObject("unit") != null){
                    rightLabelCenter = CalronoHelper.applyPrefixSuffix(rightLabelCenter, itemNode.optJSONObject("right_label_center").optJSONObject("unit"));
                }
                holder.amount.setText(rightLabelCenter);
            } else {
                holder.amount.setText("");
            }

            if (itemNode.optJSONObject("right_label_bottom") != null) {
                String rightLabelBottom = NumberFormatHelper.formatValue(itemNode.optJSONObject("right_label_bottom"), summaryFields.resolveValue(itemNode.optJSONObject("right_label_bottom"), expense), activity.getAccountId()).toString();
                if(!rightLabelBottom.equals("") && itemNode.optJSONObject("right_label_bottom").optJSONObject("unit") != null){
                    rightLabelBottom = CalronoHelper.applyPrefixSuffix(rightLabelBottom, itemNode.optJSONObject("right_label_bottom").optJSONObject("unit"));
                }
                holder.distance.setText(rightLabelBottom);
            } else {
                holder.distance.setText("");
            }
            if (itemNode.optJSONObject("second_label_left") != null) {
                String secondLabelLeft = NumberFormatHelper.formatValue(itemNode.optJSONObject("second_label_left"), summaryFields.resolveValue(itemNode.optJSONObject("second_label_left"), expense), activity.getAccountId()).toString();
                holder.date.setText(secondLabelLeft);
            } else {
                holder.date.setText("");
            }
            if (itemNode.optJSONObject("third_label") != null) {
                String thirdLabel = NumberFormatHelper.formatValue(itemNode.optJSONObject("third_label"), summaryFields.resolveValue(itemNode.optJSONObject("third_label"), expense), activity.getAccountId()).toString();
                // An empty third label hides the attachment icon; otherwise the text reads, for
                // example, "2 attached".
                if(thirdLabel.equals("")){
                    holder.attachmentIcon.setVisibility(View.GONE);
                    holder.filesAttached.setText("");
                }else {
                    holder.attachmentIcon.setVisibility(View.VISIBLE);
                    holder.filesAttached.setText(thirdLabel + " attached");
                }
            } else {
                holder.attachmentIcon.setVisibility(View.GONE);
                holder.filesAttached.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Guarded for a null array passed to setData.
        return expenses != null ? expenses.length() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull ExpenseViewHolder holder, int position) {
        // The expense comes from the shared array, so the type_id written below persists in the
        // data.
        JSONObject expense = expenses.optJSONObject(position);
        String typeId = expense.optString("type_id");
        JSONObject itemNode = null;
        if (typeId != null && !typeId.equals("")) {
            itemNode = activity.draftNodes.get(typeId);
        } else {
            // no `type_id`: find the type by its linked page and store its id on the expense
            if (activity.draftNodes != null && activity.draftNodes.size() > 0) {
                // Takes the first type, in draftNodes' value order, whose linked_page matches the
                // expense's page_id ignoring case; storing its _id lets later binds use the direct
                // lookup.
                List<JSONObject> types = new ArrayList<>(activity.draftNodes.values());
                if (types.size() > 0) {
                    for (int j = 0; j < types.size(); j++) {
                        JSONObject type = types.get(j);
                        if (type.optString("linked_page").equalsIgnoreCase(expense.optString("page_id"))) {
                            CalronoHelper.putSafe(expense, "type_id", type.optString("_id"));
                            itemNode = type;
                            break;
                        }
                    }
                }
            }
        }

        // Cards whose type can't be resolved are cleared and not bound.
        if (itemNode == null) {
            // Every view, listener and tag is reset because the holder may be recycled from a
            // fully bound card.
            holder.itemView.setTag(null);
            holder.itemView.setOnClickListener(null);
            holder.overflowMenu.setVisibility(View.GONE);
            holder.overflowMenu.setOnClickListener(null);
            holder.travelTypeImage.setImageDrawable(null);
            holder.travelTypeText.setText("");
            holder.fromToPlaces.setText("");
            holder.amount.setText("");
            holder.distance.setText("");
            holder.date.setText("");
            holder.filesAttached.setText("");
            holder.attachmentIcon.setVisibility(View.GONE);
            holder.errorMsg.setVisibility(View.GONE);
            return;
        }

        // optString gives an empty string, not null, when travel_type is missing, so typeIcon is
        // called for every resolved card.
        String travelType = expense.optString("travel_type");
        if (travelType != null) {
            holder.travelTypeImage.setImageDrawable(TravelHelper.typeIcon(travelType, context));
        }

        String lbl = itemNode.optString("lbl");
        JSONObject summary_fields_objs = itemNode.optJSONObject("summary_fields_objs");

        holder.travelTypeText.setText(lbl);
        // Hidden by default; only bindAutomaticTrip shows it again.
        holder.errorMsg.setVisibility(View.GONE);

        // Only trips with sub_type "automatic" skip the summary-field labels.
        if (expense.optString("travel_type").equals("trip") && expense.optString("sub_type").equals("automatic")) {
            bindAutomaticTrip(holder, expense);
        } else {
            bindLabels(holder, expense, summary_fields_objs);
        }

        if (viewMode) {
            holder.overflowMenu.setVisibility(View.GONE);
        } else {
            holder.overflowMenu.setVisibility(View.VISIBLE);
            // The position is stored on the menu's tag and read back on click, so the dialog acts
            // on the index the card had at bind time.
            holder.overflowMenu.setTag(position);
            holder.overflowMenu.setOnClickListener(view -> {
                        int cardPosition = (int) view.getTag();
                        FeedViewUtils.showDialogSafely(activity, activity.getString(R.string.sure_to_delete_expense_card), R.drawable.icon_discard_header, ContextCompat.getColor(context, R.color.logout_header), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // selectedIds is rebuilt as a list so an automatic trip's trip
                                // _ids can be removed from it before it is written back to
                                // pageData.
                                ArrayList<String> selectedIds = new ArrayList<>();
                                JSONArray arrSelectIds = pageData.optJSONArray("selectedIds");
                                if (arrSelectIds != null) {
                                for (int s = 0; s < arrSelectIds.length(); s++) {
                                        selectedIds.add(arrSelectIds.optString(s));
                                    }
                                }
                                JSONObject expense = expenses.optJSONObject(cardPosition);
                                if (expense.optString("travel_type").equals("trip") && expense.optString("sub_type", "").equals("automatic")) {
                                    JSONArray trips = expense.optJSONArray("trips");
                                    for (int t = 0; t < trips.length(); t++) {
                                    String tripId = trips.optJSONObject(t).optString("_id");
                                        selectedIds.remove(tripId);
                                    }
                                }

                                CalronoHelper.putSafe(pageData, "selectedIds", new JSONArray(selectedIds));
                                String uuid = expense.optString("temp_id");
                                // The card's entry under its temp_id is dropped, and card_errors
                                // itself is removed once empty, which clears the state
                                // bindAutomaticTrip checks.
                                JSONObject cardErrors = activity.getCurrentNode().optJSONObject("card_errors");
                                if (cardErrors != null && cardErrors.has(uuid))
                                    cardErrors.remove(uuid);
                                if (cardErrors != null && cardErrors.length() == 0)
                                    activity.getCurrentNode().remove("card_errors");
                                // The cards live in the current node under the page's _id;
                                // excludeIndices gets the card's index and that array, and its
                                // result replaces the stored array before the listener refreshes.
                                String parentFieldId = pageData.optString("_id");
                                JSONArray data = activity.getCurrentNode().optJSONArray(parentFieldId);
                                ArrayList<Integer> posList = new ArrayList<>();
                                posList.add(cardPosition);
                                JSONArray removed = CalronoHelper.excludeIndices(posList, data);
                                CalronoHelper.putSafe(activity.getCurrentNode(), parentFieldId, removed);
                                listener.refreshView();
                                FeedViewUtils.currentDialog.dismiss();
                            }
                        }, activity.getString(R.string.cancel), activity.getString(R.string.yes));
                    }
            );
        }

        // Copied to an effectively final local so the lambda can capture it, since itemNode is
        // reassigned above.
        JSONObject finalItemNode = itemNode;
        holder.itemView.setOnClickListener(view -> {
            // Values are read at click time, so a type_id written during binding is included.
            String travelType1 = expense.optString("travel_type", null);
            String itemId = expense.optString("type_id");
            String pageId = expense.optString("page_id");

            // Automatic trips open the alternate expense screen with the expense JSON, a read or
            // update status chosen by viewMode, and the invalid trips from the card's tag.
            if ("trip".equals(travelType1) && expense.optString("sub_type", "").
                    equals("automatic")) {
                Bundle args = new Bundle();
                args.putString("expense_item_data", expense.toString());
                if (viewMode)
                    args.putSerializable("expense_status", TravelHelper.Expense.READ_EXPENSE);
                else
                    args.putSerializable("expense_status", TravelHelper.Expense.UPDATE_EXPENSE);
                args.putString("travel_type", travelType1);
                args.putString("source_field_id", itemId);
                args.putString("page_id", pageId);
                args.putString("travelReimbursement", pageData.toString());
                JSONArray invalid_trips;
                // The clicked view is itemView, whose tag bindAutomaticTrip set to the card's
                // invalid_trips array or to null; null becomes an empty array.
                if (view.getTag() != null) {
                    invalid_trips = (JSONArray) view.getTag();
            } else {
                    invalid_trips = new JSONArray();
            }
                args.putString("invalid_trips", invalid_trips.toString());
                activity.openAddExpenseAlt(args, fragment);
            } else {
                // Other cards get a random UUID temp_id when they have none, unless the host
                // EditableFieldsFragment's allowTempId is true; the cast throws ClassCastException
                // for any other fragment type. The id is written into the shared expense before it
                // is copied.
                if (!expense.has("temp_id") && !((EditableFieldsFragment) fragment).allowTempId)
                    CalronoHelper.putSafe(expense, "temp_id", UUID.randomUUID().toString());

                // A copy of the expense is pushed onto the activity's page stack, then the card's
                // page_id opens as a composite form page titled with the type label, with page
                // data marked is_edit and read mode following viewMode.
                activity.pageStack.add(CalronoHelper.parseJson(expense.toString()));
                Bundle args = new Bundle();
                args.putBoolean("composite", true);
                args.putString("fieldId", expense.optString("page_id"));
                args.putString("title", finalItemNode.optString("lbl"));
                JSONObject jsObject2 = CalronoHelper.parseJson(pageData.toString());
                CalronoHelper.putSafe(jsObject2, "is_edit", Boolean.TRUE);
                args.putString("travelReimbursement", jsObject2.toString());
                args.putBoolean("pageReadMode", viewMode);

                activity.openFormPage(args);
            }
        });
    }

    /**
     * Looks up each card view by id once per inflated layout, so binding does no view lookups.
     */
    class ExpenseViewHolder extends RecyclerView.ViewHolder {
        ImageView travelTypeImage;
        InputTextView travelTypeText;
        ImageView overflowMenu;
        InputTextView amount;
        InputTextView distance;
        TextView fromToPlaces;
        InputTextView date;
        ImageView attachmentIcon;
        InputTextView filesAttached;
        InputTextView errorMsg;

        public ExpenseViewHolder(View view) {
            super(view);
            travelTypeImage = view.findViewById(R.id.travel_type_img);
            travelTypeText = view.findViewById(R.id.travel_type_text);
            overflowMenu = view.findViewById(R.id.overflow_menu);
            amount = view.findViewById(R.id.amount);
            distance = view.findViewById(R.id.distance);
            fromToPlaces = view.findViewById(R.id.from_to_places);
            date = view.findViewById(R.id.date);
            attachmentIcon = view.findViewById(R.id.attachmentIcon);
            filesAttached = view.findViewById(R.id.files_attached);
            errorMsg = view.findViewById(R.id.tv_error_msg);

            RelativeLayout expenseBtn = view.findViewById(R.id.expense_btn);
            LinearLayout travelTypeLayout = view.findViewById(R.id.travel_type_wrapper);
            LinearLayout attachmentsLayout = view.findViewById(R.id.attachments_wrapper);
            View bottomLine = view.findViewById(R.id.bottomLine);
        }
    }
}
