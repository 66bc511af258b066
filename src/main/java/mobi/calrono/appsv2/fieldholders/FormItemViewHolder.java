/*
 * Base for nested form-item rows that bind a JSON config. Its helper drops entries from a JSON
 * array and renumbers the remaining ones.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.FormHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class FormItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Public and set from outside; TextFieldViewHolder.bind copies it as the parent field.
     */
    public JSONObject currentField;
    public FormItemViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(JSONObject conf);

    // Drops the given indices and renumbers the "pos" of the remaining entries.
    public JSONArray reindexArray(List<Integer> indices, JSONArray array) {

        // With no indices the input array is returned as is, and the stored pos values are not
        // renumbered.
        if(indices == null || indices.size() == 0) {
            return array;
        }

        List<JSONObject> newListForJSONArray = new ArrayList();
        int pos = 0;
        for (int i = 0, n = array.length(); i < n; i++) {
            // Example: four entries with indices [1] keep entries 0, 2 and 3 and give them pos 0,
            // 1 and 2.
            if (!indices.contains(i)){
                JSONObject next = array.optJSONObject(i);
                FormHelper.putSafe(next, "pos", pos);
                newListForJSONArray.add(next);
                pos++;
            }
        }

        return new JSONArray(newListForJSONArray);
    }
}
