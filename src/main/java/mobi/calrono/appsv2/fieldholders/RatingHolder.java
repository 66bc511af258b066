/*
 * Binds a rating field: a RatingBar sized and stepped from the field config, plus an info line and
 * an optional comment, all read from a JSON string in the item's "data". attachContext finds the
 * views and styles the texts once, and bindValue must come after it. On each bind, every view is
 * reset, so a recycled holder keeps nothing from its previous item. The workflow hooks are empty.
 */
package mobi.calrono.appsv2.fieldholders;

import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

public class RatingHolder extends BaseFieldViewHolder {

    JSONObject infoData;
    RatingBar ratingBar;
    AutoHideTextView infoText, commentText;
    /**
     * The item bound most recently. configureRatingBar and updateCommentVisibility read it, so
     * bindValue sets it before calling either of them.
     */
    JSONObject fieldData;
    View divider;

    public RatingHolder(@NonNull View itemView) {
        super(itemView);
        rootView = itemView;
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;
        this.activity = (AppFieldDisplyActivity) formHost.getActivity();

        ratingBar = rootView.findViewById(R.id.rating);
        labelView = rootView.findViewById(R.id.lbl);
        infoText = itemView.findViewById(R.id.info);
        divider = itemView.findViewById(R.id.line);
        commentText = itemView.findViewById(R.id.comment);

        applyTheme();
        styleTexts();
    }


    /**
     * The star count defaults to 5. "halfStarEnabled" selects 0.5 steps; otherwise steps are whole
     * stars.
     */
    private void configureRatingBar() {
        ratingBar.setNumStars(fieldData.optInt("maxValue", 5));

        boolean halfStarEnabled = fieldData.optBoolean("halfStarEnabled");
        if (halfStarEnabled) {
            ratingBar.setStepSize(0.5f);
        } else {
            ratingBar.setStepSize(1f);
        }
    }

    private void styleTexts() {
        infoText.setTypeface(typefaceProvider.getInfoTypeface());
        infoText.setTextColor(activity.theme.infoTextColor);

        commentText.setTextColor(activity.theme.commentTextColor);
        commentText.setTypeface(typefaceProvider.getDefaultTypeface());
    }

    /**
     * GONE rather than INVISIBLE, so a hidden comment takes up no space.
     */
    private void updateCommentVisibility() {
        if (fieldData.optBoolean("commentEnabled")) {
            commentText.setVisibility(View.VISIBLE);
        } else {
            commentText.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindValue(JSONObject item, int position) {
        this.fieldData = item;
        //bind label
        labelView.setText(item.optString("lbl"));
        labelView.setTextColor(activity.theme.labelColor);

        if (divider != null) {
            divider.setBackgroundColor(activity.theme.dividerColor);
        }

        infoText.setText("");

        configureRatingBar();

        updateCommentVisibility();

        ratingBar.setNumStars(fieldData.optInt("maxValue", 5));
        //bind current value
        infoData = CalronoHelper.parseJson(item.optString("data"));

        if (infoData != null) {
            infoText.setText(infoData.optString("lbl"));
            commentText.setText(infoData.optString("comment"));

            String data = infoData.optString("data");
            // A blank value shows zero stars; a value of "4" gives four stars.
            if (!data.trim().equals("")) {
                float val = Float.parseFloat(data);
                ratingBar.setRating(val);
            } else {
                ratingBar.setRating(0);
            }
        } else {
            // When "data" doesn't parse, all three views are reset so nothing from the previously
            // bound item remains.
            ratingBar.setRating(0);
            commentText.setText("");
            infoText.setText("");
        }

        // Data-fetch items get the theme's separate data-fetch background.
        if (item.optBoolean("dataFetchSub")) {
            rootView.setBackgroundColor(activity.theme.dataFetchBackgroundColor);
        } else {
            rootView.setBackgroundColor(activity.theme.backgroundColor);
        }

    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> masterList, JSONObject item, String wfStage, JSONObject node) {

    }

    @Override
    public void onResult() {

    }
}
