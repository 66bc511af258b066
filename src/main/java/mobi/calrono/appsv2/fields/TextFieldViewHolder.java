/*
 * Shows a single text field from a JSON field object and keeps its "value" key in step with what
 * the user types. One ValueWatcher, made with the holder, writes each change into whichever object
 * fieldData holds, so bind sets fieldData before the watcher is attached again. The clear icon
 * empties both the box and the stored value. The location icon opens a map screen for a result
 * with request code 202 once both location permissions are held.
 */
package mobi.calrono.appsv2.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.feeds.FeedMapActivity;
import mobi.calrono.app.helpers.FormHelper;
import mobi.calrono.appsv2.UpdateUserProfileActivity;

import org.json.JSONObject;

public class TextFieldViewHolder extends FieldViewHolder {
    UpdateUserProfileActivity activity;
    TextInputLayout label;
    TextInputEditText valueEdit;
    ImageView clearIcon;
    ImageView locationIcon;
    TextView errorView;
    JSONObject fieldData;
    /**
     * Created once and reused across binds; it reads fieldData when text changes, so rebinding
     * redirects its writes without creating a new watcher.
     */
    private final ValueWatcher valueWatcher = new ValueWatcher();

    public TextFieldViewHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = (UpdateUserProfileActivity) activity;

        label = itemView.findViewById(R.id.txt_lbl);
        valueEdit = itemView.findViewById(R.id.et_val);
        locationIcon = itemView.findViewById(R.id.iv_location);
        errorView = itemView.findViewById(R.id.errorMsg);
        clearIcon = itemView.findViewById(R.id.iv_clear);

    }

    private void openFeedMap(JSONObject data) {
        // The map screen receives the action "create", a small feed object holding the same
        // action, myLocOnly false and the field as a JSON string; the result comes back to the
        // activity under request code 202.
        Intent intent = new Intent(activity, FeedMapActivity.class);
        intent.putExtra("action", "create");
        JSONObject feed = new JSONObject();
        FormHelper.putSafe(feed, "action", "create");
        intent.putExtra("data", feed.toString());
        intent.putExtra("myLocOnly", false);
        intent.putExtra("field", data.toString());
        activity.startActivityForResult(intent, 202);
    }

    @Override
    public void bind(final JSONObject data) {
        // Has to be set before the watcher is attached below, or typing would write into the
        // previous field bound to this holder.
        this.fieldData = data;

        if (errorView != null) {
            errorView.setText(data.optString("errorMessage"));
        }

        String labelText = data.optString("name");
        if (data.optBoolean("required")) {
            labelText = requiredLabel(labelText).toString();
        }

        label.setHint(labelText);

        // Multi-line input, with the keyboard's action key set to move to the next field.
        valueEdit.setSingleLine(false);
        valueEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // Repeating fields get neither the value nor a watcher here; their box is emptied. The
        // watcher is taken off before the text is set, so the bound value is not written back.
        valueEdit.removeTextChangedListener(valueWatcher);
        if (!data.optBoolean("repeating")) {
            valueEdit.setText(data.optString("value"));
            valueEdit.addTextChangedListener(valueWatcher);
        } else {
            valueEdit.setText("");
        }

        // The clear icon follows the stored value rather than the box text, and is hidden for
        // non-editable fields.
        if (data.optString("value").equals("") || !data.optBoolean("editable", true)) {
            clearIcon.setVisibility(View.GONE);
        } else {
            clearIcon.setVisibility(View.VISIBLE);
        }

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                valueEdit.setText("");
                // The explicit put also covers repeating fields, which have no watcher attached to
                // do the write.
                FormHelper.putSafe(data, "value", "");
                clearIcon.setVisibility(View.INVISIBLE);
            }
        });

        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map opens only when both fine and coarse location are granted; otherwise
                // only fine location is requested, with request code 0, and the map is not opened
                // in that tap.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    openFeedMap(data);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                }
            }
        });
        // editable counts as true when absent; a disabled field keeps its text, but typing and the
        // location icon are turned off.
        itemView.setEnabled(data.optBoolean("editable", true));
        valueEdit.setEnabled(data.optBoolean("editable", true));
        locationIcon.setEnabled(data.optBoolean("editable", true));

    }

    private class ValueWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Whitespace-only text hides the clear icon, but the stored value stays untrimmed; for
            // example two spaces are saved as two spaces.
            if (valueEdit.getText().toString().trim().equals("")) {
                clearIcon.setVisibility(View.INVISIBLE);
            } else {
                clearIcon.setVisibility(View.VISIBLE);
            }
            FormHelper.putSafe(fieldData, "value", valueEdit.getText().toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

    }
}
