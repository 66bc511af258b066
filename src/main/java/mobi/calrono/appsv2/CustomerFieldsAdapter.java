package mobi.calrono.appsv2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.holders.BaseFieldViewHolder;
import mobi.calrono.appsv2.holders.ContactFieldViewHolder;
import mobi.calrono.appsv2.holders.LabelViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerFieldsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Indexed by view type: 0 phone, 1 sub field, 2 section break.
     */
    public final int[] layoutIds = {
            R.layout.contact_phone_field,
            R.layout.contact_sub_field,
            R.layout.customer_section_break,
    };
    public JSONArray items;

    String accountId, appCode, appId;
    JSONObject accountDetails;

    public CustomerFieldsAdapter(String appCode, String appId, String accountId, JSONObject accountDetails) {
        this.appCode = appCode;
        this.appId = appId;
        this.accountId = accountId;
        this.accountDetails = accountDetails;
    }

    private BaseFieldViewHolder createHolder(View v, int viewType) {
        switch (viewType) {
            case 0:
            // Types 0 and 1 share a holder and differ only in layout.
            case 1:
                return new ContactFieldViewHolder(v, appCode, appId, accountId, accountDetails);
            case 2:
                return new LabelViewHolder(v);
            default:
                return null;
        }
    }


    @Override
    public int getItemCount() {
        // items must be set before the list is shown, or this throws.
        return items.length();
    }

    @Override
    public int getItemViewType(int position) {
        // A section break wins over any displayType.
        if (items.optJSONObject(position).optString("type").equals("sectionBreak")) {
            return 2;
        } else if (items.optJSONObject(position).optString("displayType").equals("sub_type")) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder != null) {
            BaseFieldViewHolder holder = (BaseFieldViewHolder) viewHolder;
            holder.bind(items.optJSONObject(position), position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // getItemViewType never returns -1, so this branch always inflates.
        if (i != -1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutIds[i], viewGroup, false);
            return createHolder(view, i);
        }
        return null;
    }
}
