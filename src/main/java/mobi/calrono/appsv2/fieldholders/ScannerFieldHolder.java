/*
 * Shows a field whose value comes from scanning a QR code, and lets the user clear it. Binding
 * reads the stored object's "data" text into the value view and sets the click handlers. A tap
 * checks the camera permission and then starts the scanner activity for a result through the host
 * fragment. The result itself is handled outside this holder, since onResult does nothing here.
 * The submit and complete actions add copies of the field to the payload that is being built.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.FieldClickListener;
import mobi.calrono.appsv2.FieldListBuilder;
import mobi.calrono.appsv2.QRCodeScannerActivity;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONObject;

public class ScannerFieldHolder extends BaseFieldViewHolder {

    public ScannerFieldHolder(View rootView) {
        super(rootView);
        // The value set by super is assigned again here; attachContext relies on rootView for
        // every view lookup.
        this.rootView = rootView;
    }

    private void refreshValue() {
        // The cast expects the stored value to be a JSON object or null; an empty or missing value
        // shows as empty text.
        JSONObject fieldValue = (JSONObject) getFieldData(fieldJson);
        String scannedData = (fieldValue != null) ? fieldValue.optString("data") : "";
        updateArrowVisibility(fieldValue);
        hintView.setText(scannedData);
    }

    @Override
    public void bindValue(JSONObject field, int position) {
        bindField(field);
        refreshValue();
        bindListeners();
        bindDisabledState(null, field, false);
    }

    /**
     * Sets the clear action and the scan action, which asks for the camera permission first.
     */
    public void bindListeners() {
        statusIcon.setOnClickListener(new FieldClickListener(formHost,
                fieldJson) {
            @Override
            public void onAfterClick() {
                hintView.setText("");
                statusIcon.setVisibility(View.INVISIBLE);
                activity.getCurrentNode().remove(fieldJson.optString(
                        "_id"));
                formHost.adapter.notifyDataSetChanged();
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission, the tap only asks for it with request code 121
                // and does not open the scanner, so the user has to tap again after granting it.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.CAMERA},
                            121);
                } else {
                    Intent intent = new Intent(activity, QRCodeScannerActivity.class);
                    intent.putExtra("fieldId", fieldJson.optString("_id"));
                    intent.putExtra("title", fieldJson.optString("lbl"));
                    intent.putExtra("field", fieldJson.toString());
                    // The request code VIEW_TYPE_14 lets the host fragment send the scan result
                    // back to this field type.
                    formHost.startActivityForResult(intent,
                            RecordDetailFragment.VIEW_TYPE_14);
                }
            }
        });
    }

    @Override
    public void onAssignAction(FieldListBuilder jobs,
                               ArrayList<JSONObject> fieldsPayload, JSONObject field,
                               String mode, JSONObject otds) {

    }

    @Override
    public void onCompleteAction(FieldListBuilder jobs,
                                 ArrayList<JSONObject> fieldsPayload, JSONObject field,
                                 String mode, JSONObject otds) {
        // The mode is written into the caller's field object before it is copied, so the caller's
        // object keeps "sub_type" as well.
        CalronoHelper.putSafe(field, "sub_type", mode);
        Object fieldValue = jobs.getPage().getFieldValue(field, jobs, otds);
        // The field is added only when its value is non-null and not blank after trimming; the
        // copy carries the value under "text".
        if (fieldValue != null && !fieldValue.toString().trim().equals("")) {
            field = CalronoHelper.parseJson(field.toString());
            CalronoHelper.putSafe(field, "text", fieldValue);
            fieldsPayload.add(field);
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder jobs,
                               ArrayList<JSONObject> fieldsPayload, JSONObject field,
                               String mode, JSONObject otds) {
        // Submission always adds a copy of the field, whatever its value.
        field = CalronoHelper.parseJson(field.toString());
        fieldsPayload.add(field);
    }

    @Override
    public void onResult() {

    }

    @Override
    public void attachContext(RecordDetailFragment parent) {
        formHost = parent;
        activity = (AppFieldDisplyActivity) parent.getActivity();

        labelView = (TextView) rootView.findViewById(R.id.lbl);
        hintView = (TextView) rootView.findViewById(R.id.value);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        statusIcon = (ImageView) rootView.findViewById(R.id.clearButton);
        // The clear icon starts hidden; refreshValue decides its visibility through
        // updateArrowVisibility on each bind.
        statusIcon.setVisibility(View.INVISIBLE);
        dividerView = rootView.findViewById(R.id.line);
        applyTheme();
    }
}
