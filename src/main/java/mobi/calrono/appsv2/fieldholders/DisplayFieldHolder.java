package mobi.calrono.appsv2.fieldholders;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.WorkflowActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only label and value row; the value container is hidden when the text is blank.
 */
public class DisplayFieldHolder extends BaseFieldViewHolder {
    View holderView;
    TextView titleView;
    TextView valueView;
    WorkflowActivity hostActivity;
    LinearLayout container;
    public DisplayFieldHolder(View itemView) {
        super(itemView);
        holderView = itemView;
    }

    @Override
    public void onSubmitAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject oldField, String sub_type, JSONObject summary_copy) {
        Log.v("","");
    }

    @Override
    public void onCompleteAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void onAssignAction(FieldListBuilder fieldListBuilder, ArrayList<JSONObject> fields, JSONObject field, String sub_type, JSONObject summary_copy) {

    }

    @Override
    public void bindValue(JSONObject jsonObject, int pos) {
        titleView.setText(jsonObject.optString("lbl"));
        // The label is hidden only for the "contacts" app. appCode must be non-null.
        if (hostActivity.appCode.equals("contacts")) {
            titleView.setVisibility(View.GONE);
        }else{
            titleView.setVisibility(View.VISIBLE);
        }
        String val = jsonObject.optString("text");
        if (jsonObject.optString("sub_type").equals("ddDisply")) {
            // Drop-down values are shown as an item count
            JSONArray dropDownItems = CalronoHelper.parseJsonArray(val);
            // Text that is not a JSON array is shown as is. "[\"a\",\"b\"]" shows as "2 item".
            if (dropDownItems != null) {
                val = dropDownItems.length() + " item";
            }
        }

        // A blank value hides the whole container rather than showing an empty line.
        if (!val.trim().equals("")) {
            valueView.setText(val);
            container.setVisibility(View.VISIBLE);
        } else {
            valueView.setText("");
            container.setVisibility(View.GONE);
        }
        titleView.setTextColor(hostActivity.theme.text);
        // The empty listener replaces any listener left on the recycled row by an earlier bind.
        holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void attachContext(RecordDetailFragment formHost) {
        hostActivity = (AppFieldDisplyActivity) formHost.getActivity();
        titleView = holderView.findViewById(R.id.lbl);
        valueView = holderView.findViewById(R.id.value);
        container = holderView.findViewById(R.id.container);
    }
    @Override
    public void onResult() {

    }
}
