/*
 * Base class for workflow list rows. It holds the owning activity, optional stage metadata and
 * shared date formats, and declares findViews and bind for subclasses to implement in that order.
 * Shared helpers map action codes to labels, format timestamps, resolve a stage id to its linked
 * page and align a row's connector line. Every holder registers itself as the click listener for
 * its whole row.
 */
package mobi.calrono.app.workflowviews;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.dates.DateFormatter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFormActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WorkflowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final AppFormActivity activity;
    JSONArray stages;
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);

    /**
     * Matches case-insensitively, so "Submit" and "submit" give the same label; unknown actions
     * give an empty string.
     */
    public static String getActionLabel (Context ctx, String action) {

        switch (action.toLowerCase()) {
            case "assign": return ctx.getString(R.string.workflow_assigned_to);
            case "save": return ctx.getString(R.string.workflow_save);
            case "submit": return ctx.getString(R.string.workflow_submitted_by);
            case "close": return ctx.getString(R.string.workflow_close);
            case "create": return ctx.getString(R.string.workflow_created_by);
            case "forward": return ctx.getString(R.string.workflow_forwarded_to);
        }

        return "";
    }

    /**
     * Leaves stages null, so getLinkedPage needs holders built with the three-argument
     * constructor.
     */
    public WorkflowViewHolder(AppFormActivity activity, View itemView) {
        super(itemView);
        this.activity = activity;
        itemView.setOnClickListener(this);
    }

    public WorkflowViewHolder(AppFormActivity activity, View itemView, JSONArray stages) {
        super(itemView);
        this.activity = activity;
        this.stages = stages;
        itemView.setOnClickListener(this);
    }

    public abstract void bind(JSONObject item, int index, boolean lastStage);

    public abstract void findViews(Context context);

    /**
     * Returns an empty string when parsing fails. A "Yesterday" result gets the clock time
     * appended, e.g. "14:30:00" becomes "Yesterday 02:30 PM".
     */
    public String formatTimestamp (String timestamp) {
        String formatted = "";

        try {
            formatted = DateFormatter.formatOrEmpty(dateFormat.parse(timestamp));

            if (formatted.equalsIgnoreCase("Yesterday")) {
                formatted += " " + timeFormat.format(dateFormat.parse(timestamp));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return formatted;
    }

    public String getLinkedPage(String stageId) {

        // Returns the "linked_page" of the first stage whose "_id" matches; no match logs an error
        // and returns an empty string.
        for (int i=0; i<stages.length(); i++) {
            JSONObject jsonobject = stages.optJSONObject(i);

            if ( jsonobject.optString("_id").equals(stageId) ) {
                return jsonobject.optString("linked_page");
            }
        }

        Log.e("calrono", "Stage Id not found in workflow metadata!!");

        return "";
    }

    /**
     * On the first row the line starts 10dp lower and aligns its top to the circle, so nothing is
     * drawn above the first circle. On the last row its bottom aligns to the circle, so the line
     * stops there. Anchoring a rule to 0 turns it off, which undoes these settings when a recycled
     * holder shows a middle row.
     */
    public void layoutConnector(View line, ImageView circle, int index, boolean lastStage) {
        RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) line.getLayoutParams();

        if (index == 0) {
            rparams.topMargin = CalronoHelper.dpToPx(10, line.getContext());
            rparams.addRule(RelativeLayout.ALIGN_TOP , circle.getId());
        } else {
            rparams.topMargin = 0;
            rparams.addRule(RelativeLayout.ALIGN_TOP, 0);
        }

        if ( lastStage ) {
            rparams.addRule(RelativeLayout.ALIGN_BOTTOM, circle.getId());
        } else {
            rparams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        }
    }

    /**
     * Acts only on rows whose layout contains an assignSection view; a non-blank tag on it opens
     * the report view with the current report as the working copy.
     */
    @Override
    public void onClick(View view) {

        String wfAssignTo = "";
        if( view.findViewById(R.id.assignSection) != null){
            wfAssignTo = view.findViewById(R.id.assignSection).getTag().toString();

            if (wfAssignTo != null && wfAssignTo.trim().equals("") == false) {
                Bundle extras = new Bundle();
                extras.putString("workingCopy", activity.getReport().toString());
                activity.openReportViewPage(extras);
            }
        }
    }
}
