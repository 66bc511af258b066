/*
 * Renders a summary row of up to three label and value pairs and opens a read-only details screen
 * when tapped. The constructor stores the host fragment, gets the FontProvider and calls
 * bindSections, which looks up the views, links each value view to its section for auto-hide,
 * applies the regular font and tints the top divider. bindData fills the texts, sets divider
 * visibility and background, and installs the click handler. The tap passes the resolved
 * data-fetch JSON through ObjectStash under a random UUID key, and only that key travels in the
 * intent.
 */
package mobi.calrono.appsv2.fieldholders;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.app.views.AutoHideTextView;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowFieldResolver;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryViewHolder extends BaseItemHolder {

    TextView firstLabelView;
    TextView secondLabelView;
    TextView thirdLabelView;

    AutoHideTextView firstValueView;
    AutoHideTextView secondValueView;
    AutoHideTextView thirdValueView;

    LinearLayout firstSection;
    LinearLayout secondSection;
    LinearLayout thirdSection;

    View topLine;
    View bottomLine;

    FontProvider fonts;
    RecordDetailFragment host;

    public SummaryViewHolder(View itemView, RecordDetailFragment host) {
        super(itemView);
        this.host = host;
        this.fonts = FontProvider.getInstance(itemView.getContext());
        new WorkflowFieldResolver("summary_fields");


        bindSections();
    }


    /**
     * Picks the JSON text for the details screen. When the current node has a value under
     * parentId, dd configs use it as a string, and other configs take element index (0 if absent)
     * from its array, or an empty string if it is not a non-empty array. Otherwise it falls back
     * to the config's dataFetchData. Example: parentId holding [a, b] with index 1 gives b.
     */
    private String resolveDataFetchValue(JSONObject config) {
        if (this.host.dataSource.getCurrentNode().opt(config.optString("parentId")) != null) {

            if (config.optBoolean("dd")) {
                return this.host.dataSource.getCurrentNode().optString(config.optString("parentId"));
            } else {
                JSONArray vals = this.host.dataSource.getCurrentNode().optJSONArray(config.optString("parentId"));
                if (vals != null && vals.length() > 0) {
                    return vals.optString(config.optInt("index"));
                } else {
                    return "";
                }
            }

        }
        return config.optString("dataFetchData");
    }

    /**
     * Opens AppFieldDisplyActivity in read mode with the title taken from lbl. data must carry a
     * display_fields array, because toString is called on it directly.
     */
    private void openDetails(JSONObject fetchConfig) {
        Intent intent = new Intent(this.host.dataSource, AppFieldDisplyActivity.class);
        intent.putExtra("appId", this.data.optString(AppConstants.appIdKey));
        intent.putExtra("linked_page", this.host.dataSource.getLinkedPage(this.data.optString("stageId")));
        UUID uuid = UUID.randomUUID();
        intent.putExtra("workingCopyUUID", uuid.toString());
        ObjectStash.put(uuid.toString(), CalronoHelper.parseJson(resolveDataFetchValue(fetchConfig)));
        intent.putExtra("pageReadMode", true);
        intent.putExtra("ddDetails", true);
        intent.putExtra("toolBarTitle", this.data.optString("lbl"));
        intent.putExtra("display_fields", this.data.optJSONArray("display_fields").toString());
        host.startActivity(intent);
    }

    /**
     * Runs from the constructor after host and fonts are set, both of which it reads. topLine may
     * be absent from the layout, hence the null check; the other views are used without one.
     */
    public void bindSections() {
        this.firstSection = itemView.findViewById(R.id.section1);
        this.secondSection = itemView.findViewById(R.id.section2);
        this.thirdSection = itemView.findViewById(R.id.section3);

        this.firstValueView = itemView.findViewById(R.id.value1);
        this.secondValueView = itemView.findViewById(R.id.value2);
        this.thirdValueView = itemView.findViewById(R.id.value3);

        this.firstLabelView = itemView.findViewById(R.id.lbl1);
        this.secondLabelView = itemView.findViewById(R.id.lbl2);
        this.thirdLabelView = itemView.findViewById(R.id.lbl3);

        this.topLine = itemView.findViewById(R.id.line);
        this.bottomLine = itemView.findViewById(R.id.bottomLine);
        this.firstValueView.setAutoHideView(this.firstSection);
        this.secondValueView.setAutoHideView(this.secondSection);
        this.thirdValueView.setAutoHideView(this.thirdSection);

        this.firstValueView.setTypeface(this.fonts.getRegularFont());
        this.secondValueView.setTypeface(this.fonts.getRegularFont());
        this.thirdValueView.setTypeface(this.fonts.getRegularFont());
        this.firstLabelView.setTypeface(this.fonts.getRegularFont());
        this.secondLabelView.setTypeface(this.fonts.getRegularFont());
        this.thirdLabelView.setTypeface(this.fonts.getRegularFont());

        if (this.topLine != null) {
            this.topLine.setBackgroundColor(this.host.dataSource.theme.dividerColor);
        }

    }

    @Override
    public void bindData(JSONObject fieldConfig) {
        this.firstLabelView.setText(fieldConfig.optString("leftTopLbl"));
        this.secondLabelView.setText(fieldConfig.optString("leftMiddleLbl"));
        this.thirdLabelView.setText(fieldConfig.optString("leftBottomLbl"));

        this.firstValueView.setText(fieldConfig.optString("leftTopVal"));
        this.secondValueView.setText(fieldConfig.optString("leftMiddleVal"));
        this.thirdValueView.setText(fieldConfig.optString("leftBottomVal"));

        // The dd branch always shows both lines. The other two branches behave the same way,
        // showing the lines only for the item marked isLastItem.
        boolean isDData = fieldConfig.optBoolean("dd");

        if (isDData) {
            topLine.setVisibility(View.VISIBLE);
            bottomLine.setVisibility(View.VISIBLE);

        } else if (fieldConfig.opt("dataFetchData") != null) {
            if (!fieldConfig.optBoolean("isLastItem")) {
                topLine.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
            } else {
                topLine.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
            }

        } else {
            if (!fieldConfig.optBoolean("isLastItem")) {
                topLine.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
            } else {
                topLine.setVisibility(View.VISIBLE);
                bottomLine.setVisibility(View.VISIBLE);
            }
        }

        // Background and tap handling read this.data, the inherited field, not fieldConfig. A
        // disabled item takes precedence over dataFetchSub, which takes precedence over the normal
        // item background.
        if (this.data.optBoolean("disabled", false)) {
            this.itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wf_disabled_bg));
        } else {
            if (this.data.optBoolean("dataFetchSub")) {
                this.itemView.setBackgroundColor(this.host.dataSource.theme.subItemBackground);
            } else {
                this.itemView.setBackgroundColor(this.host.dataSource.theme.itemBackground);
            }
        }

        // The handler is re-installed on every bind, so it captures this bind's fieldConfig. Items
        // whose source is api do nothing on tap. The others call showDisabledHint with data and
        // then open the details screen.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!data.optString("source").equals("api")) {
                    CalronoHelper.showDisabledHint(data, v.getContext());
                    openDetails(fieldConfig);
                }
            }
        });
    }
}
