/*
 * Binds one row of a repeating field's summary list: three text lines from the row JSON, a click
 * listener that opens the row, and a background that marks disabled rows.
 */
package mobi.calrono.appsv2.fieldholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import mobi.calrono.app.R;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

public class RepeatingItemHolder2 extends RepeatingItemHolder {

    View itemView;
    TextView firstText, secondText, thirdText;
    private final Drawable defaultBackground;
    RecordDetailFragment fragment;

    public RepeatingItemHolder2(@NonNull View itemView, RecordDetailFragment formHost) {
        super(itemView);

        this.itemView = itemView;
        this.fragment = formHost;
        // Captured at construction so that a row disabled on an earlier bind can get its original
        // background back.
        this.defaultBackground = itemView.getBackground();

        firstText = this.itemView.findViewById(R.id.text1);
        secondText = this.itemView.findViewById(R.id.text2);
        thirdText = this.itemView.findViewById(R.id.text3);
    }

    @Override
    public void bindItem(JSONObject item) {
        firstText.setText(item.optString("leftTopLbl"));
        secondText.setText(item.optString("repLeftVal"));
        thirdText.setText(item.optString("repRightVal"));

        // The listener is built from the inherited item field, not from the item parameter passed
        // to this method.
        itemView.setOnClickListener(createOpenListener(this.item, fragment));
        // Disabled rows get the disabled background; other rows get the original one back.
        if (item.optBoolean("disabled", false)) {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wf_disabled_bg));
        } else {
            itemView.setBackground(defaultBackground);
        }
    }


}
