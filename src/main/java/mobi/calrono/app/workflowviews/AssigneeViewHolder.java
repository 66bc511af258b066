/*
 * Binds one workflow history entry into a row showing the person involved, the action label, date,
 * comment and first tag. When the entry has no person, a shimmer placeholder is shown instead of
 * the profile. Each row is tagged with its stage or stage-group id, and a tap maps that id to its
 * linked page through the stages array passed to the constructor, then opens the report view.
 * findViews must run before bind.
 */
package mobi.calrono.app.workflowviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssigneeViewHolder extends WorkflowViewHolder {

    LinearLayout holder;

    private TextView nameText;
    private TextView designationText;
    private TextView actionText;

    View lineView;
    View loaderOne;
    View loaderTwo;
    View dividerView;
    View emptyUserView;

    /**
     * Same day-month-year 24-hour pattern as the other holders, parsed with Locale.US.
     */
    SimpleDateFormat dateFormat3 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    private RelativeLayout profileLayout;

    private LinearLayout tagSection;
    private TextView tagText;
    private TextView commentText;
    private TextView dateText;

    /**
     * Six symmetric stops, light at both ends and darker in the middle, forming the placeholder's
     * shimmer band.
     */
    int[] gradientColors = new int[] { Color.parseColor("#F0F0F0"), Color.parseColor("#e7e8ec"), Color.parseColor("#CFD8DC"), Color.parseColor("#CFD8DC"), Color.parseColor("#e7e8ec"), Color.parseColor("#F0F0F0") };
    View rootView;
    AppFormActivity activity3;

    public AssigneeViewHolder(AppFormActivity act, View itemView, JSONArray stages) {
        super(act, itemView, stages);
        this.rootView = itemView;
        this.activity3= act;
    }

    /**
     * Both loaders share one drawable and one animation, which repeats without end at 1000 ms per
     * cycle, overriding the duration in the resource.
     */
    private void startLoadingAnimation() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        loaderOne.setBackgroundDrawable(drawable);
        loaderTwo.setBackgroundDrawable(drawable);

        Animation animation = AnimationUtils.loadAnimation(this.activity3, R.anim.profile_loader);
        animation.setDuration(1000);
        animation.setRepeatCount(Animation.INFINITE);
        loaderOne.startAnimation(animation);
        loaderTwo.startAnimation(animation);
    }

    @Override
    public void bind(JSONObject workflow, int index, boolean lastStage) {
        // The person is "to" for an assign action and "by" for every other action.
        JSONObject person = null;

        if (workflow.optString("action").equals("assign")) {
            person = workflow.optJSONObject("to");
        } else {
            person = workflow.optJSONObject("by");
        }

        // An empty JSON object counts as no person, so it also gets the loading placeholder.
        if (person != null && person.length() > 0) {
            FeedViewUtils.bindProfilePicOnly(rootView, person);
            emptyUserView.setVisibility(View.GONE);
            profileLayout.setVisibility(View.VISIBLE);
            nameText.setText( person.optString("name") );
            designationText.setText( person.optString("designations") );
        } else {
            emptyUserView.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);
            startLoadingAnimation();
        }

        if (workflow.optBoolean("disableDivider")) {
            dividerView.setVisibility(View.INVISIBLE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        try {
            // A missing "at" becomes an empty string, which fails to parse; the catch then blanks
            // the date.
            dateText.setText( DateFormatter.formatOrEmpty( dateFormat3.parse( workflow.optString("at") ) ) );
        } catch (ParseException e1) {
            dateText.setText("");
            e1.printStackTrace();
        }

        commentText.setText( workflow.optString("comment") );

        // Uses "stage_group_id" when present, else "stage_id"; e.g. {"stage_id":"s1"} tags the row
        // "s1". The click listener reads this tag back, so it is reset on every bind.
        holder.setTag( workflow.optString(workflow.optString("stage_group_id").equals("") ? "stage_id" : "stage_group_id") );

        actionText.setText( getActionLabel(activity, workflow.optString("action")) );

        // Only the first tag is displayed, and only when it is a JSON object; otherwise the tag
        // section is hidden.
        if ( workflow.optJSONArray("tags") != null
          && workflow.optJSONArray("tags").length() > 0) {

            JSONArray tags = workflow.optJSONArray("tags");

            if (tags.optJSONObject(0) != null) {
                JSONObject tag = tags.optJSONObject(0);
                tagText .setText(tag.optString("option"));
                tagSection.setVisibility(View.VISIBLE);
            } else {
                tagSection.setVisibility(View.GONE);
            }
        } else {
            tagSection.setVisibility(View.GONE);
        }

        if ( workflow.optBoolean("lastStage") ) {
            lineView.setVisibility(View.INVISIBLE);
        } else {
            lineView.setVisibility(View.VISIBLE);
        }

        if (workflow.optBoolean("lastStage") && workflow.optString("action").equals("close")) {
        }

        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag always comes from optString, so a blank value means neither id was
                // present and the tap is ignored.
                String wfAssignTo = v.getTag().toString();

                if (wfAssignTo != null && wfAssignTo.trim().equals("") == false) {
                    Bundle extras = new Bundle();
                    // getLinkedPage returns an empty string when the id is not among the
                    // constructor's stages.
                    extras.putString("fieldId", getLinkedPage(wfAssignTo));
                    // The activity's current report is passed as a JSON string so the opened page
                    // works on the same data.
                    extras.putString("workingCopy", activity.getReport().toString());
                    activity.openReportViewPage(extras);
                }
            }
        });
    }

    /**
     * Looks up the row's views, including the two loader bars used by the placeholder animation.
     */
    @Override
    public void findViews(Context context) {
        nameText = rootView.findViewById(R.id.name);
        designationText = rootView.findViewById(R.id.desig);
        actionText = rootView.findViewById(R.id.action);
        tagSection = rootView.findViewById(R.id.tagSection);
        tagText = rootView.findViewById(R.id.tag);
        commentText = rootView.findViewById(R.id.comment);
        dateText = rootView.findViewById(R.id.date);
        ImageView circleView= rootView.findViewById(R.id.circleView);
        TextView title2Text = rootView.findViewById(R.id.title2);
        profileLayout   = rootView.findViewById(R.id.prof);
        holder      = rootView.findViewById(R.id.holder);
        lineView    = rootView.findViewById(R.id.line);
        dividerView = rootView.findViewById(R.id.divider);
        emptyUserView = rootView.findViewById(R.id.emptyUser);
        loaderOne     = rootView.findViewById(R.id.loader1);
        loaderTwo     = rootView.findViewById(R.id.loader2);
    }

}
