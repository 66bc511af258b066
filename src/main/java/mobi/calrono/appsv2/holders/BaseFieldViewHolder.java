/*
 * Base for field-list row holders; each subclass fills its views from one row's JSON in bind.
 */
package mobi.calrono.appsv2.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public abstract class BaseFieldViewHolder extends RecyclerView.ViewHolder {
    public BaseFieldViewHolder(View itemView) {
        super(itemView);

    }
    public abstract void bind(JSONObject data,int position);

}
