/*
 * Binds one address entry of a repeatable address field to eight text inputs and writes edits
 * straight back into the record data held by the host fragment's data source. The entry sits at
 * index "pos" of the "data" array under the "parentId" object of the current node. bind fills the
 * inputs from it, and a watcher on each input puts its trimmed text back under that input's own
 * key. A clear button removes the entry from that array and reindexes the summary values. A map
 * icon, shown only for check-in items, opens MapActivity once location permission is held.
 */
package mobi.calrono.appsv2.fieldholders;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.MapActivity;
import mobi.calrono.appsv2.RecordDetailFragment;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressHolder extends FormItemViewHolder {

    /**
     * Binding data for the entry now shown; its "parentId" and "pos" locate the stored entry. It
     * is replaced on each bind, so watchers attached earlier act on the latest entry.
     */
    JSONObject itemData;
    TextView labelView;
    TextView errorView;
    EditText address1Input;
    EditText streetInput;
    EditText stateInput;
    EditText cityInput;
    EditText pinCodeInput;
    EditText countryInput;
    EditText gstnInput;
    EditText landmarkInput;
    // True while fields are filled from stored data, so watchers ignore those edits.
    boolean updating;
    // True once the text watchers have been attached to the inputs.
    boolean watchersAdded;
    ImageView mapIcon;
    ImageView clearButton;
    View lineView;
    RecordDetailFragment fragment;
    FontProvider fonts;

    /**
     * fragment and fonts are set before findViews because its applyTheme and applyStyles read the
     * data source theme and the font provider.
     */
    AddressHolder(View view, RecordDetailFragment hostFragment) {
        super(view);
        this.fragment = hostFragment;
        this.fonts = FontProvider.getInstance(view.getContext());
        findViews();
    }

    /**
     * Blanks all eight inputs; bind raises updating first so the watchers skip these changes.
     */
    private void clearFields() {
        address1Input.setText("");
        streetInput.setText("");
        stateInput.setText("");
        cityInput.setText("");
        pinCodeInput.setText("");
        countryInput.setText("");
        gstnInput.setText("");
        landmarkInput.setText("");
    }

    private JSONObject currentItem() {
        // Walks current node, then the parentId object, then its "data" array, then the element at
        // "pos"; optJSONObject yields null when that slot is absent or not an object.
        return fragment.dataSource.getCurrentNode().optJSONObject(itemData.optString("parentId")).optJSONArray("data").optJSONObject(itemData.optInt("pos"));
    }

    /**
     * Builds the watcher for one input; key is the JSON property that input writes, for example
     * "postal_code" for the pin code box.
     */
    private TextWatcher createWatcher(EditText inputBox, String key) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits made while bind fills the inputs are skipped, so loading stored values
                // never writes them back.
                if (!updating) {
                    JSONObject item = AddressHolder.this.currentItem();
                    // With no entry at pos yet, a new empty object is placed there;
                    // JSONArray.put(index, value) pads any gap before pos with nulls, and if that
                    // put throws the edit is dropped.
                    if (item == null) {
                        item = new JSONObject();
                        try {
                            fragment.dataSource.getCurrentNode().optJSONObject(itemData.optString("parentId")).optJSONArray("data").put(itemData.optInt("pos"), item);
                        } catch (JSONException e) {
                            return;
                        }
                    }
                    CalronoHelper.putSafe(item, key, inputBox.getText().toString().trim());
                    // A blank value is removed rather than kept: typing only spaces trims to ""
                    // and deletes the key, so an emptied input leaves no property behind.
                    if (item.optString(key).equals("")) {
                        item.remove(key);
                    }
                    // The clear button shows only while the current node holds something under
                    // currentField's _id.
                    if (fragment.dataSource.getCurrentNode().has(currentField.optString("_id"))) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                    // Lets the fragment update items linked to this one after each stored change.
                    fragment.refreshLinkedItems(itemData);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
    }

    private void findViews() {
        address1Input = ((EditText) itemView.findViewById(R.id.address1));
        streetInput = ((EditText) itemView.findViewById(R.id.street));
        errorView = (((TextView) itemView.findViewById(R.id.errorMsg)));
        stateInput = ((EditText) itemView.findViewById(R.id.state));
        cityInput = ((EditText) itemView.findViewById(R.id.city));
        pinCodeInput = ((EditText) itemView.findViewById(R.id.pinCode));
        gstnInput = ((EditText) itemView.findViewById(R.id.gstn));
        landmarkInput = ((EditText) itemView.findViewById(R.id.landMark));
        countryInput = ((EditText) itemView.findViewById(R.id.country));
        mapIcon = (((ImageView) itemView.findViewById(R.id.mapIcon)));
        labelView = ((TextView) itemView.findViewById(R.id.lbl));
        lineView = itemView.findViewById(R.id.line);
        clearButton = (((ImageView) itemView.findViewById(R.id.clearButton)));

        // Theme and styles run here, after every view has been looked up, because both touch those
        // views.
        applyTheme();
        applyStyles();
    }

    private void applyStyles() {
        address1Input.setTypeface(fonts.getRegularFont());
        streetInput.setTypeface(fonts.getRegularFont());
        stateInput.setTypeface(fonts.getRegularFont());
        cityInput.setTypeface(fonts.getRegularFont());
        countryInput.setTypeface(fonts.getRegularFont());
        pinCodeInput.setTypeface(fonts.getRegularFont());
        gstnInput.setTypeface(fonts.getRegularFont());
        landmarkInput.setTypeface(fonts.getRegularFont());
        address1Input.setTextColor(fragment.dataSource.theme.textColor);
        streetInput.setTextColor(fragment.dataSource.theme.textColor);
        stateInput.setTextColor(fragment.dataSource.theme.textColor);
        cityInput.setTextColor(fragment.dataSource.theme.textColor);
        countryInput.setTextColor(fragment.dataSource.theme.textColor);
        pinCodeInput.setTextColor(fragment.dataSource.theme.textColor);
        gstnInput.setTextColor(fragment.dataSource.theme.textColor);
        landmarkInput.setTextColor(fragment.dataSource.theme.textColor);
    }

    @Override
    public void bind(JSONObject data) {
        itemData = data;
        showLabelAndError();
        // updating is raised before clearFields and the fills and lowered after them, so the
        // watchers ignore these programmatic setText calls.
        updating = true;
        // The GSTN input is visible only when "gstnEnabled" is true, but it is still filled and
        // watched while hidden.
        if (itemData.optBoolean("gstnEnabled")) {
            gstnInput.setVisibility(View.VISIBLE);
        } else {
            gstnInput.setVisibility(View.GONE);
        }
        // Clearing first matters when currentItem returns null; otherwise a recycled view would
        // keep text from the entry it showed before.
        clearFields();
        JSONObject item = currentItem();
        if (item != null) {
            address1Input.setText(item.optString("name"));
            streetInput.setText(item.optString("street"));
            stateInput.setText(item.optString("state"));
            cityInput.setText(item.optString("city"));
            pinCodeInput.setText(item.optString("postal_code"));
            countryInput.setText(item.optString("country"));
            gstnInput.setText(item.optString("gstn"));
            landmarkInput.setText(item.optString("landmark"));
        }
        updating = false;
        // Watchers are attached once per holder, because adding them on every bind would stack
        // duplicates that each write the same value. They read itemData when they fire, so they
        // follow later binds.
        if (!watchersAdded) {
            watchersAdded = true;
            address1Input.addTextChangedListener(createWatcher(address1Input, "name"));
            streetInput.addTextChangedListener(createWatcher(streetInput, "street"));
            stateInput.addTextChangedListener(createWatcher(stateInput, "state"));
            cityInput.addTextChangedListener(createWatcher(cityInput, "city"));
            pinCodeInput.addTextChangedListener(createWatcher(pinCodeInput, "postal_code"));
            countryInput.addTextChangedListener(createWatcher(countryInput, "country"));
            gstnInput.addTextChangedListener(createWatcher(gstnInput, "gstn"));
            landmarkInput.addTextChangedListener(createWatcher(landmarkInput, "landmark"));
        }
        // The map icon and its listener exist only for items flagged "checkIn"; otherwise the
        // listener is cleared so a recycled view cannot open the map.
        if (itemData.optBoolean("checkIn")) {
            mapIcon.setOnClickListener(createLocationClickListener());
            mapIcon.setVisibility(View.VISIBLE);
        } else {
            mapIcon.setOnClickListener(null);
            mapIcon.setVisibility(View.GONE);
        }
        // The entry's pos travels on the button's tag and is read back in onClick as the index to
        // remove; for pos 2 in a four-entry array, entries 0, 1 and 3 remain.
        clearButton.setTag(data.optInt("pos"));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray existingArr = fragment.dataSource.getCurrentNode().optJSONObject(itemData.optString("parentId")).optJSONArray("data");
                if (existingArr != null) {
                    List<Integer> removeIndices = new ArrayList<>();
                    removeIndices.add((Integer) v.getTag());
                    existingArr = CalronoHelper.excludeIndices(removeIndices, existingArr);
                    // The pruned array replaces "data" under parentId, and currentField's
                    // "summary_values" go through reindexArray with the same removed index.
                    CalronoHelper.putSafe(fragment.dataSource.getCurrentNode().optJSONObject(itemData.optString("parentId")), "data", existingArr);
                    JSONArray sumVals = currentField.optJSONArray("summary_values");
                    JSONArray newSumVals = reindexArray(removeIndices, sumVals);
                    CalronoHelper.putSafe(currentField, "summary_values", newSumVals);
                    // The summary item for parentId is found in the adapter store, and only that
                    // position is redrawn.
                    int summaryPos = fragment.adapter.getStore().indexOf(itemData.optString("parentId"));
                    fragment.adapter.notifyItemChanged(summaryPos);
                }
            }
        });
    }

    /**
     * When neither fine nor coarse location permission is held, fine location is requested and the
     * map is not opened on that tap, so the user taps again after granting.
     */
    public View.OnClickListener createLocationClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(fragment.dataSource, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                } else {
                    Intent intent = new Intent(fragment.dataSource, MapActivity.class);
                    intent.putExtra("_id", itemData.optString("_id"));
                    intent.putExtra("parentId", itemData.optString("parentId"));
                    // pos defaults to -1 when the item data has none.
                    intent.putExtra("pos", itemData.optInt("pos", -1));
                    intent.putExtra("field", currentField.toString());
                    // The parent object's JSON goes along as "location" only when that object
                    // exists.
                    if (fragment.dataSource.getCurrentNode().optJSONObject(itemData.optString("parentId")) != null) {
                        intent.putExtra("location", fragment.dataSource.getCurrentNode().optJSONObject(itemData.optString("parentId")).toString());
                    }
                    // The result returns to the fragment under the VIEW_TYPE_12 request code.
                    fragment.startActivityForResult(intent, RecordDetailFragment.VIEW_TYPE_12);
                }
            }
        };
    }

    /**
     * Label comes from "lbl" and error text from "errorMessage"; a missing key shows as an empty
     * string, since optString returns "" for it.
     */
    public void showLabelAndError() {
        labelView.setText(itemData.optString("lbl"));
        if (errorView != null) {
            errorView.setText(itemData.optString("errorMessage"));
        }
    }

    /**
     * Each view is null-checked, so a layout without a label, line or clear button still binds;
     * the colours and the clear icon come from the data source theme.
     */
    public void applyTheme() {
        if (labelView != null) {
            labelView.setTextColor(fragment.dataSource.theme.labelColor);
            labelView.setTypeface(fonts.getRegularFont());
        }
        if (lineView != null) {
            lineView.setBackgroundColor(fragment.dataSource.theme.lineColor);
        }
        if (clearButton != null) {
            clearButton.setColorFilter(fragment.dataSource.theme.iconTintColor);
            clearButton.setImageResource(fragment.dataSource.theme.clearIconRes);
        }
    }
}
