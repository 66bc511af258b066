/*
 * Binds one summary row: three text labels plus a profile picture taken from the row JSON, then
 * either a contact indicator (rows flagged "dd") or a separator shown only on the last row, and a
 * background chosen from the row's disabled or dataFetchSub state. Tapping the row opens
 * AppFieldDisplyActivity in read mode. The record shown there is found by getItemData in the
 * fragment's current node, or falls back to the row's dataFetchData, and is handed over through
 * ObjectStash under a random UUID key that is placed in the intent. The constructor must set
 * fragment and fontManager before bindViews, because bindViews reads the theme line color and the
 * fonts.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryFieldHolder extends BaseItemHolder {

    TextView topLabel;
    TextView middleLabel;
    TextView bottomLabel;
    View contactView;
    RecordDetailFragment fragment;
    View lineView;
    FontProvider fontManager;
    View profileSection;

    public SummaryFieldHolder(View itemView, RecordDetailFragment fragment) {
        super(itemView);

        this.fragment = fragment;
        this.fontManager = FontProvider.getInstance(itemView.getContext());
        WorkflowFieldResolver resolver = new WorkflowFieldResolver("summary_fields");

        bindViews();
    }



    /**
     * Returns the serialized record behind this row. For "dd" rows it is the current node's object
     * under parentId; otherwise it is element index of the array under parentId, so parentId "p1"
     * with index 2 gives the third object of the "p1" array. If nothing is found there, it uses
     * dataFetchData as a string. Otherwise it returns "".
     */
    private String getItemData(JSONObject json) {
        if (json.optBoolean("dd")) {
            JSONObject nodes = fragment.dataSource.getCurrentNode();
            JSONObject parentNode = nodes.optJSONObject(json.optString("parentId"));
            if (null != parentNode) {
                return parentNode.toString();
            }

            if (json.has("dataFetchData")) {
                return json.optString("dataFetchData");
            }

        } else {
            // An exception, such as a missing element at index making toString fail, is caught and
            // leads straight to "" without trying dataFetchData.
            try {
                JSONArray array = fragment.dataSource.getCurrentNode().optJSONArray(json.optString("parentId"));
                if (null != array) {
                    return array.optJSONObject(json.optInt("index")).toString();
                } else if (json.has("dataFetchData")) {
                    return json.optString("dataFetchData");
                }
            } catch (Exception p) {
                p.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Labels are cleared before being set so a recycled row shows nothing stale. The background is
     * decided from data, not from the json argument, while the click listener captures json for
     * this bind.
     */
    @Override
    public void bindData(JSONObject json) {

        clearLabels();
        bindLabels(json);

        if (json.optBoolean("dd")) {
            updateContactVisibility(json);
        } else {
            updateLineVisibility(json);
        }

        updateBackground();

        itemView.setOnClickListener((v) -> {
            onItemClick(json, v);
        });

    }

    /**
     * A row without isLastItem counts as not last, so its line is hidden.
     */
    private void updateLineVisibility(JSONObject json) {
        if (lineView == null) {
            return;
        }
        if(json.optBoolean("isLastItem") == false){
            lineView.setVisibility(View.GONE);
        }else{
            lineView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When dataFetchData exists, the contact view shows only if it is a JSON object, so a plain
     * string value hides it. Otherwise visibility depends on whether the current node holds a
     * value under data's _id. For "dd" rows the line is shown in either case.
     */
    private void updateContactVisibility(JSONObject json) {
        if (json.opt("dataFetchData") != null) {
            if(json.optJSONObject("dataFetchData") != null) {
                contactView.setVisibility(View.VISIBLE);
            } else {
                contactView.setVisibility(View.GONE);
            }
        } else {
            Object nodeValue = fragment.dataSource.getCurrentNode().opt(data.optString("_id"));
            if(nodeValue != null){
                contactView.setVisibility(View.VISIBLE);
            }else{
                contactView.setVisibility(View.GONE);
            }
        }
        if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The disabled hint is shown first, but openDetails runs in every case.
     */
    private void onItemClick(JSONObject json, View v) {
        CalronoHelper.showDisabledHint(data, v.getContext());
        openDetails(json);


    }


    private void clearLabels() {
        topLabel.setText("");
        middleLabel.setText("");
        bottomLabel.setText("");
    }

    /**
     * Disabled takes precedence over dataFetchSub, which takes precedence over the normal theme
     * item color.
     */
    private void updateBackground() {
        if (data.optBoolean("disabled", false)) {
            itemView.setBackgroundColor(fragment.getContext().getResources().getColor(R.color.wf_disabled_bg));
        } else if (data.optBoolean("dataFetchSub")) {
            itemView.setBackgroundColor(fragment.dataSource.theme.subItemColor);
        } else {
            itemView.setBackgroundColor(fragment.dataSource.theme.itemColor);
        }
    }

    private void bindLabels(JSONObject json) {
        topLabel.setText(json.optString("leftTopLbl"));
        middleLabel.setText(json.optString("leftMiddleLbl"));
        bottomLabel.setText(json.optString("leftBottomLbl"));
        FeedViewUtils.bindProfilePicOnly(profileSection, json.optJSONObject("profile_data"));
    }

    /**
     * Only the middle and bottom labels get the regular font; the top label keeps the font from
     * its layout.
     */
    public void bindViews() {
        topLabel = itemView.findViewById(R.id.top);
        middleLabel = itemView.findViewById(R.id.center);
        bottomLabel = itemView.findViewById(R.id.bottom);
        profileSection = itemView.findViewById(R.id.profileSection);
        lineView = itemView.findViewById(R.id.line);

        contactView = itemView.findViewById(R.id.contactView);
        CircularImageView profilePic = itemView.findViewById(R.id.profilePic);

        if(lineView != null) {
            lineView.setBackgroundColor(fragment.dataSource.theme.lineColor);
        }

        middleLabel.setTypeface(fontManager.getRegularFont());
        bottomLabel.setTypeface(fontManager.getRegularFont());

    }

    /**
     * Two stash entries are created: the parsed record under workingCopyUUID, and an empty node
     * object under nodeUUID. The opened screen receives their keys together with read-mode flags,
     * the linked page for data's stageId, data's label as the toolbar title, and display_fields
     * serialized as a string.
     */
    public void openDetails(JSONObject json) {
        Intent intent = new Intent(fragment.dataSource, AppFieldDisplyActivity.class);
        intent.putExtra("appId", this.data.optString(AppConstants.appIdKey));
        intent.putExtra("linked_page", fragment.dataSource.getLinkedPage(
                this.data.optString("stageId")));
        UUID workingCopyId = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", workingCopyId.toString());
        ObjectStash.put(workingCopyId.toString(), CalronoHelper.parseJson(getItemData(json)));
        UUID nodeStashId = UUID.randomUUID();
        intent.putExtra("nodeUUID", nodeStashId.toString());
        ObjectStash.put(nodeStashId.toString(), new JSONObject());
        intent.putExtra("pageReadMode", true);
        intent.putExtra("ddDetails", true);
        intent.putExtra("toolBarTitle", this.data.optString("lbl"));
        intent.putExtra("display_fields", this.data.optJSONArray("display_fields").toString());

        fragment.startActivity(intent);
    }

}
