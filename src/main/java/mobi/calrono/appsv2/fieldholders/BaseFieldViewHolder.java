/*
 * Base for form-field rows in a RecyclerView that render a JSON field definition and read its
 * value from the activity's current record node. bindField stores the definition in fieldJson and
 * draws the label and error text, and subclasses supply bindValue and attachContext.
 * bindDisabledState and applyTheme style the shared views (label, hint, divider, status icon,
 * arrow, root) from the field's disabled flag and the activity theme. Most of these steps skip a
 * view that is null. The static getLabel and getType resolve an app-sourced dropdown to its first
 * display field.
 */
package mobi.calrono.appsv2.fieldholders;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.FormHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.ResultListener;
import mobi.calrono.appsv2.WorkflowCallback;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseFieldViewHolder extends RecyclerView.ViewHolder implements ResultListener, WorkflowCallback {

    /**
     * Shared, non-final state names as plain strings; nothing in this class reads them.
     */
    public static String defaultState = "default", defaultUpdatedState = "defaultUpdated",
            defaultClearedState = "defaultCleared";
    public JSONObject fieldJson;
    /**
     * Per-holder map from a string key to a JSON array, starting empty for each new holder.
     */
    public HashMap<String, JSONArray> dataCache  = new HashMap<>();
    ImageView statusIcon;
    View dividerView;
    View rootView;
    TextView labelView;
    TextView hintView;
    TextView errorView;
    ImageView arrowView;
    ImageView clearButton;
    AppFieldDisplyActivity activity;
    FontProvider typefaceProvider;
    RecordDetailFragment formHost;


    public BaseFieldViewHolder(View itemView) {
        super(itemView);
        this.rootView=  itemView;
        // Fonts come from a provider obtained with this row's context and are used by applyTheme
        // for the label and hint.
        this.typefaceProvider = FontProvider.getInstance(itemView.getContext());
        // Only the arrow is looked up here; the other view fields stay null until assigned, which
        // is why the methods below check them before use.
        arrowView= (ImageView) itemView.findViewById(R.id.right_arrow);

    }



    /**
     * A null field leaves every view as it was. For a disabled field the button stays enabled but
     * loses focus and long-press, and a click shows the field's hint instead. With useBackground,
     * a disabled row stays clickable only if it has an arrow and gets the disabled drawable.
     * Without it, the root gets a solid color: the disabled color, the data-fetch color when
     * dataFetchSub is set, or the theme background.
     */
    public void bindDisabledState(View createBtn, final JSONObject field,boolean useBackground) {

        if(field ==null){
            return;
        }
        if(createBtn !=null) {
            // Enabled first in every case, so the disabled branch can still take clicks and show
            // the hint.
            createBtn.setEnabled(true);
            if (field.optBoolean("disabled", false)) {
                createBtn.setFocusable(false);
                createBtn.setLongClickable(false);
                createBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormHelper.showHint(field, v.getContext());
                    }
                });
            } else {
                createBtn.setFocusable(true);
                createBtn.setFocusableInTouchMode(true);
                createBtn.setLongClickable(true);
            }
        }

        if (statusIcon != null && field.optBoolean("disabled", false)) {
            statusIcon.setVisibility(View.GONE);
        }

        if(rootView !=null) {
            if(useBackground) {

                if (field.optBoolean("disabled", false)) {
                    if(arrowView !=null){
                        arrowView.setVisibility(View.VISIBLE);
                        rootView.setEnabled(true);
                    }else{
                        rootView.setEnabled(false);
                    }

                    rootView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect_disable));

                } else {

                    if(arrowView !=null){
                        arrowView.setVisibility(View.GONE);
                    }

                    rootView.setEnabled(true);
                    rootView.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.click_effect));
                }
            }else{
                if (field.optBoolean("disabled", false)) {
                    rootView.setBackgroundColor(rootView.getContext().getResources().getColor(R.color.wf_disabled_bg));
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FormHelper.showHint(field, v.getContext());
                        }
                    });
                } else {

                    // Reads activity.theme, so activity must be assigned before a non-disabled
                    // field is bound this way.
                    if(field.optBoolean("dataFetchSub")){
                        rootView.setBackgroundColor(activity.theme.dataFetchBackgroundColor);
                    }else{
                        rootView.setBackgroundColor(activity.theme.backgroundColor);
                    }

                }
            }
        }
        if(field.optString("type").equals("repeating")){

            if(createBtn !=null && field.optBoolean("disabled",false)){


                // INVISIBLE rather than GONE, so the hidden button keeps its space in the layout.
                createBtn.setVisibility(View.INVISIBLE);


            }else if(createBtn !=null){
                createBtn.setVisibility(View.VISIBLE);
            }

        }



    }


    /**
     * Looks the value up in the activity's current node under the field's _id; returns null when
     * that key is absent.
     */
    public Object getFieldData(JSONObject fielditem) {

        Object value= activity.getCurrentNode().opt(fielditem.optString("_id"));

        if(value!=null){

            return value;

        }else{

            return null;
        }



    }


    /**
     * For a name of length n the text is the name, a space and an asterisk, so for "Age" (n = 3)
     * the superscript covers index 3 only (the space) and the grey color covers indices 3 to 4
     * (the space and the asterisk).
     */
    public SpannableStringBuilder buildRequiredLabel(String fieldName) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(fieldName + " " + "*");

        ssb.setSpan(new SuperscriptSpan(), fieldName.length(), fieldName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#d9d9d9")), fieldName.length(), fieldName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }


    /**
     * Same layout as buildRequiredLabel, but the asterisk is red; updateLabel uses this one for
     * every required field.
     */
    public SpannableStringBuilder buildErrorLabel(String fieldName) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(fieldName + " " + "*");
        ssb.setSpan(new SuperscriptSpan(), fieldName.length(), fieldName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), fieldName.length(), fieldName.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Mirrors the activity's editable flag, so every field row in the activity shares one editable
     * state.
     */
    public boolean isEditable() {
        boolean editable=false;

        if(activity.editable){

            editable=true;

        }
        return editable;


    }

    // App-sourced dropdowns take the label of their first display field.
    public static String getLabel(JSONObject child){

        // The lookup recurses, so a display field that is itself an app-sourced dropdown is
        // resolved in turn. An empty or missing display_fields list yields "".
        if(child.optString("type").equals("dd") || child.optString("type").equals("multiSelect")) {
            if (child.optString("source").equals("app")) {
                JSONArray disp_fields = child.optJSONArray("display_fields");
                if(disp_fields!=null && disp_fields.length()>0) {
                    return getLabel(disp_fields.optJSONObject(0));

                }else{
                    return "";
                }

            } else {
                return child.optString("lbl");
            }
        }else {
            return child.optString("lbl");

        }

    }

    // App-sourced dropdowns take the type of their first display field.
    public static String getType (JSONObject child){
        // Resolves like getLabel: an app-sourced dd or multiSelect reports the type of its first
        // display field, or "" when it has none.
        if(child.optString("type").equals("dd") || child.optString("type").equals("multiSelect")) {
            if (child.optString("source").equals("app")) {

                JSONArray disp_fields = child.optJSONArray("display_fields");
                if(disp_fields!=null && disp_fields.length()>0) {
                    return getType(disp_fields.optJSONObject(0));

                }else{
                    return "";
                }

            } else {
                return child.optString("type");
            }
        }else {
            return child.optString("type");

        }

    }

    /**
     * Despite the name, this toggles statusIcon: visible when data is non-null, gone otherwise.
     */
    public void updateArrowVisibility(Object data) {

        if (statusIcon != null) {
            if (data != null) {
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.GONE);
            }
        }
    }





    public void bindField(JSONObject field){
        // Must be stored before updateLabel, which reads fieldJson.
        this.fieldJson = field;
        updateLabel();
        if(errorView!=null) {
            // optString gives "" when errorMessage is absent, which clears any error left from an
            // earlier binding of this recycled row.
            errorView.setText(field.optString("errorMessage"));
        }

    }

    public void updateLabel() {
        if (labelView == null) {
            return;
        }
        // A required field gets its name plus the red asterisk from buildErrorLabel; otherwise the
        // plain lbl text.
        if (fieldJson.optBoolean("required")) {
            labelView.setText(buildErrorLabel(fieldJson.optString("lbl")));
        } else {
            labelView.setText(fieldJson.optString("lbl"));
        }

    }


    public abstract void bindValue(JSONObject fieldData, int pos);

    public abstract void attachContext(RecordDetailFragment host);

    /**
     * Reads colors and the icon from activity.theme, so activity must be assigned first; views
     * that are null are skipped.
     */
    public void applyTheme(){

        if(labelView!=null) {
            labelView.setTextColor(activity.theme.labelColor);
            labelView.setTypeface(typefaceProvider.getRegularFont());
        }

        if(dividerView !=null) {
            dividerView.setBackgroundColor(activity.theme.dividerColor);
        }

        if(statusIcon !=null) {
            statusIcon.setColorFilter(activity.theme.iconColor);
            statusIcon.setImageResource(activity.theme.iconResource);
        }

        if (hintView!=null){
            hintView.setTextColor(activity.theme.valueColor);
            hintView.setTypeface(typefaceProvider.getRegularFont());
        }

    }

}
