/*
 * Shows a travel reimbursement field as a list of expense cards stored under the field's id on the
 * current record, together with a card count and a total. refreshView is the binding path. In view
 * mode it shows the list and either recomputes the total or shows the stored one. In edit mode it
 * shows the add button and the empty state and always recomputes. The total is built from two
 * sources: the totals of automatic trip cards, and each card's value for the sum field of its
 * type. That second source relies on the activity's closedNodes, which attachLinkedPages fills
 * during the complete and submit actions. On submit, the ids of automatic trips in pending claims
 * are also attached to the field.
 */
package mobi.calrono.appsv2.fieldholders;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.database.AppDatabase;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.AppUtils;
import mobi.calrono.app.util.NumberFormatHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.AppFormActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class TravelCardsHolder extends BaseFieldViewHolder {

    private TextView emptyLabel1;
    private LinearLayout addExpenseLayout, emptyListMsg;
    private TextView cardsCountView, totalExpenseView;
    private RecyclerView expenseCardList;
    private ExpenseAdapter cardsAdapter;
    private ImageView addExpenseButton;

    public TravelCardsHolder(View rootView) {
        super(rootView);
    }

    /**
     * Collects the ids of the automatic trips in this account's pending claims for the given field.
     */
    private JSONArray getAutomaticTripIds(AppFormActivity activity, String fieldId) {
        // Walks every pending claim of the account, then each card under fieldId, and collects
        // trip ids from the cards whose travel_type is "trip" and whose sub_type is "automatic".
        // For example, two such cards with trips [a, b] and [c] give [a, b, c].
        JSONArray automaticTripIds = new JSONArray();

        AppDatabase db = AppDatabase.getInstance(activity);
        JSONArray pendingExpenses = db.getPendingClaims(activity.getAccountId());
        JSONObject eachExpense;
        if (pendingExpenses != null && pendingExpenses.length() > 0) {
            for (int i = 0; i < pendingExpenses.length(); i++) {
                eachExpense = pendingExpenses.optJSONObject(i);
                JSONArray qualifyingCards = eachExpense.optJSONArray(fieldId);
                if (qualifyingCards != null && qualifyingCards.length() > 0) {
                    JSONObject card;
                    for (int j = 0; j < qualifyingCards.length(); j++) {
                        card = qualifyingCards.optJSONObject(j);
                        String travelType = card.optString("travel_type");
                        if (travelType.equals("trip")
                                && card.optString("sub_type").equals("automatic")) {
                            JSONArray trips = card.optJSONArray("trips");
                            // Assumes each automatic trip card carries a "trips" array.
                            for (int k = 0; k < trips.length(); k++) {
                                JSONObject trip = trips.optJSONObject(k);
                                automaticTripIds.put(trip.optString("_id"));
                            }
                        }
                    }
                }
            }
        }
        return automaticTripIds;
    }

    /**
     * Stores the linked page's fields and their sum fields on the activity, keyed by field id.
     */
    private void attachLinkedPages(AppFormActivity activity, JSONObject fieldJson) {
        // Keys are the linked page's field ids, kept in page order: nodeMap holds each field, and
        // pendingClosure holds the sum field of that field's own linked page.
        LinkedHashMap<String, JSONObject> nodeMap = new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> pendingClosure = new LinkedHashMap<>();
        JSONArray srcFields = activity.getFieldsFromPage(fieldJson.optString("appid"),
                fieldJson.optString("linked_page"));
        // The activity's two maps are replaced only when the linked page has fields; otherwise the
        // maps from an earlier call stay in place.
        if (srcFields != null && srcFields.length() > 0) {
            for (int i = 0; i < srcFields.length(); i++) {
                JSONObject field = srcFields.optJSONObject(i);
                nodeMap.put(field.optString("_id"), field);
                JSONObject sumField = findSumField(activity, fieldJson.optString("appid"), field);
                if (sumField != null) {
                    pendingClosure.put(field.optString("_id"), sumField);
                }
            }
            activity.draftNodes = nodeMap;
            activity.closedNodes = pendingClosure;
        }
    }

    /**
     * Returns the first field flagged as sum field on the field's linked page, in the app of the
     * page that lists the field, or null.
     */
    private JSONObject findSumField(AppFormActivity activity, String appId, JSONObject fieldJson) {
        // Stops at the first field with "sum_field" true, so any later flagged fields are ignored.
        JSONObject sumField = null;
        JSONArray srcFields = activity.getFieldsFromPage(appId,
                fieldJson.optString("linked_page"));
        if (srcFields != null && srcFields.length() > 0) {
            for (int i = 0; i < srcFields.length(); i++) {
                JSONObject field = srcFields.optJSONObject(i);
                if (field.optBoolean("sum_field", false)) {
                    sumField = field;
                    break;
                }
            }
        }
        return sumField;
    }

    /**
     * Gives the add button a rounded grey background.
     */
    private void applyCardBackground() {
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setCornerRadius(CalronoHelper.dpToPx(2, activity));
        bgShape.setColor(ContextCompat.getColor(formHost.getContext(),
                R.color.pale_grey));
        bgShape.setStroke(CalronoHelper.dpToPx(1, activity), ContextCompat.getColor(formHost.getContext(),
                R.color.solid_grey));
        // setBackground exists only from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            addExpenseButton.setBackground(bgShape);
        } else {
            addExpenseButton.setBackgroundDrawable(bgShape);
        }
    }

    /**
     * Shows the card count and the summed total, and stores the total on the current record.
     */
    private void bindTotals(JSONArray expenseCards) {
        JSONObject card;
        String accountId;
        // Each card can add to the total in two ways: its "total_amount" when it is an automatic
        // trip, and its value under the sum field id mapped from its "type_id" in closedNodes.
        Double total = 0d;
        if (expenseCards != null && expenseCards.length() > 0) {
            for (int i = 0; i < expenseCards.length(); i++) {
                card = expenseCards.optJSONObject(i);
                accountId = card.optString("type_id");
                String travelType = card.optString("travel_type");
                if (travelType.equals("trip") && card.optString("sub_type", "").equals("automatic")) {
                    total = total + card.optDouble("total_amount");
                }
                // For example, if closedNodes maps "meal" to a sum field with _id "amt", then a
                // card with type_id "meal" and amt 12.5 adds 12.5.
                if (activity.closedNodes.size() > 0) {
                    JSONObject chosenAccount = activity.closedNodes.get(
                            accountId);
                    if (chosenAccount != null) {
                        String myAccountId = chosenAccount.optString("_id");
                        if (card.has(myAccountId)) {
                            total = total + card.optDouble(
                                    myAccountId);
                        }
                    }
                }
            }
        }
        int cardCount = 0;
        if (expenseCards != null && expenseCards.length() > 0) {
            cardCount = expenseCards.length();
        }
        cardsCountView.setText("Cards: " + cardCount);

        // The string from formatTwoDecimal is stored on the record as "total_amount" before any
        // display formatting, and view mode later reads it back from there.
        String formattedTotal = AppUtils.formatTwoDecimal(total);
        CalronoHelper.putSafe(activity.getCurrentNode(), "total_amount", formattedTotal);
        // Only a non-blank total is parsed and formatted for the account's locale settings; the
        // unit's prefix and suffix are then added for display.
        if (formattedTotal != null && !formattedTotal.trim().equals("")) {
            formattedTotal = NumberFormatHelper.formatNumber(Double.parseDouble(formattedTotal),
                    activity.getAccountId());
        }
        formattedTotal = CalronoHelper.applyPrefixSuffix(formattedTotal,
                fieldJson.optJSONObject("unit"));
        totalExpenseView.setText(formattedTotal);
    }

    @Override
    public void bindValue(JSONObject fieldJson, int pos) {
        // The field object is kept so that refreshView and the add button's listener, which reads
        // it at click time, use the field bound last.
        this.fieldJson = fieldJson;
        refreshView();
    }

    /**
     * Binds the expense cards, the totals and the empty state of this field.
     */
    public void refreshView() {
        String fieldId = fieldJson.optString("_id");
        JSONArray expenseCards =
                activity.getCurrentNode().optJSONArray(fieldId);
        // onCompleteAction sets "viewMode" on the field.
        boolean viewMode = fieldJson.optBoolean("viewMode");
        if (viewMode) {
            addExpenseLayout.setVisibility(View.VISIBLE);
            expenseCardList.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fab_btn).setVisibility(View.GONE);
            emptyListMsg.setVisibility(View.GONE);
            // failed records recompute the total from the cards, others show the stored total
            if (activity.getCurrentNode().optString("status").equals("Failed")) {
                bindTotals(expenseCards);
            } else {
                String totalAmount = activity.getCurrentNode().optString("total_amount");
                // A blank stored total skips number formatting but still gets the unit's prefix
                // and suffix.
                if (totalAmount != null && !totalAmount.trim().equals("")) {
                    totalAmount = NumberFormatHelper
                            .formatNumber(Double.parseDouble(totalAmount), activity.getAccountId());
                }
                totalAmount = CalronoHelper.applyPrefixSuffix(totalAmount,
                        fieldJson.optJSONObject("unit"));
                totalExpenseView.setText(totalAmount);
                int cardCount = 0;
                if (expenseCards != null && expenseCards.length() > 0) {
                    cardCount = expenseCards.length();
                }
                cardsCountView.setText("Cards: " + cardCount);
            }
        } else {
            addExpenseButton.setVisibility(View.VISIBLE);
            // A null or empty card array shows the empty message instead of the list.
            if (expenseCards != null && expenseCards.length() > 0) {
                emptyListMsg.setVisibility(View.GONE);
                expenseCardList.setVisibility(View.VISIBLE);
            } else {
                emptyListMsg.setVisibility(View.VISIBLE);
                expenseCardList.setVisibility(View.GONE);
            }
            // The edit path always recomputes, which also writes the fresh total back to the
            // record.
            bindTotals(expenseCards);
        }
        // The adapter gets the cards even when the array is null.
        cardsAdapter.setData(expenseCards, fieldJson);

        int colorId = ContextCompat.getColor(activity.getApplicationContext(),
                R.color.def_text_color);
        // The empty-state label turns red whenever the field carries an "errorMessage", whatever
        // that message contains.
        if (fieldJson.has("errorMessage")) {
            colorId = ContextCompat.getColor(activity.getApplicationContext(),
                    R.color.reddish);
        }
        emptyLabel1.setTextColor(colorId);
    }

    @Override
    public void onAssignAction(FieldListBuilder jobs,
                               ArrayList<JSONObject> fieldsPayload, JSONObject field,
                               String mode, JSONObject otds) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder jobs,
                                 ArrayList<JSONObject> fieldsPayload, JSONObject field,
                                 String mode, JSONObject otds) {
        // The flag is set on the passed field itself, and that same object is added to the payload
        // without being copied.
        CalronoHelper.putSafe(field, "viewMode", Boolean.TRUE);
        fieldsPayload.add(field);
        attachLinkedPages((AppFormActivity) jobs.getPage(), field);
    }

    @Override
    public void onSubmitAction(FieldListBuilder jobs,
                               ArrayList<JSONObject> fieldsPayload, JSONObject field,
                               String mode, JSONObject otds) {
        // This must run before the field is bound again, since bindTotals reads the closedNodes it
        // fills.
        attachLinkedPages((AppFormActivity) jobs.getPage(), field);
        // Records which automatic trips the account's pending claims already use for this field.
        CalronoHelper.putSafe(field, "selectedIds",
                getAutomaticTripIds((AppFormActivity) jobs.getPage(), field.optString("_id")));
        fieldsPayload.add(field);
    }

    @Override
    public void onResult() {

    }

    @Override
    public void attachContext(RecordDetailFragment parent) {
        new Handler();
        formHost = parent;
        activity = (AppFieldDisplyActivity) parent.getActivity();
        addExpenseLayout = (LinearLayout) rootView.findViewById(R.id.ll_add_expense);
        LinearLayout infoListView = (LinearLayout) rootView.findViewById(R.id.info_listview);
        TextView totalAmountLabel = (TextView) rootView.findViewById(R.id.total_amount);
        totalExpenseView = (TextView) rootView.findViewById(R.id.total_expense);
        cardsCountView = (TextView) rootView.findViewById(R.id.total_cards);
        emptyListMsg = (LinearLayout) rootView.findViewById(R.id.empty_list_msg);
        emptyLabel1 = (TextView) rootView.findViewById(R.id.empty_label1);
        TextView emptyLabel2 = (TextView) rootView.findViewById(R.id.empty_label2);
        addExpenseButton = (ImageView) rootView.findViewById(R.id.fab_btn);
        applyCardBackground();
        // The listener reads fieldJson when tapped, so the add-expense page always gets the field
        // bound most recently.
        addExpenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("travelReimbursement", fieldJson.toString());
                activity.openAddExpense(bundle, parent);
            }
        });
        expenseCardList = (RecyclerView) rootView.findViewById(R.id.rv_expense_card);
        // The adapter is created once for each holder and gets new data on every refreshView.
        cardsAdapter = new ExpenseAdapter(activity, this, parent);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());
        expenseCardList.setLayoutManager(layoutManager);
        expenseCardList.setItemAnimator(new DefaultItemAnimator());
        expenseCardList.setAdapter(cardsAdapter);
        applyTheme();
    }
}
