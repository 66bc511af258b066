/*
 * Binds one stage row: a closed stage reads "Closed" with its formatted time, any other stage
 * shows its "lbl" with no date, and the connector line is then aligned to the circle.
 */
package mobi.calrono.app.workflowviews;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONObject;

public class StageViewHolder extends WorkflowViewHolder {

    TextView nameText;
    TextView dateText;
    View rootView;
    View lineView;
    ImageView circleView;

    public StageViewHolder(AppFormActivity act, View itemView) {
        super(act, itemView);
        this.rootView = itemView;
    }

    @Override
    public void bind(JSONObject stage, int index, boolean lastStage) {
        // GONE rather than INVISIBLE, so rows for open stages take no space for the date.
        if ( stage.optBoolean("closed") ) {
            nameText.setText("Closed");
            dateText   .setText( formatTimestamp( stage.optString("at") ) );
            dateText   .setVisibility(View.VISIBLE);
        } else {
            nameText.setText( stage.optString("lbl") );
            dateText   .setVisibility(View.GONE);
        }

         // Unlike the timeline holder, this uses the lastStage parameter rather than a flag in the
         // JSON.
         layoutConnector(lineView, circleView, index, lastStage);
    }

    @Override
    public void findViews(Context context) {
        lineView  = rootView.findViewById(R.id.line);
        circleView= rootView.findViewById(R.id.circleView);
        nameText  = rootView.findViewById(R.id.name);
        dateText   = rootView.findViewById(R.id.date);
    }
}
