/*
 * Binds one address field of a record form to eight text inputs and writes every edit straight
 * back into the activity's current JSON node. The address is either a top-level record stored
 * under the field's _id or, for a sub-type field, the entry at position pos of the data array of
 * its parent record. currentAddress finds that object for both cases, and the watchers, the clear
 * button and the map button all act on it. attachContext must run first to find the views;
 * bindValue then fills the inputs while the updating flag silences the watchers, and only after
 * that attaches new watchers. The three action hooks let a FieldListBuilder turn this field into
 * list items when assigning, completing and submitting.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import mobi.calrono.appsv2.MapActivity;
import mobi.calrono.appsv2.RecordDetailFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Can also has sub types
 * <p/>
 * locationType
 * <p/>
 * manualEntry
 * checkIn
 */
public class AddressFieldHolder extends BaseFieldViewHolder {

    /**
     * The eight inputs are null until attachContext finds them. Each one maps to one key of the
     * address object: name, street, state, city, postal_code (for the pin code input), country,
     * gstn and landmark.
     */
    EditText nameField;
    EditText streetField;
    EditText stateField;
    EditText cityField;
    EditText pinCodeField;
    EditText gstnField;
    EditText landmarkField;
    EditText countryField;
    // shown only for check-in fields
    ImageView mapIcon;
    /**
     * True while bindValue fills the inputs from the record. The watchers from the previous bind
     * stay attached until setWatcher replaces them, so this flag makes them ignore those setText
     * calls instead of writing the shown values back into the node.
     */
    boolean updating;
    // watchers added by the last bind, one per field, removed before the next bind adds new ones
    TextWatcher[] watchers = new TextWatcher[8];

    public AddressFieldHolder(View root) {
        super(root);
    }

    /**
     * Puts an empty object under the field's _id in the current node when no object is there, so a
     * top-level watcher has a record to write its first key into.
     */
    private void ensureRecord() {
        // make sure that we have a node.
        if (activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) == null) {
            CalronoHelper.putSafe(activity.getCurrentNode(), fieldJson.optString("_id"), new JSONObject());
        }
    }

    private void clearFields() {
        nameField.setText("");
        streetField.setText("");
        stateField.setText("");
        cityField.setText("");
        pinCodeField.setText("");
        countryField.setText("");
        gstnField.setText("");
        landmarkField.setText("");
    }

    /**
     * Makes the input read-only. It cannot take focus, and the touch listener returns true for
     * every event, so no cursor or keyboard appears; lifting the finger shows the disabled hint
     * instead.
     */
    private void lockField(EditText baseField) {
        baseField.setFocusable(false);
        baseField.setFocusableInTouchMode(false);
        baseField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    CalronoHelper.showDisabledHint(fieldJson, v.getContext());
                }
                return true;
            }
        });
    }

    /**
     * Slot ix holds the watcher this holder last added to that input. Removing it first keeps a
     * recycled holder at one watcher per input; without this, each bind would stack another
     * watcher writing the same key.
     */
    private void setWatcher(int ix, EditText textField, String key) {
        if (watchers[ix] != null) {
            textField.removeTextChangedListener(watchers[ix]);
        }
        watchers[ix] = createWatcher(textField, key);
        textField.addTextChangedListener(watchers[ix]);
    }

    /**
     * Both branches are needed because holders are recycled: a view locked for a disabled field
     * must be unlocked again when it is bound to an enabled one.
     */
    private void applyLockState(EditText editText, boolean locked) {
        if (locked) {
            lockField(editText);
        } else {
            unlockField(editText);
        }
    }

    /**
     * Undoes lockField by restoring focus and dropping the consuming touch listener, so taps reach
     * the EditText again.
     */
    private void unlockField(EditText baseField) {
        baseField.setFocusable(true);
        baseField.setFocusableInTouchMode(true);
        baseField.setOnTouchListener(null);
        baseField.setClickable(true);
    }

    /**
     * A sub-type field reads entry pos of the data array under its parentId record. For example,
     * parentId p1 with pos 2 gives node.p1.data[2], which is null when that entry is missing or is
     * not an object. Otherwise the value from getFieldData is returned only if it is a JSONObject,
     * and null for anything else.
     */
    private JSONObject currentAddress() {
        if (fieldJson.optBoolean("sub_type")) {
            return activity.getCurrentNode().optJSONObject(fieldJson.optString("parentId")).optJSONArray("data").optJSONObject(fieldJson.optInt("pos"));
        }
        Object data = getFieldData(fieldJson);
        if (data != null && data instanceof JSONObject) {
            return (JSONObject) data;
        }
        return null;
    }

    /**
     * Called once from attachContext, not on each bind, so every input keeps the provider's
     * typeface and the theme's input text colour across recycling.
     */
    private void applyStyling() {
        nameField.setTypeface(typefaceProvider.getTypeface());
        streetField.setTypeface(typefaceProvider.getTypeface());
        stateField.setTypeface(typefaceProvider.getTypeface());
        cityField.setTypeface(typefaceProvider.getTypeface());
        countryField.setTypeface(typefaceProvider.getTypeface());
        pinCodeField.setTypeface(typefaceProvider.getTypeface());
        gstnField.setTypeface(typefaceProvider.getTypeface());
        landmarkField.setTypeface(typefaceProvider.getTypeface());

        nameField.setTextColor(activity.theme.inputTextColor);
        streetField.setTextColor(activity.theme.inputTextColor);
        stateField.setTextColor(activity.theme.inputTextColor);
        cityField.setTextColor(activity.theme.inputTextColor);
        countryField.setTextColor(activity.theme.inputTextColor);
        pinCodeField.setTextColor(activity.theme.inputTextColor);
        gstnField.setTextColor(activity.theme.inputTextColor);
        landmarkField.setTextColor(activity.theme.inputTextColor);
    }

    @Override
    public void bindValue(final JSONObject field, int pos) {
        bindField(field);

        updating = true;
        if (field.optBoolean("gstnEnabled")) {
            gstnField.setVisibility(View.VISIBLE);
        } else {
            gstnField.setVisibility(View.GONE);
        }
        // Clearing first means a field with no stored address shows empty inputs, not the values
        // left over from the last field this recycled holder showed.
        clearFields();
        JSONObject address = currentAddress();
        if (address != null) {
            this.nameField.setText(address.optString("name"));
            this.streetField.setText(address.optString("street"));
            this.stateField.setText(address.optString("state"));
            this.cityField.setText(address.optString("city"));
            this.pinCodeField.setText(address.optString("postal_code"));
            this.countryField.setText(address.optString("country"));
            gstnField.setText(address.optString("gstn"));
            landmarkField.setText(address.optString("landmark"));

        }
        updating = false;

        // Watchers are attached only after updating is reset to false. Each one captures its input
        // and key, and createWatcher picks the sub-type or top-level variant from fieldJson as it
        // is bound now.
        setWatcher(0, nameField, "name");
        setWatcher(1, streetField, "street");
        setWatcher(2, stateField, "state");
        setWatcher(3, cityField, "city");
        setWatcher(4, pinCodeField, "postal_code");
        setWatcher(5, countryField, "country");
        setWatcher(6, gstnField, "gstn");
        setWatcher(7, landmarkField, "landmark");

        // The map button exists only for check-in fields. Its listener is cleared otherwise, so a
        // recycled holder cannot open the map for a different field.
        if (fieldJson.optBoolean("checkIn")) {
            mapIcon.setOnClickListener(createLocationClickListener());
            mapIcon.setVisibility(View.VISIBLE);
        } else {
            mapIcon.setOnClickListener(null);
            mapIcon.setVisibility(View.GONE);
        }
        if (!fieldJson.optBoolean("sub_type")) {
            // For a top-level field the status icon works as a clear button. It is shown only when
            // the node holds something under the field's _id and the activity is editable.
            if (activity.getCurrentNode().has(field.optString("_id")) && activity.editable) {
                statusIcon.setVisibility(View.VISIBLE);
            } else {
                statusIcon.setVisibility(View.GONE);
            }

            statusIcon.setOnClickListener(new FieldClickListener(formHost, field) {
                @Override
                public void onAfterClick() {
                    // just null and reset.
                    activity.getCurrentNode().remove(fieldJson.optString("_id"));
                    formHost.refreshLinkedItems(fieldJson);
                    clearFields();
                    statusIcon.setVisibility(View.GONE);
                }
            });
        } else {
            // A sub-type entry keeps its pos on the icon's tag. The click reads the pos back from
            // the view and passes it with _id and parentId, so formHost removes that entry from
            // the parent's list.
            statusIcon.setTag(Integer.valueOf(field.optInt("pos")));

            statusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // just delete the item, make sure to call the parent
                    formHost.removeItem(fieldJson.optString("_id"), fieldJson.optString("parentId"), (Integer) v.getTag());
                }
            });
        }

        // disabled defaults to false. When true, the map icon is hidden even for a check-in field
        // that the checkIn branch above made visible, and all eight inputs are locked.
        boolean disabled = fieldJson.optBoolean("disabled", false);
        if (disabled) {
            mapIcon.setVisibility(View.GONE);
        }
        applyLockState(nameField, disabled);
        applyLockState(streetField, disabled);
        applyLockState(stateField, disabled);
        applyLockState(cityField, disabled);
        applyLockState(pinCodeField, disabled);
        applyLockState(countryField, disabled);
        applyLockState(gstnField, disabled);
        applyLockState(landmarkField, disabled);
        rootView.setOnClickListener(null);
        bindDisabledState(null,field,false);
    }

    public View.OnClickListener createLocationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests only when both fine and coarse location are denied, and asks for both.
                // Request code 111 is answered by the activity.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 111);

                } else {
                    // open the map to pick the location
                    Intent intent = new Intent(activity, MapActivity.class);
                    // The extras say where the picked location belongs: _id, parentId and pos,
                    // with pos set to -1 when the field has none. The field JSON is also sent as
                    // text, and so is any record already stored under _id, so the map can start
                    // from it.
                    intent.putExtra("_id", fieldJson.optString("_id"));
                    intent.putExtra("parentId", fieldJson.optString("parentId"));
                    intent.putExtra("pos", fieldJson.optInt("pos", -1));
                    intent.putExtra("field", fieldJson.toString());
                    if (activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")) != null) {
                        intent.putExtra("location", activity.getCurrentNode().optJSONObject(fieldJson.optString("_id")).toString());
                    }
                    // Started through the fragment, so the result comes back to that fragment's
                    // onActivityResult under request code VIEW_TYPE_12.
                    formHost.startActivityForResult(intent, RecordDetailFragment.VIEW_TYPE_12);
                }
            }
        };
    }


    public TextWatcher createWatcher(final EditText textField, final String key) {
        // Sub-type watchers differ from top-level ones. They create the entry in the parent's data
        // array when it is missing, and they never drop the entry when it becomes empty; they only
        // remove its blank keys.
        if (fieldJson.optBoolean("sub_type")) {
            return new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!updating) {
                        // this is a sub field. we need to go up a level
                        JSONObject address = currentAddress();
                        if (address == null) {
                            address = new JSONObject();
                            // setArrayAt places the new object at index pos of the parent's data
                            // array, so the next currentAddress call finds it there.
                            CalronoHelper.setArrayAt(activity.getCurrentNode().optJSONObject(fieldJson.optString("parentId")).optJSONArray("data"), address, fieldJson.optInt("pos"));
                        }
                        // Values are stored trimmed. A key whose trimmed value is empty is removed
                        // instead of being kept as an empty string.
                        CalronoHelper.putSafe(address, key, textField.getText().toString().trim());
                        if (address.optString(key).equals("")) {
                            address.remove(key);
                        }
                        if (activity.getCurrentNode().has(fieldJson.optString("_id"))) {
                            statusIcon.setVisibility(View.VISIBLE);
                        } else {
                            statusIcon.setVisibility(View.GONE);
                        }
                        formHost.refreshLinkedItems(fieldJson);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //don't need it
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //don't need it
                }
            };
        }
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!updating) {
                    // Example: typing two spaces into city on a field with no record. ensureRecord
                    // creates {} under _id, city is stored as "" and then removed, the object has
                    // length 0, so the _id key is removed from the node and the status icon is
                    // hidden below.
                    ensureRecord();
                    JSONObject address = currentAddress();
                    CalronoHelper.putSafe(address, key, textField.getText().toString().trim());
                    if (address.optString(key).equals("")) {
                        address.remove(key);
                    }
                    if (address.length() == 0) {
                        activity.getCurrentNode().remove(fieldJson.optString("_id"));
                    }
                    if (activity.getCurrentNode().has(fieldJson.optString("_id"))) {
                        statusIcon.setVisibility(View.VISIBLE);
                    } else {
                        statusIcon.setVisibility(View.GONE);
                    }
                    // Called after every accepted change, including one that removes the whole
                    // record.
                    formHost.refreshLinkedItems(fieldJson);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //don't need it
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //don't need it
            }
        };
    }

    /**
     * Adds one location item per entry of the data array stored under the field's _id, then a copy
     * of the field re-parsed from its text. For example, a data array of two entries adds items
     * for indexes 0 and 1, then the field itself, making three items. With no record or no data
     * array, only the field is added.
     */
    @Override
    public void onAssignAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject fieldJSON, String prevId, JSONObject node) {
        if (node.optJSONObject(fieldJSON.optString("_id")) != null) {
            JSONArray addresses = node.optJSONObject(fieldJSON.optString("_id")).optJSONArray("data");
            if (addresses != null) {
                for (int ix = 0; ix < addresses.length(); ix++) {
                    fields.add(flb.getPage().buildLocationItem(fieldJSON, ix));
                }
            }
        }
        fields.add(CalronoHelper.parseJson(fieldJSON.toString()));
    }

    @Override
    public void onCompleteAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject currentField, String prevId, JSONObject node) {
        // A repeating field whose value is an array gets one data-fetch item per element. Any
        // value that is a single JSONObject, whether the field repeats or not, gets one item.
        // Other values, including null, add nothing.
        Object values = flb.getPage().getFieldValue(currentField, flb, node);
        if (currentField.optBoolean("repeating") && values instanceof JSONArray) {
            JSONArray items = (JSONArray) values;
            if (items != null) {
                for (int ix = 0; ix < items.length(); ix++) {
                    flb.addDataFetchSub(fields, currentField, items.optJSONObject(ix));
                }
            }
        } else if (values != null && values instanceof JSONObject) {
            flb.addDataFetchSub(fields, currentField, (JSONObject) values);
        }
    }

    @Override
    public void onSubmitAction(FieldListBuilder flb, ArrayList<JSONObject> fields, JSONObject currentField, String prevId, JSONObject node) {
        // Only when the caller came from a dataFetchSub step does the stored address get expanded,
        // and only for manualEntry locations with at least one key. Every other caller gets a copy
        // of the field re-parsed from its text.
        if (prevId.equals("dataFetchSub")) {
            if (flb.isReadOnly() && node.optString("stage_id").equals(node.optString("stageId"))) {
                flb.fieldResolver.findLatestStage(currentField, node.optJSONObject("nodes"));
            }
            Object value = flb.getPage().getFieldValue(currentField, flb, node);
            // The value is re-parsed from its string form, so the address passed on is a
            // JSONObject built from that text whatever type getFieldValue returned.
            JSONObject address = value == null ? null : CalronoHelper.parseJson(value.toString());
            if (address != null && address.length() > 0) {
                if (currentField.optString("locationType").equals("manualEntry")) {
                    flb.addDataFetchSub(fields, currentField, address);
                }
            }
        } else {
            fields.add(CalronoHelper.parseJson(currentField.toString()));
        }
    }

    /**
     * Must run before bindValue, because it finds every view the bind and listener code uses. It
     * then applies the base theme and the per-input typeface and colour. errorView, labelView,
     * dividerView and statusIcon are inherited fields filled here.
     */
    @Override
    public void attachContext(RecordDetailFragment formHost) {
        this.formHost = formHost;
        activity = (AppFieldDisplyActivity) formHost.getActivity();
        nameField = (EditText) rootView.findViewById(R.id.address1);
        streetField = (EditText) rootView.findViewById(R.id.street);
        errorView = (TextView) rootView.findViewById(R.id.errorMsg);
        stateField = (EditText) rootView.findViewById(R.id.state);
        cityField = (EditText) rootView.findViewById(R.id.city);
        pinCodeField = (EditText) rootView.findViewById(R.id.pinCode);
        gstnField = (EditText) rootView.findViewById(R.id.gstn);
        landmarkField = (EditText) rootView.findViewById(R.id.landMark);
        countryField = (EditText) rootView.findViewById(R.id.country);
        mapIcon = (ImageView) rootView.findViewById(R.id.mapIcon);
        labelView = (TextView) rootView.findViewById(R.id.lbl);
        dividerView = rootView.findViewById(R.id.line);
        statusIcon = (ImageView) rootView.findViewById(R.id.clearButton);
        applyTheme();
        applyStyling();
    }

    @Override
    public void onResult() {
        //No need to implement now
    }
}
