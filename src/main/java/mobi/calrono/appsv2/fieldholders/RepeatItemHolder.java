package mobi.calrono.appsv2.fieldholders;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

/**
 * Row for one repeating entry: a top label plus two label/value pairs read from fixed keys.
 */
public class RepeatItemHolder extends RepeatingItemHolder {
    private TextView leftTopLabel, leftBottom1Label, leftBottom1Value, leftBottom2Label, leftBottom2Value;
    FontProvider fontHelper;
    RecordDetailFragment host;
    private final Drawable defaultBackground;

    public RepeatItemHolder(View itemView, RecordDetailFragment formHost) {
        super(itemView);
        fontHelper = FontProvider.getInstance(itemView.getContext());
        host = formHost;
        defaultBackground = itemView.getBackground();
        leftTopLabel = itemView.findViewById(R.id.leftTopLbl);
        leftBottom1Label = itemView.findViewById(R.id.leftBottom1LblVal);
        leftBottom1Value = itemView.findViewById(R.id.leftBottom1Val);
        leftBottom2Label = itemView.findViewById(R.id.leftBottom2LblVal);
        leftBottom2Value = itemView.findViewById(R.id.leftBottom2Val);

        // All five views use the regular font from the shared FontProvider instance.
        leftTopLabel.setTypeface(fontHelper.getRegularFont());
        leftBottom1Label.setTypeface(fontHelper.getRegularFont());
        leftBottom1Value.setTypeface(fontHelper.getRegularFont());
        leftBottom2Label.setTypeface(fontHelper.getRegularFont());
        leftBottom2Value.setTypeface(fontHelper.getRegularFont());

    }


    @Override
    public void bindItem(final JSONObject item) {
        leftTopLabel.setText(item.optString("leftTopLbl"));
        leftBottom1Label.setText(item.optString("repLeftLbl"));
        leftBottom1Value.setText(item.optString("repLeftVal"));
        leftBottom2Label.setText(item.optString("repRightLbl"));
        leftBottom2Value.setText(item.optString("repRightVal"));
        // Reads this.item, set by the base class, not the item parameter. Disabled styling and the
        // open listener depend on that field.
        if (this.item.optBoolean("disabled", false)) {
            itemView.setBackground(new ColorDrawable(
                    itemView.getContext().getResources().getColor(
                            R.color.wf_disabled_bg
                    )
            ));
        } else {
            itemView.setBackground(defaultBackground);
        }
        itemView.setOnClickListener(createOpenListener(this.item, host));



    }
}
