/*
 * Shows the entries of a summary's "summary_values" array in a RecyclerView, one holder per entry.
 * setSummary stores that array and the whole summary, and picks one layout kind for every row.
 * Summaries that are system dropdowns or system multi-selects with fields, and those of the
 * customers and contacts apps, use the dd_cc layout with SummaryFieldHolder. All others use the
 * dd_wf layout with SummaryViewHolder.
 */
package mobi.calrono.appsv2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.dropdowncallbacks.DropdownFieldChecker;
import mobi.calrono.appsv2.fieldholders.BaseItemHolder;
import mobi.calrono.appsv2.fieldholders.SummaryFieldHolder;
import mobi.calrono.appsv2.fieldholders.SummaryViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryFieldsAdapter extends RecyclerView.Adapter<BaseItemHolder> {
    public JSONArray summaryValues;
    String layoutKind;
    JSONObject summaryObject;

    /**
     * Indexed by view type: 0 is the dd_wf layout and 1 the dd_cc layout.
     */
    int[] layoutIds = new int[]{R.layout.field_dd_wf, R.layout.field_dd_cc};

    RecordDetailFragment host;

    public SummaryFieldsAdapter(RecordDetailFragment host) {
        this.host = host;

    }
    private BaseItemHolder newHolder(View v) {
        if ("dd_cc".equals(layoutKind)) {
            return new SummaryFieldHolder(v, host);
        } else {
            return new SummaryViewHolder(v, host);
        }
    }
    @Override
    public void onBindViewHolder(BaseItemHolder holder, int position) {
        // Each holder gets the whole summary object as well as its own row entry.
        holder.data = summaryObject;
        holder.bindData(summaryValues.optJSONObject(position));
    }

    @Override
    public int getItemCount() {
        return summaryValues == null ? 0 : summaryValues.length();
    }

    /**
     * Every row has the same type, set by layoutKind: 0 for "dd_wf", 1 otherwise.
     */
    @Override
    public int getItemViewType(int pos) {
        if ("dd_wf".equals(layoutKind)) {
            return 0;
        }
        return 1;
    }

    @Override
    public BaseItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutIds[viewType], parent, false);

        return newHolder(v);
    }

    /**
     * Does not notify the adapter; the caller must refresh it after setting a new summary.
     */
    public void setSummary(JSONObject summary) {
        summaryValues = summary.optJSONArray("summary_values");
        summaryObject=summary;
        if (DropdownFieldChecker.matcher.isSystemDropdownWithFields(summary) ||
                DropdownFieldChecker.matcher.isSystemMultiSelectWithFields(summary)||summary.optString("app_code").equals("customers")||summary.optString("app_code").equals("contacts")) {
            layoutKind = "dd_cc";
        } else {
            layoutKind = "dd_wf";
        }
    }
}
