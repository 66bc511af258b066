/*
 * Renders a JSON array of purchase-order or order-form rows, plus an optional loader row at the
 * end. getItemViewType maps a row whose "type" is "loadOnScroll" to 1 and every other row to 0,
 * and that value indexes layoutIds to choose both the layout and the holder class. PoListFragment
 * assigns and changes items directly during paging. Tapping a row either hands it to the host as
 * the selected product or opens its detail page, depending on host.loadOnScrollPending.
 */
package mobi.calrono.app.inventory;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.JsonHelper;
import mobi.calrono.app.util.DateUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoListAdapter extends RecyclerView.Adapter<PoListAdapter.ItemViewHolder> {
    /**
     * May be null before the first load; getItemCount then reports 0, so no binding happens.
     */
    JSONArray items;
    InventoryActivity2 host;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Index order must match getItemViewType: 0 is a PO row, 1 is the loader row.
     */
    int[] layoutIds = {R.layout.inventory_po_list, R.layout.inventory_activity_loader};
    int approvedColor;
    int cancelledColor;

    /**
     * Resolves the two status colours once, so binding a row does no resource lookups.
     */
    PoListAdapter(InventoryActivity2 host, String source) {
        this.host = host;
        this.approvedColor = host.getApplicationContext().getResources().getColor(R.color.approved);
        this.cancelledColor = host.getApplicationContext().getResources().getColor(R.color.cancelled);
    }

    private void openItem(int position) {
        // Gives the detail page the row rebuilt from its JSON text, together with a false flag.
        host.showActivityDetail(JsonHelper.parseJson(items.optJSONObject(position).toString()), false);
    }

    @Override
    public void onBindViewHolder(PoListAdapter.ItemViewHolder holder, int position) {
        holder.bind(items.optJSONObject(position), position);
    }

    @Override
    public int getItemCount() {
        if (items == null) return 0;
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        // The loader row is recognised by its "type" field, while LoaderViewHolder picks what to
        // show from "action". The check assumes every position holds a JSON object.
        if (items.optJSONObject(position).optString("type").equals("loadOnScroll")) {
            return 1;
        }
        return 0;
    }

    @Override
    public PoListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // viewType is 0 or 1, so it is a safe index into the two-element layoutIds array.
        View view = layoutInflater.inflate(layoutIds[viewType], parent, false);

        if (viewType == 1) {
            return new PoListAdapter.LoaderViewHolder(view);
        } else {
            return new PoListAdapter.PoViewHolder(view);
        }
    }

    public void setItems(JSONArray result) {
        this.items = result;
    }

    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(JSONObject props, int position);
    }

    public class PoViewHolder extends ItemViewHolder {
        View itemView, profilePicSection;
        TextView poNameView, companyNameView, totalView, statusView, poDateView;
        ImageView statusIcon;

        public PoViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            profilePicSection = itemView.findViewById(R.id.profilePicSection);
            poNameView = (TextView) itemView.findViewById(R.id.poName);
            companyNameView = (TextView) itemView.findViewById(R.id.companyName);
            TextView fullFillDetailView = (TextView) itemView.findViewById(R.id.fullFillDetail);
            totalView = (TextView) itemView.findViewById(R.id.total);
            statusView = (TextView) itemView.findViewById(R.id.status);
            poDateView = (TextView) itemView.findViewById(R.id.poDate);
            statusIcon = (ImageView) itemView.findViewById(R.id.statusIcon);
        }

        @Override
        public void bind(JSONObject props, int position) {
            poNameView.setText(props.optString("orderName"));
            // A missing or blank total becomes "0". For example, "  " trims to "", so "0" is
            // parsed and formatted as a price of 0.0.
            String totalStr = props.optString("total").trim().equals("") ? "0" : props.optString("total");
            totalView.setText(host.formatPrice(Double.parseDouble(totalStr)));
            statusView.setText(FeedViewUtils.capitalize(props.optString("status")));
            // Only the exact status "closed" gets the cancelled colour. Every other status,
            // including an empty one, gets the approved colour.
            if (props.optString("status").equals("closed")) {
                statusIcon.setColorFilter(cancelledColor);
            } else {
                statusIcon.setColorFilter(approvedColor);
            }

            // Rows without toAddress show no name and hide the picture.
            if (props.optJSONObject("toAddress") != null) {
                profilePicSection.setVisibility(View.VISIBLE);
                companyNameView.setText(props.optJSONObject("toAddress").optString("customer_name"));

                // Builds a separate object from toAddress with "name" set to the trimmed
                // customer_name, so the profile-picture helper gets a name field without writing
                // into the row's own data.
                JSONObject accountData = JsonHelper.parseJson(props.optJSONObject("toAddress").toString());
                JsonHelper.putSafe(accountData,"name", props.optJSONObject("toAddress").optString("customer_name").trim());

                FeedViewUtils.bindProfilePicOnly(profilePicSection, accountData);
            } else {
                companyNameView.setText("");
                profilePicSection.setVisibility(View.INVISIBLE);
            }


            // A date that fails to parse logs the error and clears the date text.
            try {
                String parsedDateString = DateUtils2.convertDateFormat(props.optString("date"), "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm:ss");
                Date dateTimeConverted = dateFormat.parse(parsedDateString);
                poDateView.setText(DateFormatter.formatOrEmpty(dateTimeConverted));
            }  catch (Exception e) {
                e.printStackTrace();
                poDateView.setText("");
            }

            // The position is stored in the tag and read again on click. A recycled holder is
            // rebound, which replaces both the tag and the listener, so a click acts on the row as
            // last bound.
            itemView.setTag(position);

            itemView.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View v) {
                    int position = (int) itemView.getTag();

                    // While the host has loadOnScrollPending set, a tap picks this row as
                    // host.selectedProduct and goes back to the inventory page. Otherwise the tap
                    // opens the row's detail.
                    if (host.loadOnScrollPending) {
                        host.selectedProduct = items.optJSONObject(position);
                        host.showInventoryPage();
                    } else {
                        openItem(position);
                    }
                }
            });
        }
    }

    public class LoaderViewHolder extends ItemViewHolder {
        LinearLayout loaderSection, thatsAllSection;

        public LoaderViewHolder(View itemView) {
            super(itemView);

            loaderSection = (LinearLayout) itemView.findViewById(R.id.loaderSection);
            thatsAllSection = (LinearLayout) itemView.findViewById(R.id.thatsAllSection);
        }

        @Override
        public void bind(JSONObject props, int position) {
            // "loadOnScroll" shows the spinner and "ended" shows the end-of-list section. Any
            // other action hides both, so a reused holder never keeps the previous state.
            if (props.optString("action").equals("loadOnScroll")) {
                loaderSection.setVisibility(View.VISIBLE);
                thatsAllSection.setVisibility(View.GONE);
            } else if (props.optString("action").equals("ended")) {
                loaderSection.setVisibility(View.GONE);
                thatsAllSection.setVisibility(View.VISIBLE);
            } else {
                loaderSection.setVisibility(View.GONE);
                thatsAllSection.setVisibility(View.GONE);
            }
        }
    }
}
