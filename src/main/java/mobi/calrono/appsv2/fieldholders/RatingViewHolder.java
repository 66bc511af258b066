/*
 * Edits a star-rating field with an optional comment and writes changes into the activity's
 * current node, under the field's _id, as an object holding "data", "lbl" and "comment". bindValue
 * pushes the stored values into the views while the updating flag is set, so the rating and
 * comment listeners don't write them straight back. A rating change looks up the field's
 * "settings" entry for the whole star it falls in, shows its label, and sets the comment hint. The
 * clear icon removes the entry and redraws the row. The builder callbacks add copies of the field
 * definition with resolved "data" attached and sub_type set to dataFetchSub.
 */
package mobi.calrono.appsv2.fieldholders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class RatingViewHolder extends BaseFieldViewHolder {

    RatingBar ratingBar;
    JSONObject ratingData;

    AutoHideTextView infoText;

    EditText commentEdit;

    /**
     * True only inside bindValue while stored values are pushed into the views; the listeners
     * return early while it is set.
     */
    boolean updating;

    LayerDrawable starDrawable;

    /**
     * Fixed star colours set in attachContext and applied to the rating bar's layers on each bind.
     */
    int selectedColor, unselectedColor;

    /**
     * Reads fieldJson when each edit happens, so it follows whichever field was bound last.
     */
    private TextWatcher commentWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (updating) return;

            statusIcon.setVisibility(View.VISIBLE);

            // Creates the field's entry in the current node when missing, so the comment can be
            // saved before any rating is chosen.
            JSONObject item = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));

            if (item != null) {
                CalronoHelper.putSafe(item, "comment", commentEdit.getText().toString());
            } else {
                item = new JSONObject();
                CalronoHelper.putSafe(item, "comment", commentEdit.getText().toString());
                CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), item);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Like onTextChanged, this returns early while bindValue is pushing stored values.
            if (updating) return;

            // Marks the form as having unsaved changes after a user edit.
            formHost.pendingFlag = true;
        }
    };

    public RatingViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
    }

    /**
     * maxValue defaults to 5 stars; halfStarEnabled allows half stars, otherwise the bar steps by
     * whole stars.
     */
    private void applyStarConfig() {

        int maxValue = fieldJson.optInt("maxValue", 5);
        ratingBar.setNumStars(maxValue);

        boolean halfEnabled = fieldJson.optBoolean("halfStarEnabled");
        if (halfEnabled) {
            ratingBar.setStepSize(0.5f);
        } else {
            ratingBar.setStepSize(1.0f);
        }
    }

    /**
     * The rating is stored before applyRatingSelection, which reads the same node entry to add the
     * label.
     */
    private RatingBar.OnRatingBarChangeListener createRatingListener() {
        return new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (updating) return;

                JSONObject item = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
                statusIcon.setVisibility(View.VISIBLE);

                if (item != null) {
                    CalronoHelper.putSafe(item, "data", rating);
                } else {
                    item = new JSONObject();
                    CalronoHelper.putSafe(item, "data", rating);
                    CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), item);
                }

                applyRatingSelection(rating);

                // Formulas are recalculated only when the repository has any; linked fields and
                // the host's change callback run on every change.
                if (formHost.repository.isFormulaPresent()) {
                    formHost.refreshFormulas(fieldJson.optString("_id"));
                }

                formHost.refreshAllLinked(formHost.adapter.getStore().getFields());

                formHost.onFieldChanged(fieldJson);
            }
        };
    }

    // Maps a rating to the setting of the whole star it falls into (0 < rating <= 1 -> 1, ...)
    private JSONObject findSettingForRating(float rating) {
        JSONObject selectedSetting = null;

        if (rating > 0 && rating <= 1) {
            selectedSetting = findSettingByValue(1);
        } else if (rating > 1 && rating <= 2) {
            selectedSetting = findSettingByValue(2);
        } else if (rating > 2 && rating <= 3) {
            selectedSetting = findSettingByValue(3);
        } else if (rating > 3 && rating <= 4) {
            selectedSetting = findSettingByValue(4);
        } else if (rating > 4 && rating <= 5) {
            selectedSetting = findSettingByValue(5);
        } else if (rating > 5) {
            // Ratings above 5 round up, so 6.2 looks up the setting with value 7.
            selectedSetting = findSettingByValue((int) Math.ceil(rating));
        }

        // A rating of 0 or below matches no range and returns null, which clears the label.
        return selectedSetting;
    }

    /**
     * Returns the first setting whose "value" equals targetValue, or null when there are no
     * settings or none match.
     */
    private JSONObject findSettingByValue(int targetValue) {
        JSONArray settings = fieldJson.optJSONArray("settings");

        if (settings != null) {
            for (int i = 0; i < settings.length(); i++) {
                if (targetValue == settings.optJSONObject(i).optInt("value")) {
                    return settings.optJSONObject(i);
                }
            }
        }

        return null;
    }

    /**
     * Stored data that isn't a JSON object is treated as no rating.
     */
    private void loadRatingData() {
        Object fieldData = getFieldData(fieldJson);

        if (fieldData != null && fieldData instanceof JSONObject) {
            ratingData = (JSONObject) fieldData;
        } else {
            ratingData = null;
        }
    }

    /**
     * For example 2.5 selects the setting with value 3, whose "lbl" is shown and saved alongside
     * the rating.
     */
    private void applyRatingSelection(float rating) {
        JSONObject selectedSetting = findSettingForRating(rating);
        JSONObject item = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));

        if (selectedSetting != null) {
            String label = selectedSetting.optString("lbl");
            infoText.setText(label);

            if (item != null) {
                CalronoHelper.putSafe(item, "lbl", label);
                CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), item);
            } else {
                item = new JSONObject();
                CalronoHelper.putSafe(item, "lbl", label);
                CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), item);
            }

            updateCommentHint(selectedSetting);
        } else {
            infoText.setText("");
            if (item != null) {
                // Without a matching setting the saved label is dropped so it can't go stale.
                item.remove("lbl");
            }
            commentEdit.setHint(R.string.rating_comment_hint);
        }
    }

    /**
     * Tints one star layer, skipping layers that are absent.
     */
    private void tintDrawable(Drawable drawable, int color) {
        if (drawable == null) return;

        // API 21 and up use DrawableCompat tinting; older versions use a colour filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DrawableCompat.setTint(drawable, color);
        } else {
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void applyTypefaces() {
        infoText.setTypeface(typefaceProvider.getLabelTypeface());
        infoText.setTextColor(activity.theme.secondaryTextColor);
        commentEdit.setTextColor(activity.theme.primaryTextColor);
        commentEdit.setTypeface(typefaceProvider.getInputTypeface());
    }

    private void updateCommentVisibility() {
        if (fieldJson.optBoolean("commentEnabled")) {
            commentEdit.setVisibility(View.VISIBLE);
        } else {
            commentEdit.setVisibility(View.GONE);
        }
    }

    private void updateCommentHint(JSONObject selectedSetting) {
        if (selectedSetting != null) {
            if (selectedSetting.optBoolean("commentMandatory")) {
                CharSequence starred = buildRequiredLabel(activity.getString(R.string.rating_comment_hint));
                commentEdit.setHint(starred);
            } else {
                commentEdit.setHint(R.string.rating_comment_hint);
            }
        }
    }

    @Override
    public void bindValue(JSONObject fieldVal, int position) {

        bindField(fieldVal);

        // Set after bindField and cleared only after the stored rating and comment are pushed, so
        // those setRating and setText calls don't count as user edits.
        updating = true;

        ratingBar.setIsIndicator(false);

        loadRatingData();

        boolean isDisabled = fieldVal.optBoolean("disabled", false);

        if (isDisabled) {
            ratingBar.setEnabled(false);
        } else {
            ratingBar.setEnabled(true);
            // A disabled field gets no new listener and its bar is disabled, so it can't be
            // changed from here.
            ratingBar.setOnRatingBarChangeListener(createRatingListener());
        }

        applyStarConfig();
        updateCommentVisibility();
        // The default hint is set first and then replaced if the stored rating maps to a setting.
        commentEdit.setHint(R.string.rating_comment_hint);

        if (ratingData != null) {
            infoText.setText(ratingData.optString("lbl"));

            String dataVal = ratingData.optString("data");

            if (!dataVal.trim().equals("")) {
                // A stored "3.5" fills three and a half stars and takes its hint from the setting
                // with value 4.
                float rating = Float.parseFloat(dataVal);
                ratingBar.setRating(rating);
                updateCommentHint(findSettingForRating(rating));
            } else {
                ratingBar.setRating(0f);
            }

            commentEdit.setText(ratingData.optString("comment"));

            // The clear icon shows whenever a stored entry exists.
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            ratingBar.setRating(0f);
            commentEdit.setText("");
            infoText.setText("");

            statusIcon.setVisibility(View.INVISIBLE);
        }

        updating = false;

        // In a RatingBar progress drawable, layer 2 is the filled progress and layers 0 and 1 are
        // the background and secondary progress.
        tintDrawable(starDrawable.getDrawable(2), selectedColor);
        tintDrawable(starDrawable.getDrawable(1), unselectedColor);
        tintDrawable(starDrawable.getDrawable(0), unselectedColor);

        // Clearing removes the field's entry, sets its status to defaultClearedState, refreshes
        // dependants, and rebinds this row.
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getCurrentNode().remove(fieldJson.optString("_id"));

                CalronoHelper.putSafe(fieldJson, "fieldValueStatus", defaultClearedState);

                formHost.refreshAllLinked(formHost.adapter.getStore().getFields());
                formHost.refreshFormulas(fieldJson.optString("_id"));
                formHost.adapter.notifyItemChanged(getAdapterPosition());
            }
        });

        // Removes any click listener left on the row view from an earlier bind.
        rootView.setOnClickListener(null);

        bindDisabledState(commentEdit, fieldVal, false);
    }

    @Override
    public void onResult() {
    }

    @Override
    public void onAssignAction(FieldListBuilder params, ArrayList<JSONObject> fieldList, JSONObject inputField, String type, JSONObject fieldVal) {

        // The resolved value is copied through a JSON string; only a non-empty object is stored on
        // inputField and added as a copy.
        JSONObject valueTemp = CalronoHelper.parseJson(params.fetcher.resolveValue(inputField, fieldVal).toString());

        if (valueTemp != null && valueTemp.length() > 0) {
            CalronoHelper.putSafe(inputField, "data", valueTemp);
            CalronoHelper.putSafe(inputField, "sub_type", "dataFetchSub");
            fieldList.add(CalronoHelper.parseJson(inputField.toString()));
        }
    }

    @Override
    public void onCompleteAction(FieldListBuilder params, ArrayList<JSONObject> fieldList, JSONObject inputField, String type, JSONObject fieldVal) {
        JSONObject value = CalronoHelper.parseJson(params.getPage().getFieldValue(inputField, params, fieldVal).toString());
        if (value != null && value.length() > 0) {
            CalronoHelper.putSafe(inputField, "data", value);
            CalronoHelper.putSafe(inputField, "sub_type", "dataFetchSub");
            fieldList.add(CalronoHelper.parseJson(inputField.toString()));
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder params, ArrayList<JSONObject> fieldList, JSONObject inputField, String type, JSONObject fieldVal) {

        // dataFetchSub rows take their value from the page, as in onCompleteAction; other types
        // add a plain copy of the definition.
        if (type.equals("dataFetchSub")) {
            JSONObject value = CalronoHelper.parseJson(params.getPage().getFieldValue(inputField, params, fieldVal).toString());
            if (value != null && value.length() > 0) {
                CalronoHelper.putSafe(inputField, "data", value);
                CalronoHelper.putSafe(inputField, "sub_type", "dataFetchSub");
                fieldList.add(CalronoHelper.parseJson(inputField.toString()));
            }
        } else {
            fieldList.add(CalronoHelper.parseJson(inputField.toString()));
        }
    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {

        formHost = fragment;
        activity = (AppFieldDisplyActivity) fragment.getActivity();

        ratingBar = (RatingBar) rootView.findViewById(R.id.rating);
        labelView = (TextView) rootView.findViewById(R.id.lbl);
        dividerView = rootView.findViewById(R.id.line);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        infoText = (AutoHideTextView) itemView.findViewById(R.id.info);
        dividerView = (View) itemView.findViewById(R.id.line);
        commentEdit = (EditText) itemView.findViewById(R.id.editText);

        // The watcher is attached here, not in bindValue.
        commentEdit.addTextChangedListener(commentWatcher);

        starDrawable = (LayerDrawable) ratingBar.getProgressDrawable();
        statusIcon = (ImageView) itemView.findViewById(R.id.clearButton);

        // Filled stars use selectedColor and empty stars unselectedColor.
        selectedColor = Color.parseColor("#ffcb00");
        unselectedColor = Color.parseColor("#d6d6d6");

        applyTheme();
        applyTypefaces();
    }
}
