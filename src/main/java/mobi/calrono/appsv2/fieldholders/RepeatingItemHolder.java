/*
 * Base view holder for the rows of a repeating field. Subclasses fill a row from an item's JSON in
 * bindItem, and createOpenListener returns the click listener that opens that item's page.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import mobi.calrono.appsv2.RecordDetailFragment;

public abstract class RepeatingItemHolder extends RecyclerView.ViewHolder {
    public JSONObject item;
    public RepeatingItemHolder(View view) {
        super(view);
    }

    public abstract void bindItem(JSONObject item);

    View.OnClickListener createOpenListener(JSONObject item, RecordDetailFragment pageLayoutActivityBase) {
        return new RepeatingClickListener(this, item, pageLayoutActivityBase);
    }
}
