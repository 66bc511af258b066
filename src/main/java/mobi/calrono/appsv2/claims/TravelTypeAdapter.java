/*
 * Adapter that lists expense-type JSON items, each shown with a label and an icon, and routes a
 * tap to one of two activity flows. Items flagged demised are bound to an empty layout that shows
 * nothing. A tap on a trip-type item with link_to_trip set opens the alternate add-expense screen,
 * passing the hosting fragment. Any other item pushes a page descriptor with a random temp id onto
 * the activity's pageStack and then opens a composite form page. Both paths pass the reimbursement
 * JSON along as a string.
 */
package mobi.calrono.appsv2.claims;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.systemapps.travelreimbursement.TravelHelper;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONObject;

public class TravelTypeAdapter extends RecyclerView.Adapter<TravelTypeAdapter.ItemHolder> {
    /**
     * These values double as indexes into layouts: 0 selects empty_layout and 1 selects
     * rmb_add_expense_item. They must stay in step with that array.
     */
    int VIEW_TYPE_EMPTY = 0;
    int VIEW_TYPE_ITEM = 1;

    private List<JSONObject> items;
    private Context context;
    AppFormActivity activity;
    private JSONObject reimbursementJson;
    private Fragment fragment;

    TravelTypeAdapter(AppFormActivity activity, Fragment fragment, List<JSONObject> items, JSONObject reimbursementJson) {
        this.items = items;
        this.activity = activity;
        // The application context is kept only for the icon lookup in TypeHolder.bind.
        this.context = activity.getApplicationContext();
        this.reimbursementJson = reimbursementJson;
        this.fragment = fragment;
    }

    private void openItem(final JSONObject item) {
        String travelType = item.optString("sub_type");
        // optString returns "" for a missing key, so equals cannot fail here. An item with
        // sub_type "trip" but link_to_trip false takes the else branch.
        if (travelType.equals("trip") && item.optBoolean("link_to_trip")) {
            Bundle bundle = new Bundle();
            bundle.putString("travel_type", travelType);
            bundle.putSerializable("expense_status", TravelHelper.Expense.ADD_EXPENSE);
            bundle.putString("source_field_id", item.optString("_id"));
            bundle.putString("page_id", item.optString("linked_page"));
            bundle.putString("travelReimbursement", reimbursementJson.toString());
            activity.openAddExpenseAlt(bundle, fragment);
        } else {
            JSONObject page = new JSONObject();
            CalronoHelper.putSafe(page, "travel_type", travelType);
            CalronoHelper.putSafe(page, "type_id", item.optString("_id"));
            String pageId = item.optString("linked_page");
            CalronoHelper.putSafe(page, "page_id", pageId);

            // A fresh UUID makes each descriptor distinct, even when the same type is opened
            // twice.
            String tempID = UUID.randomUUID().toString();
            CalronoHelper.putSafe(page, "temp_id", tempID);

            // The descriptor is on pageStack before openFormPage is called.
            activity.pageStack.add(page);

            Bundle pageId1 = new Bundle();
            pageId1.putBoolean("composite", true);
            pageId1.putString("title", item.optString("lbl"));
            // fieldId carries the linked page id, not the item's own _id.
            pageId1.putString("fieldId", pageId);
            pageId1.putBoolean("sub_type", item.optBoolean("sub_type"));
            pageId1.putString("toolBarTitle", item.optString("lbl"));
            pageId1.putString("travelReimbursement", reimbursementJson.toString());
            activity.openFormPage(pageId1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        JSONObject item = items.get(position);
        // A demised item maps to VIEW_TYPE_EMPTY, which onCreateViewHolder turns into an
        // EmptyHolder.
        return item.optBoolean("demised") ? VIEW_TYPE_EMPTY : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder( ItemHolder holder, int position) {
        JSONObject item = items.get(position);
        holder.bind(item);
    }

    int[] layouts = {R.layout.empty_layout, R.layout.rmb_add_expense_item};

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layouts[viewType], parent, false);

        // The view type picks the holder class as well as the layout.
        return viewType == VIEW_TYPE_EMPTY ? new EmptyHolder(view) : new TypeHolder(view);
    }

    abstract class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView) {
            super(itemView);
        }

        /**
         * Lets onBindViewHolder bind any row without knowing its view type.
         */
        abstract void bind(JSONObject item);
    }

    class EmptyHolder extends ItemHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }

        /**
         * Placeholder rows carry no data and no click handling.
         */
        @Override
        void bind(JSONObject item) {

        }
    }

    class TypeHolder extends ItemHolder {

        ImageView iconView;
        TextView labelView;

        public TypeHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(R.id.travel_type_name);
            iconView = (ImageView) itemView.findViewById(R.id.travel_type_img);
        }

        @Override
        void bind(final JSONObject item) {
            labelView.setText(item.optString("lbl"));
            iconView.setImageDrawable(TravelHelper.typeIcon(item.optString("sub_type"), context));
            // Listeners are set again on every bind, so a recycled holder opens the item it
            // currently shows. The label and the whole row both lead to openItem.
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(item);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItem(item);
                }
            });
        }
    }
}
