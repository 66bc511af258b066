/*
 * Abstract RecyclerView view holder for JSON-backed rows: subclasses implement bindData, and the
 * public data field holds a JSON object for them.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public abstract class BaseItemHolder extends RecyclerView.ViewHolder {

    public JSONObject data;

    public BaseItemHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(JSONObject data);
}
