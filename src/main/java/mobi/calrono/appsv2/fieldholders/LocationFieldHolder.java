/*
 * Binds a single location form field. It shows the stored address or coordinates, opens the map
 * picker on tap after checking location permissions, and clears the stored value through the
 * status icon. The same class also builds the JSON row descriptions for a location field during
 * the assign, complete and submit stages of list building, expanding a repeating field into one
 * row per stored location. attachContext must run before bindValue, because it sets formHost,
 * activity and the views that the display and click code use. The picker and the clear action both
 * work on the value stored in the activity's current node under the field's _id.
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
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFieldHolder extends BaseFieldViewHolder {

    TextView infoView;
    /**
     * Taps on fields whose locationType is currentLocation do nothing. For any other field, the
     * permission check runs 300 ms later on the view's handler, and then either the picker opens
     * or permission is requested.
     */
    private View.OnClickListener locationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JSONObject field = fieldJson;
            if(field.optString("locationType").equals("currentLocation")) {

                return;
            }
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            &&
                            ContextCompat.checkSelfPermission(activity,
                                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        openLocationPicker();
                    } else {
                        requestLocationPermission();
                    }
                }
            }, 300);
        }
    };
    public LocationFieldHolder(View view) {
        super(view);
        this.rootView = view;
    }

    @Override
    public void bindValue(JSONObject field, int position) {
        bindField(field);
        updateDisplay();
        bindClickListeners();
        bindDisabledState(null, field, false);
    }

    @Override
    public void attachContext(RecordDetailFragment fragment) {
        this.formHost = fragment;
        this.activity = ((AppFieldDisplyActivity) fragment.getActivity());
        hintView = (TextView) rootView.findViewById(R.id.value);
        labelView = (TextView) rootView.findViewById(R.id.lbl);
        infoView = (TextView) rootView.findViewById(R.id.info);
        rootView.findViewById(R.id.fieldSection);
        dividerView = rootView.findViewById(R.id.line);
        statusIcon = (ImageView)  rootView.findViewById(R.id.clearButton);
        applyTheme();
    }

    private void requestLocationPermission() {
        // Both permissions are requested together with request code 0. The picker itself is not
        // opened from this path.
        formHost.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
    }

    private void updateDisplay() {
        JSONObject field = fieldJson;
        Object data = getFieldData(field);
        // The text is cleared first, so a recycled row never keeps another field's text when this
        // field has no usable value.
        hintView.setText("");
        // Only JSONObject values are shown. A non-blank address wins; a blank or whitespace-only
        // one falls back to the lat/lon pair, when both are set, formatted through the coordinates_ string.
        if(data !=null && data instanceof JSONObject) {
            JSONObject address = (JSONObject) data;
            if (!address.optString("address").trim().equals("")) {
                hintView.setText(address.optString("address"));
            } else if (!address.optString("lat").trim().equals("") && !address.optString("lon").trim().equals("")) {
                // lat and lon must be numeric text here, because Double.parseDouble throws on
                // anything else. For example, "12.5" parses but "n/a" does not.
                hintView.setText(hintView.getContext().getString(R.string.coordinates_, Double.parseDouble(address.optString("lat")), Double.parseDouble(address.optString("lon"))));
            }
        }

        updateClearButton(data, field);
        // Empty info text is cleared rather than skipped, for the same recycling reason as the
        // hint above.
        if(!field.optString("info").equals("")) {
            this.infoView.setText(field.optString("info"));
        }else{
            this.infoView.setText("");
        }
    }

    private void bindClickListeners() {
        rootView.setOnClickListener(locationClickListener);
        // The node entry is removed before notifyItemChanged. The redraw then rebinds this row
        // through bindValue, so updateDisplay sees no data and hides the icon again.
        statusIcon.setOnClickListener(new FieldClickListener(formHost, fieldJson) {
            @Override
            public void onAfterClick() {
                statusIcon.setVisibility(View.INVISIBLE);
                activity.getCurrentNode().remove(fieldJson.optString("_id"));
                formHost.onFieldChanged(fieldJson);
                formHost.adapter.notifyItemChanged(getAdapterPosition());
            }
        });
    }

    private void openLocationPicker() {
        JSONObject location = activity.getCurrentNode().optJSONObject(fieldJson.optString("_id"));
        Intent intent = new Intent(activity, FeedMapActivity.class);
        intent.putExtra("action", "create");
        JSONObject locData = new JSONObject();
        CalronoHelper.putSafe(locData, "action", "create");
        intent.putExtra("data", locData.toString());
        // myLocOnly is true only for currentLocation fields. Taps on such fields return early in
        // the click listener, which is the only caller of this method.
        if(fieldJson.optString("locationType").equals("currentLocation")) {
            intent.putExtra("myLocOnly", true);
        }else{
            intent.putExtra("myLocOnly", false);
        }
        intent.putExtra("fieldId", fieldJson.optString("_id"));
        intent.putExtra("field", fieldJson.toString());
        // The stored value is mapped into the map screen's key names, the same way as in
        // LinkedLocationHolder.openMap.
        if(location != null) {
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
        // The picker's result returns to formHost under the request code
        // RecordDetailFragment.VIEW_TYPE_6.
        formHost.startActivityForResult(intent, RecordDetailFragment.VIEW_TYPE_6);
    }


    @Override
    public void onResult() {

    }

    @Override
    public void onAssignAction(FieldListBuilder builder, ArrayList<JSONObject> fieldList, JSONObject field, String sub_type, JSONObject data) {
        // The stored object's data array gives one built location row per entry, and then a parsed
        // copy of the field itself is added. For example, a three-element array yields four rows:
        // items 0, 1 and 2, then the field. With no stored object, only the field row is added.
        if (data.optJSONObject(field.optString("_id")) != null) {
            JSONArray items = data.optJSONObject(field.optString("_id")).optJSONArray("data");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject f = builder.getPage().buildLocationItem(field, i);
                    fieldList.add(f);
                }
            }

        }
        fieldList.add(CalronoHelper.parseJson(field.toString()));
    }

    @Override
    public void onCompleteAction(FieldListBuilder builder, ArrayList<JSONObject> fieldList, JSONObject field, String sub_type, JSONObject data) {
        // sub_type is written into the caller's field object itself, not into a copy.
        CalronoHelper.putSafe(field, "sub_type", sub_type);
        // A repeating field adds a read-only row for each entry whose address is non-blank, and
        // entries with a blank address are dropped. A non-repeating field adds one row, and only
        // when its value parses to a non-empty object.
        if(field.optBoolean("repeating")) {
            JSONArray subItems = CalronoHelper.parseJsonArray(builder.getPage().getFieldValue(field, builder, data).toString());
            if (subItems != null) {
                for (int i = 0; i < subItems.length(); i++) {
                    JSONObject jsonField = builder.getPage().buildLocationItem(field, i);
                    if(!subItems.optJSONObject(i).optString("address").trim().equals("")) {
                        CalronoHelper.putSafe(jsonField, "sub_type", "dataFetchSub");
                        CalronoHelper.putSafe(jsonField, "lbl", field.optString("lbl"));
                        CalronoHelper.putSafe(jsonField, "location", true);
                        CalronoHelper.putSafe(jsonField, "lat", subItems.optJSONObject(i).optString("lat"));
                        CalronoHelper.putSafe(jsonField, "lon", subItems.optJSONObject(i).optString("lon"));
                        CalronoHelper.putSafe(jsonField, "text", subItems.optJSONObject(i).optString("address"));

                        fieldList.add(jsonField);
                    }
                }
            }


        }else {
            JSONObject subItem = CalronoHelper.parseJson(builder.getPage().getFieldValue(field, builder, data).toString());
            if (subItem != null && subItem.length() > 0) {
                JSONObject jsonField = new JSONObject();
                CalronoHelper.putSafe(jsonField, "sub_type", "dataFetchSub");
                CalronoHelper.putSafe(jsonField, "lbl", field.optString("lbl"));
                CalronoHelper.putSafe(jsonField, "location", true);
                CalronoHelper.putSafe(jsonField, "lat", subItem.optString("lat"));
                CalronoHelper.putSafe(jsonField, "lon", subItem.optString("lon"));
                CalronoHelper.putSafe(jsonField, "text", subItem.optString("address"));
                fieldList.add(jsonField);
            }
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder builder, ArrayList<JSONObject> fieldList, JSONObject field, String sub_type, JSONObject data) {
        if (sub_type.equals("dataFetchSub")) {
            Object dataField = "";
            // In read-only mode, when stage_id is set and equals stageId, the value is resolved
            // from the latest stage found in nodes. If that result is null, dataField stays the
            // empty string.
            if(builder.isReadOnly() && !data.optString("stage_id").equals("") && data.optString("stage_id").equals(data.optString("stageId"))) {
                data = builder.fieldResolver.findLatestStage(field, data.optJSONObject("nodes"));
            }
            if(data!=null) {
                dataField = builder.fetcher.resolveValue(field, CalronoHelper.parseJson(data.toString()));
            }

            JSONObject address = CalronoHelper.parseJson(dataField.toString());
            if (address != null && address.length() > 0) {
                // A manualEntry location is handed to builder.addDataFetchSub. Any other location
                // becomes a text row showing the address, and lat and lon are copied only when the
                // value has a lat key.
                if(field.optString("locationType").equals("manualEntry")) {
                    builder.addDataFetchSub(fieldList, field, address);
                }else {

                    JSONObject jsonField = new JSONObject();
                    CalronoHelper.putSafe(jsonField, "type", "text");
                    CalronoHelper.putSafe(jsonField, "lbl", field.optString("lbl"));
                    CalronoHelper.putSafe(jsonField, "text", address.optString("address"));
                    CalronoHelper.putSafe(jsonField, "sub_type", "dataFetchSub");
                    CalronoHelper.putSafe(jsonField, "dataFetchSub", field.optBoolean("dataFetchSub"));
                    if(address.has("lat")) {
                        CalronoHelper.putSafe(jsonField, "lat", address.optString("lat"));
                        CalronoHelper.putSafe(jsonField, "lon", address.optString("lon"));
                    }
                    fieldList.add(jsonField);
                }
            }

        } else {

            // Outside the dataFetchSub stage, the field is added as a parsed copy with no changes.
            fieldList.add(CalronoHelper.parseJson(field.toString()));
        }
    }

    /**
     * The icon shows only when there is a value and the field is not a currentLocation field.
     * Otherwise it is set to GONE, so it takes no layout space.
     */
    public void updateClearButton(Object data, JSONObject field) {
        if (statusIcon != null) {

            if(data !=null && !field.optString("locationType").equals("currentLocation")) {
                statusIcon.setVisibility(View.VISIBLE);
            }else {
                statusIcon.setVisibility(View.GONE);
            }
        }
    }


}
