/*
 * Shows one workflow trail stage. The user, stage name, time and a list of actions all arrive as
 * intent extras, with the user and actions as JSON strings. Each action becomes an inflated row
 * showing its comment, date and text. Rows whose action has an "images" array open
 * FullScreenImageDisply when tapped.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowTrailActionDetails extends Activity {
    LinearLayout actionsContainer;

    /**
     * Opens the full-screen viewer, passing the images as a JSON string along with the "invoice"
     * flag.
     */
    public void setImageClickListener(View v, final JSONArray images) {
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(WorkflowTrailActionDetails.this, FullScreenImageDisply.class);
                i.putExtra("images", images.toString());
                i.putExtra("invoice", true);
                startActivity(i);
            }

        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trail_action_detail_activity);
        actionsContainer = (LinearLayout) findViewById(R.id.actions);
        TextView name = (TextView) findViewById(R.id.name);
        TextView desig = (TextView) findViewById(R.id.desig);
        TextView action = (TextView) findViewById(R.id.action);
        TextView stageName = (TextView) findViewById(R.id.stageName);
        TextView time = (TextView) findViewById(R.id.time);
        ImageView back = (ImageView) findViewById(R.id.backBtn);

        JSONObject user = CalronoHelper.parseJson(getIntent().getStringExtra("user"));
        JSONArray actions = CalronoHelper.parseJsonArray(getIntent().getStringExtra("actions"));

        stageName.setText(getIntent().getStringExtra("stageName"));
        time.setText(getIntent().getStringExtra("time"));

        FeedViewUtils.bindProfilePicOnly(findViewById(R.id.profilePictureSection), user);
        if(user != null){
            name.setText(user.optString("name"));
            desig.setText(user.optString("designations"));
            // The action line at the top is always cleared. Each action's own text is shown in its
            // row instead.
            action.setText("");
        }
        for(int a =0; a<actions.length(); a++){
            JSONObject act = actions.optJSONObject(a);
            // Inflated with no parent. The row takes its layout parameters when addView attaches
            // it to the container.
            View action1View = getLayoutInflater().inflate(R.layout.wf_action_detail_item,null, false);
            TextView comment = (TextView) action1View.findViewById(R.id.comment);
            TextView actionInfo =(TextView) action1View.findViewById(R.id.actionInfo1);
            TextView actionTime =(TextView) action1View.findViewById(R.id.actionTime1);
            ImageView actionIcon = (ImageView) action1View.findViewById(R.id.actionIcon1);

            comment.setText(act.optString("comment"));
            actionTime.setText(act.optString("date"));
            actionInfo.setText(act.optString("text"));
            if(act.optJSONArray("images")!= null){
                setImageClickListener(action1View, act.optJSONArray("images"));
            }else{
                // Rows with no "images" array are left without a click handler.
                action1View.setOnClickListener(null);
            }
            actionsContainer.addView(action1View);

        }

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
