/*
 * Base row holder for the report filter list: keeps the owning activity for subclasses and
 * requires bind to fill a row from one filter's JSON.
 */
package mobi.calrono.appsv2.filter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public abstract class ReportFilterBaseHolder  extends RecyclerView.ViewHolder {
    AppReportFilterActvity activity;

    public ReportFilterBaseHolder(View itemView, AppReportFilterActvity activity) {
        super(itemView);

        this.activity = activity;
    }

    public abstract void bind(JSONObject obj);
}
