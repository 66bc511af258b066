/*
 * Turns a list of field JSON objects into RecyclerView rows, one view type per kind of field.
 * resolveViewType walks the item's flags (type, sub_type, source, displayType, hidden, api_fetch,
 * repeating) in a fixed order and returns an integer. That integer indexes layoutIds to pick the
 * layout, and createHolderForType uses it to choose the holder class. While the owning fragment
 * reports itself busy, a shorter fallback mapping runs first. Each holder is given the fragment
 * before binding and later receives the item JSON with its position. When the owner is an
 * EditableFieldsFragment, each bound holder is also stored in the fragment's viewHolders.
 */
package mobi.calrono.appsv2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.appsv2.dropdowncallbacks.DropdownFieldChecker;
import mobi.calrono.appsv2.fieldholders.ApiFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.AddressFieldHolder;
import mobi.calrono.appsv2.fieldholders.BaseFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.BookingFieldHolder;
import mobi.calrono.appsv2.fieldholders.CommentViewHolder;
import mobi.calrono.appsv2.fieldholders.CompositeFieldHolder;
import mobi.calrono.appsv2.fieldholders.DataFetchFieldHolder;
import mobi.calrono.appsv2.fieldholders.DataFetchHolder;
import mobi.calrono.appsv2.fieldholders.DateFieldHolder;
import mobi.calrono.appsv2.fieldholders.DisplayFieldHolder;
import mobi.calrono.appsv2.fieldholders.DropdownFieldHolder;
import mobi.calrono.appsv2.fieldholders.DropdownFieldViewHolder;
import mobi.calrono.appsv2.fieldholders.EditableFieldsFragment;
import mobi.calrono.appsv2.fieldholders.EmptyFieldHolder;
import mobi.calrono.appsv2.fieldholders.FieldViewHolder;
import mobi.calrono.appsv2.fieldholders.FormulaViewHolder;
import mobi.calrono.appsv2.fieldholders.InlineCheckboxHolder;
import mobi.calrono.appsv2.fieldholders.InlineRadioHolder;
import mobi.calrono.appsv2.fieldholders.InventoryFieldHolder;
import mobi.calrono.appsv2.fieldholders.LabelHolder;
import mobi.calrono.appsv2.fieldholders.LinkedLocationHolder;
import mobi.calrono.appsv2.fieldholders.LinkedPageHolder;
import mobi.calrono.appsv2.fieldholders.ListFieldHolder;
import mobi.calrono.appsv2.fieldholders.LocationFieldHolder;
import mobi.calrono.appsv2.fieldholders.MediaFieldHolder;
import mobi.calrono.appsv2.fieldholders.MonitorHolder;
import mobi.calrono.appsv2.fieldholders.NumericFormulaViewHolder;
import mobi.calrono.appsv2.fieldholders.RatingHolder;
import mobi.calrono.appsv2.fieldholders.RatingViewHolder;
import mobi.calrono.appsv2.fieldholders.ScannerFieldHolder;
import mobi.calrono.appsv2.fieldholders.SectionBreakViewHolder;
import mobi.calrono.appsv2.fieldholders.TextFieldHolder;
import mobi.calrono.appsv2.fieldholders.TravelCardsHolder;
import mobi.calrono.appsv2.fieldholders.UserSubmittedViewHolder;

import org.json.JSONObject;

public class FieldListAdapter extends RecyclerView.Adapter<BaseFieldViewHolder>{

    /**
     * Holds the backing list; getStore and getData both return this same instance, so list changes
     * made through either show up in the adapter.
     */
    private NodeIndex store = new NodeIndex();

    /**
     * Supplies isBusy for type resolution, is attached to every new holder, and owns the
     * viewHolders cache filled during binding.
     */
    RecordDetailFragment fragment;

    /**
     * Fixed in the constructor; true only when the fragment is an EditableFieldsFragment.
     */
    boolean cacheViewHolders;

    /**
     * Returns 40 for source "api" and 13 otherwise. Both callers only reach it with source "app",
     * so there it always yields 13.
     */
    private int getSourceViewType(JSONObject jsonObject) {

        if (jsonObject.optString("source").equals("api")) {
            return 40;
        } else {
            return 13;
        }

    }

    /**
     * The first matching branch wins, so order matters. For example,
     * {"type":"media","sub_type":"dataFetchSub"} skips the dataFetchSub branch (it excludes media)
     * and gets 20, which means the field_datafetch_image layout with a ListFieldHolder.
     */
    private int resolveViewType(int position) {
        // The busy mapping is tried first; it returns -1 for anything it doesn't cover, and those
        // items fall through to the checks below.
        if(fragment.isBusy()) {
            int type = resolveFallbackViewType(getItem(position));
            if(type != -1) return type; //else proceed
        }
        // When not busy, hidden overrides every other flag; in busy mode, api_fetch is checked
        // ahead of it.
        if (getItem(position).optBoolean("hidden")) {
            return 27;
        } else if(getItem(position).optBoolean("api_fetch")) {
            return 41;
        } else if(getItem(position).optString("type").equals("rating") && getItem(position).optString("sub_type").equals("dataFetchSub")) {
            return 25;
        }  else if(getItem(position).optString("type").equals("booking")) {
            return 38;
        }  else if (getItem(position).optBoolean("repeating") && !getItem(position).optString("sub_type").equals("dataFetchSub")) {
            return 14;
        } else if (getItem(position).optString("sub_type").equals("dataFetchSub") && !getItem(position).optString("type").equals("media")) {
            return 18;
        } else if ((getItem(position).optString("sub_type").equals("ddDisply") || getItem(position).optString("sub_type").equals("dataFetchSub")) && getItem(position).optString("type").equals("media")) {
            //media shown in a display or data fetch field
            return 20;
        } else if (getItem(position).optString("type").equals("location") && getItem(position).optString("locationType").equals("manualEntry")) {
            return 21;
        } else
            //display dropdown field/multiselect
            if (getItem(position).optString("sub_type").equals("ddDisply")) {
            return 12;
        } else if (getItem(position).optString("type").equals("text")) {
            return 0;
        } else if (getItem(position).optString("type").equals("composite") && !getItem(position).optString("headerType").equals("customers") && !getItem(position).optString("headerType").equals("contacts")) {
            return 1;

        } else if (getItem(position).optString("type").equals("dateTime")) {
            return 2;
        } else if (getItem(position).optString("type").equals("date")) {
            return 3;
        } else if (getItem(position).optString("type").equals("time")) {
            return 4;
        } else if (DropdownFieldChecker.matcher.isSystemDropdownWithFields(getItem(position))) {
            return 13;
        } else if (DropdownFieldChecker.matcher.isSystemMultiSelectWithFields(getItem(position))) {
            return 13;
        } else if (getItem(position).optString("type").equals("dd") && getItem(position).optString("source").equals("api")) {
            return 40;
        } else if(getItem(position).optString("type").equals("dd") && !getItem(position).optString("source").equals("app") && getItem(position).optString("displayType").equals("vertical")) {
            return 35;
        }else if(getItem(position).optString("type").equals("dd") && !getItem(position).optString("source").equals("app")) {
            return 5;

        }  else if (getItem(position).optString("type").equals("multiSelect") && (getItem(position).optString("source").equals("app") || getItem(position).optString("source").equals("api"))) {
            return 13;
        } else if (getItem(position).optString("type").equals("multiSelect") && getItem(position).optString("displayType").equals("vertical")) {
            return 34;
        } else if (getItem(position).optString("type").equals("multiSelect")) {
            return 6;
        } else if (getItem(position).optString("type").equals("repeating")) {
            return 7;
        } else if (getItem(position).optString("type").equals("media")) {
            return 8;
        } else if (getItem(position).optString("type").equals("location") && !getItem(position).optBoolean("sub_type")) {
            return 9;
        } else if (getItem(position).optString("type").equals("formula")) {
            return 10;
        } else if (getItem(position).optString("type").equals("sectionBreak")) {
            return 11;
        } else if (getItem(position).optString("type").equals("dd") && getItem(position).optString("source").equals("app")) {
            return getSourceViewType(getItem(position));
        } else if (getItem(position).optString("type").equals(AppConstants.repeatingTextKey)) {
            //repeating text field
            return 15;
        } else if (getItem(position).optString("type").equals("composite") && (getItem(position).optString("headerType").equals("customers") || getItem(position).optString("headerType").equals("contacts"))) {
            return 16;
        } else if (getItem(position).optString("type").equals("location") && getItem(position).optBoolean("sub_type") && !getItem(position).optString("locationType").equals("manualEntry")) {
            return 17;
        } else if (getItem(position).optString("type").equals("workflowComment")) {
            return 19;
        } else if (getItem(position).optString("type").equals("dataFetchDetail")) {
            return 22;
        } else if (getItem(position).optString("type").equals("user")) {
            return 23;
        } else if (getItem(position).optString("type").equals("rating")) {
            return 24;
        } else if (getItem(position).optString("type").equals("codeScanner")) {
            return 26;
        } else if (getItem(position).optString("type").equals("repeatingFieldListItem")) {
            return 28;
        } else if (getItem(position).optString("type").equals("repeatingFieldGridItem")) {
            return 29;
        } else if (getItem(position).optString("type").equals("autoIncrement")) {
            return 30;
        } else if (getItem(position).optString("type").equals("dd_cc")) {
            return 31;
        } else if (getItem(position).optString("type").equals("dd_wf")) {
            return 32;
        } else if (getItem(position).optString("type").equals("supplyChain")) {
            return 33;

        } else if (getItem(position).optString("type").equals("fieldEmpty")) {
            return 36;
        } else if (getItem(position).optString("type").equals("travelReimbursement")) {

            return 37;
        } else if (getItem(position).optString("type").equals("formulaOnFly")) {
            return 39;
        } else {
            return 27;
        }
    }

    //view type used while the fragment is busy, or -1 to resolve it the usual way
    private int resolveFallbackViewType(JSONObject item)
    {
        if(item.optBoolean("api_fetch")) {
            return 41;
        } else if (item.optBoolean("hidden")) {
            return 27;
        } else if (item.optString("type").equals("text")
                || item.optString("type").equals("formula")
                || item.optString("type").equals("codeScanner")
                || item.optString("type").equals("date")
                || item.optString("type").equals("time")
                || (item.optString("type").equals("dd") && !item.optString("source_id").equals("users") && !item.optString("source").equals("app") && !item.optString("source").equals("api"))
                || (item.optString("type").equals("multiSelect") && !item.optString("source_id").equals("users") && !item.optString("source").equals("app") && !item.optString("source").equals("api"))
                || item.optString("type").equals("dateTime")) {
            // For example, a dd with source "sheet" and source_id "orders" gets 18 while busy.
            // With source_id "users" it returns -1 here and is resolved by the usual checks.
            return 18;
        } else if(item.optString("type").equals("rating")) {
            return 25;
        } else if(item.optString("type").equals("media")) {
            return 20;
        } else if((item.optString("type").equals("dd") || item.optString("type").equals("multiSelect")) && item.optString("source").equals("app")){
            // Only app-sourced dd or multiSelect items reach this, so it returns 13.
            return getSourceViewType(item);
        }
        return  -1;

    }

    public NodeIndex getStore()
    {
        return store;
    }

    public NodeIndex getData() {
        return store;
    }
    /**
     * The fragment's activity must be an AppFieldDisplyActivity, or the cast below throws.
     */
    public FieldListAdapter(RecordDetailFragment fragment, ArrayList<JSONObject> jsonObjectList) {

        // The list passed in becomes the store's items, so later changes through removeItem and
        // setItem act on the store.
        store.setItems(jsonObjectList);
        this.fragment = fragment;
        AppFieldDisplyActivity activity = (AppFieldDisplyActivity) fragment.getActivity();
        cacheViewHolders = this.fragment instanceof EditableFieldsFragment;

    }

    @Override
    public int getItemCount() {
        return store.getItems().size();
    }

    //layout per view type
    public final int layoutIds[] = new int[]{R.layout.field_text, R.layout.field_composite, R.layout.field_date, R.layout.field_date, R.layout.field_date, R.layout.field_date, R.layout.field_date, R.layout.field_repeating, R.layout.field_date, R.layout.field_location, R.layout.field_formula, R.layout.field_section_break, R.layout.field_dd_sub, R.layout.field_dd_app, R.layout.field_required, R.layout.field_inline_text_repeat, R.layout.customer_header, R.layout.field_date, R.layout.field_datafetch, R.layout.field_workflow_comment, R.layout.field_datafetch_image, R.layout.field_address, R.layout.data_fetch_more, R.layout.field_user, R.layout.field_rating, R.layout.field_datafetch_rating, R.layout.field_qrcode, R.layout.field_hidden, R.layout.field_repeating_list, R.layout.field_repeating_grid, R.layout.field_hidden, R.layout.field_dd_cc, R.layout.field_dd_wf, R.layout.field_inventory, R.layout.field_inline_multiselect, R.layout.field_inline_dd, R.layout.field_empty, R.layout.rmb_manage_expense_user_list_header, R.layout.field_booking, R.layout.field_date,R.layout.field_dd_api,R.layout.field_api_loader};

    @Override
    public int getItemViewType(int position) {

        // The type is recomputed on every call from the current busy state, so a change in busy
        // state only shows on rows that are rebound.
        return resolveViewType(position);
    }

    public JSONObject getItem(int i) {
        return store.getItems().get(i);
    }

    public int getFieldCount() {
        return store.getItems().size();
    }

    /**
     * Maps a view type to its holder class. Types 5 and 6 share DropdownFieldViewHolder, 14 and 20
     * share ListFieldHolder, and 2, 3 and 4 share DateFieldHolder with a different mode string.
     * Any type not listed returns null.
     */
    public BaseFieldViewHolder createHolderForType(View view, int viewType) {
        switch (viewType) {
            case 0:

                return new TextFieldHolder(view);
            case 1:

                return new CompositeFieldHolder(view);
            case 2:

                return new DateFieldHolder(view, "date_time");

            case 3:

                return new DateFieldHolder(view, "date");
            case 4:

                return new DateFieldHolder(view, "time");
            case 5:

                return new DropdownFieldViewHolder(view);
            case 6:

                return new DropdownFieldViewHolder(view);
            case 7:

                return new MonitorHolder(view);
            case 8:
                return new MediaFieldHolder(view);
            case 9:

                return new LocationFieldHolder(view);
            case 10:

                return new NumericFormulaViewHolder(view);
            case 39:
                return new FormulaViewHolder(view);
            case 11:

                return new SectionBreakViewHolder(view);
            case 12:

                return new DisplayFieldHolder(view);
            case 13:

                return new DropdownFieldHolder(view);
            case 35:

                return new InlineRadioHolder(view);
            case 34:
                return new InlineCheckboxHolder(view);
            case 16:

                return new LinkedPageHolder(view);
            case 17:

                return new LinkedLocationHolder(view);
            case 18:

                return new FieldViewHolder(view);
            case 19:

                return new CommentViewHolder(view);
            case 14:

                return new ListFieldHolder(view);
            case 20:

                return new ListFieldHolder(view);
            case 21:

                return new AddressFieldHolder(view);
            case 22:
                return new DataFetchFieldHolder(view);

            case 23:

                return new UserSubmittedViewHolder(view);
            case 24:

                return new RatingViewHolder(view);
            case 25:

                return new RatingHolder(view);
            case 40:

                return new ApiFieldViewHolder(view);
            case 41:

                return new LabelHolder(view);
            case 26:

                return new ScannerFieldHolder(view);
            case 36:
            // 36 (fieldEmpty) and 27 (hidden or unknown) share the empty holder but inflate
            // different layouts. 15, 28, 29, 31 and 32 have no holder of their own, so their
            // layouts are shown unbound by it too.
            case 27:
            case 15:
            case 28:
            case 29:
            case 31:
            case 32:

                return new EmptyFieldHolder(view);

            case 30:

                return new DataFetchHolder(view);

            case 33:

                return new InventoryFieldHolder(view);
            case 37:

                return new TravelCardsHolder(view);
            case 38:
                return new BookingFieldHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(BaseFieldViewHolder fieldHolder, int position) {

        if(fieldHolder != null)
        {
            // The holder gets the item JSON and its adapter position, and renders it from those.
            fieldHolder.bindValue(getItem(position), position);

            if(cacheViewHolders) {
                // The holder stored under a position is whichever one was last bound there.
                this.fragment.viewHolders.put(position, fieldHolder);
            }
        }


    }

    @Override
    public BaseFieldViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(viewType != -1) {
            // The view type doubles as the index into layoutIds, so it must be within 0–41.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    layoutIds[viewType], parent, false);
            BaseFieldViewHolder fieldHolder = createHolderForType(view, viewType);
            // The fragment is attached before the holder is returned, so it is available on the
            // first bindValue.
            fieldHolder.attachContext(fragment);
            return fieldHolder;
        } else return null;
    }

    public void clearFormulaDisplay(int position){
        if(store != null && store.getItems() != null) {
            // Drops the cached "formulaDisplayValue" key; the position must be in range, or get
            // throws.
            store.getItems().get(position).remove("formulaDisplayValue");
        }
    }

    public void removeItem(int position)
    {
        // Doesn't notify the adapter; the caller must call the matching notify method so the
        // RecyclerView stays in sync with the list.
        store.getItems().remove(position);
    }
    public void setItem(JSONObject object, int position)
    {
        // Replaces the item in place without notifying; the caller must call notifyItemChanged for
        // the row to redraw.
        store.getItems().set(position, object);
    }

}
