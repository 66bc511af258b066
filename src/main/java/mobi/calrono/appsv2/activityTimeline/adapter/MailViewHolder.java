/*
 * Holder for mail conversation entries: binds the common activity fields, then the mail subject
 * and the snippet rendered from HTML.
 */
package mobi.calrono.appsv2.activityTimeline.adapter;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.R;

import org.json.JSONObject;

public class MailViewHolder extends BaseViewHolder {
    TextView subjectView;
    TextView bodyView;

    MailViewHolder(View view) {
        super(view);
        this.subjectView = view.findViewById(R.id.subject);
        this.bodyView = view.findViewById(R.id.body);
    }

    @Override
    public void bind(JSONObject jsonObject) {
        bindCommon(jsonObject);
        // Cleared first so a recycled holder shows nothing when this entry has no mail_data.
        subjectView.setText("");
        bodyView.setText("");

        if(jsonObject.optJSONObject("mail_data") != null) {
            subjectView.setText(jsonObject.optJSONObject("mail_data").optString("subject"));
            bodyView.setText(Html.fromHtml(jsonObject.optJSONObject("mail_data").optString("snippet")));
        }
    }
}
