/*
 * Binds one stage of a vertical timeline: the stage name as title, a circle coloured by the
 * stage's state, a timestamp subtitle for completed stages, and a connector line aligned through
 * layoutConnector.
 */
package mobi.calrono.app.workflowviews;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONObject;

public class StageTimelineViewHolder extends WorkflowViewHolder {

    TextView titleText;
    TextView subtitleText;
    ImageView circleView;
    View rootView;
    private View lineView;
    RelativeLayout titleBackground;

    int pendingColor;
    int approvedColor;
    int workflowPendingColor;
    int titleBgColor;

    /**
     * Colours are resolved from resources once per holder, not on every bind.
     */
    public StageTimelineViewHolder(AppFormActivity act, View itemView) {
        super(act, itemView);
        this.rootView = itemView;
        workflowPendingColor = act.getResources().getColor(R.color.workflow_pending);
        approvedColor = act.getResources().getColor(R.color.approved);
        pendingColor =  act.getResources().getColor(R.color.pending);
        Color.parseColor("#e8ebef");
        titleBgColor =  Color.parseColor("#d8ecfc");
    }

    @Override
    public void bind(JSONObject stage, int index, boolean lastStage) {
        titleText.setText( stage.optString("name") );
        // The background and subtitle are reset first so a recycled row never shows the previous
        // stage's text.
        titleBackground.setBackgroundColor(titleBgColor);
        subtitleText.setText("");

        // "closed" is checked first, so a closed last stage gets the close icon. A last stage that
        // is not closed is drawn pending with no subtitle, and every other stage is drawn approved
        // with its "at" time.
        if ( stage.optBoolean("closed") ) {
            circleView.setImageResource(R.drawable.workflow_close_vector);
            circleView.setColorFilter(workflowPendingColor);
        } else if ( stage.optBoolean("lastStage") ) {
            circleView.setColorFilter(pendingColor);
        } else {
            circleView.setColorFilter(approvedColor);
            subtitleText.setText( formatTimestamp( stage.optString("at") ) );
        }

        // Passes the stage's own "lastStage" flag rather than the lastStage parameter.
        layoutConnector(lineView, circleView, index, stage.optBoolean("lastStage") );
    }

    @Override
    public void findViews(Context context) {
        titleText   = rootView.findViewById(R.id.title1);
        subtitleText= rootView.findViewById(R.id.title2);
        circleView  = rootView.findViewById(R.id.circleView);
        lineView    = rootView.findViewById(R.id.line);
        titleBackground = rootView.findViewById(R.id.titleBg);
    }
}
