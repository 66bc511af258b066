/*
 * Shows one entry of a repeating location field as a list row, with its label, stored address and
 * clear button. An entry is found through the field's parentId, which names an object in the
 * activity's current node whose data array holds the locations, and through pos, the index into
 * that array. attachContext must run before bindValue, because it sets the fragment and activity
 * and finds the views that bindValue and openMap use. Tapping the row opens the map screen, seeded
 * with the entry's stored coordinates and address. The clear button asks the fragment to remove
 * that entry.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkedLocationHolder extends BaseFieldViewHolder {

    /**
     * This request code goes with the map screen launch, so the fragment can tell its result
     * apart.
     */
    private static int ACTIVITY_REQUEST_CODE = 7;
    TextView labelView2;
    TextView valueView;
    ImageView clearButton;
    RecordDetailFragment fragment;

    public LinkedLocationHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bindValue(final JSONObject field, int index) {
        fieldJson = field;
        this.labelView2.setText(field.optString("lbl"));
        // The index is stored as the button's tag and read back in the click listener. That way
        // the removal targets the position this row was bound with.
        this.clearButton.setTag(field.optInt("pos"));
        // Both parentId and pos come from the field JSON, so a bound row always reads the current
        // node's live data rather than a cached copy.
        JSONArray linkedFields =  activity.getCurrentNode().optJSONObject(fieldJson.optString("parentId")).optJSONArray("data");
        JSONObject itemObj = linkedFields.optJSONObject(fieldJson.optInt("pos"));
        if(itemObj != null) {
            valueView.setText(itemObj.optString("address"));
        }
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMap(fieldJson);

            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                fragment.removeItem(field.optString("_id"), field.optString("parentId"), pos);

            }
        });
        bindDisabledState(null, field, false);
    }

    public void openMap(JSONObject field) {
        // Fine and coarse location must both be granted. Otherwise the fragment requests both with
        // code 177, and the map is not opened on this tap.
        if(ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            JSONObject location = activity.getCurrentNode().optJSONObject(field.optString("parentId")).optJSONArray("data").optJSONObject(field.optInt("pos"));
            Intent intent = new Intent(activity, FeedMapActivity.class);
            intent.putExtra("action", "create");
            JSONObject locData = new JSONObject();
            CalronoHelper.putSafe(locData, "action", "create");
            intent.putExtra("data", locData.toString());
            intent.putExtra("fieldId", field.optString("parentId"));
            intent.putExtra("field", field.toString());
            if(location != null) {
                // The map screen's own key names are used here: lon and lat become longitude and
                // latitude, and address becomes location. A key missing from the entry is left out
                // of the seed.
                JSONObject loc = new JSONObject();

                if (location.has("lon")) {
                    CalronoHelper.putSafe(loc, "longitude", location.optString("lon"));
                    CalronoHelper.putSafe(loc, "latitude", location.optString("lat"));
                }
                if (location.has("address")) {
                    CalronoHelper.putSafe(loc, "location", location.optString("address"));
                }
                intent.putExtra("location", loc.toString());
            }
            fragment.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        } else {
            fragment.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 177);
        }
    }

    /**
     * This row type does no result handling and adds nothing during the assign, complete or submit
     * stages of list building.
     */
    @Override
    public void onResult() {

    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> fieldList, JSONObject field, String sub_type, JSONObject data) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> fieldList, JSONObject field, String sub_type, JSONObject data) {

    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> fieldList, JSONObject field, String sub_type, JSONObject data) {

    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {

        this.fragment = fragment;
        this.activity = ((AppFieldDisplyActivity) fragment.getActivity());
        labelView2 = (TextView) rootView.findViewById(R.id.lbl);
        valueView = (TextView) rootView.findViewById(R.id.value);
        clearButton = (ImageView) rootView.findViewById(R.id.clearButton);
        // The clear button is made visible once here, and bindValue does not change its
        // visibility.
        clearButton.setVisibility(View.VISIBLE);

    }
}
