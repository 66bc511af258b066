/*
 * Binds a section-break row in the field list. It picks one of three break layouts by the field's
 * style and hides the whole row when the field is disabled. attachContext must run before
 * bindValue, since it looks up every child view and the host activity whose theme colours the
 * underline break.
 */
package mobi.calrono.appsv2.fieldholders;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

public class SectionBreakViewHolder extends BaseFieldViewHolder {
    LinearLayout holder, sectionBreak;
    View line, dfSectionBreak, ddSectionBreak, itemView;
    TextView label;
    AppFieldDisplyActivity activity10;

    public SectionBreakViewHolder(View v) {
        super(v);
        itemView = v;
    }

    @Override
    public void bindValue(JSONObject field, int pos) {
        if (field.optString("style").equals(AppConstants.ddUnderlineKey)) {
            ddSectionBreak.setVisibility(View.VISIBLE);
            sectionBreak.setVisibility(View.GONE);
            dfSectionBreak.setVisibility(View.GONE);
            // Needs activity10 from attachContext; the colour is the line colour of that
            // activity's theme.
            ddSectionBreak.setBackgroundColor(activity10.theme.lineColor);
        } else if (field.optString("style").equals("dfBreak")) {
            ddSectionBreak.setVisibility(View.GONE);
            sectionBreak.setVisibility(View.GONE);
            dfSectionBreak.setVisibility(View.VISIBLE);
        } else {
            dfSectionBreak.setVisibility(View.GONE);
            ddSectionBreak.setVisibility(View.GONE);
            sectionBreak.setVisibility(View.VISIBLE);


            applyStyle(field.optString("style"));

            label.setText(field.optString("lbl"));
            if(!field.optString("lbl").equals(""))
                label.setVisibility(View.VISIBLE);
        }


        // Checked after the style branches, so a disabled field hides the row whatever its style.
        if (field.optBoolean("disabled")) {
            holder.setVisibility(View.GONE);
        } else {
            holder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any style other than none, background or underline changes nothing, so label and line keep
     * the state they had before the call.
     */
    public void applyStyle(String style) {
        switch (style) {
            case "none":
                label.setVisibility(View.INVISIBLE);
                line.setVisibility(View.GONE);
                sectionBreak.setBackgroundColor(Color.parseColor("#00000000"));
                break;
            case "background":
                label.setVisibility(View.INVISIBLE);
                line.setVisibility(View.GONE);
                sectionBreak.setBackgroundColor(Color.parseColor("#efeded"));
                break;

            case "underline":
                label.setVisibility(View.GONE);
                sectionBreak.setBackgroundColor(Color.parseColor("#00000000"));
                line.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder loader, ArrayList<JSONObject> items, JSONObject field, String acti1, JSONObject field2) {
        // Submit and complete both append an object parsed from the field's JSON text to items.
        items.add(CalronoHelper.parseJson(field.toString()));
    }

    /**
     * Adds nothing, so section breaks are left out of the assign list.
     */
    @Override
    public void onAssignAction(FieldListBuilder loader, ArrayList<JSONObject> items, JSONObject field, String acti1, JSONObject field2) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder loader, ArrayList<JSONObject> items, JSONObject field, String acti1, JSONObject field2) {
        items.add(CalronoHelper.parseJson(field.toString()));
    }

    @Override
    public void onResult() {

    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {
        // The cast requires the fragment's activity to be an AppFieldDisplyActivity; the lookups
        // fill the views that bindValue and applyStyle use.
        activity10 = (AppFieldDisplyActivity) (fragment.getActivity());
        sectionBreak = itemView.findViewById(R.id.sectionBreak);
        holder = itemView.findViewById(R.id.holder);
        dfSectionBreak = itemView.findViewById(R.id.dfSectionBreak);
        line = itemView.findViewById(R.id.line);
        ddSectionBreak = itemView.findViewById(R.id.ddSectionBreak);
        label = itemView.findViewById(R.id.lbl);
    }
}
