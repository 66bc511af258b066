/*
 * Binds one contact-style input row of the profile editing list to a JSON field object and keeps
 * that object's "value" in step with what the user types. bind must run before any typing, because
 * the watcher and the click handlers write into the object it stores. For fields with sub_type
 * "phone", a button opens the system contact picker through the hosting UpdateUserProfileActivity.
 * The activity must be that class, since the constructor casts to it.
 */
package mobi.calrono.appsv2.fields;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.appsv2.UpdateUserProfileActivity;

import org.json.JSONObject;

public class ContactFieldHolder extends FieldViewHolder {

    UpdateUserProfileActivity activity;

    TextInputLayout inputLayout;
    TextInputEditText inputEdit;
    ImageView clearButton;
    ImageView phonebookButton;
    TextView errorMessageView;

    JSONObject fieldData;

    /**
     * One watcher instance per holder, so bind can remove it and add it again without stacking
     * duplicates when the row is recycled.
     */
    private final ValueTextWatcher valueWatcher = new ValueTextWatcher();

    private class ValueTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The clear button shows only for non-blank text on an editable field, and editable
            // defaults to true when the key is absent. Every change, blank text included, is
            // copied untrimmed into the field's "value".
            if(inputEdit.getText().toString().trim().equals("") == false && fieldData.optBoolean("editable", true)){
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.INVISIBLE);
            }

            CalronoHelper.putSafe(fieldData, "value", inputEdit.getText().toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    public ContactFieldHolder(View root, Activity act) {
        super(root);

        activity = (UpdateUserProfileActivity) act;

        inputLayout = root.findViewById(R.id.txt_lbl);
        inputEdit = root.findViewById(R.id.et_val);
        clearButton = root.findViewById(R.id.iv_clear);
        phonebookButton = root.findViewById(R.id.iv_phonebook);
        errorMessageView = root.findViewById(R.id.errorMsg);
    }

    /**
     * Opens the picker at once when READ_CONTACTS is granted. Otherwise it only asks for the
     * permission and returns, so the picker does not open from this call.
     */
    private void requestContactsPermission(int request_code, JSONObject field){
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 179);
            }
        } else {
            pickContact(request_code, field);
        }
    }

    /**
     * The field JSON is attached as a string extra and request_code is passed through, so the pick
     * result comes back to the activity under that code.
     */
    private void pickContact(int request_code, JSONObject field){
        Intent contactPickerIntent = new Intent( Intent.ACTION_PICK );
        contactPickerIntent.setType( "vnd.android.cursor.dir/contact" );
        contactPickerIntent.putExtra("field", field.toString());
        activity.startActivityForResult(contactPickerIntent, request_code);
    }

    @Override
    public void bind(final JSONObject location) {

        fieldData = location;

        if(errorMessageView != null) {
            errorMessageView.setText(location.optString("errorMessage"));
        }

        CalronoHelper.configureInput(location, inputEdit);

        String inputHint = location.optString("name");
        // Required fields get their hint passed through requiredLabel, and the result is turned
        // into plain text for the hint.
        if(location.optBoolean("required")) {
            inputHint = requiredLabel(inputHint).toString();
        }
        inputLayout.setHint(inputHint);

        if(location.optString("sub_type").equals("phone")) {
            // Non-phone rows use GONE so the button takes no space, while a read-only phone row
            // keeps the space with INVISIBLE.
            phonebookButton.setVisibility(location.optBoolean("editable", true) ? View.VISIBLE : View.INVISIBLE);
            phonebookButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    activity.currentField = null;
                    // The row's field object is stored as the activity's current field before the
                    // permission check, and the same object is handed on to pickContact.
                    requestContactsPermission(201, activity.currentField = location);
                }
            });
        } else {
            phonebookButton.setVisibility(View.GONE);
        }

        // Detaching the watcher while setText loads the stored value keeps the load from running
        // the watcher's write-back. Adding the same instance again afterwards leaves exactly one
        // attached.
        inputEdit.removeTextChangedListener(valueWatcher);
        inputEdit.setText(location.optString("value"));
        inputEdit.addTextChangedListener(valueWatcher);
        if(location.optString("value").trim().equals("") == false && location.optBoolean("editable", true)){
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") also fires the watcher, which writes "" to fieldData; after bind
                // that is the same object as location.
                inputEdit.setText("");
                CalronoHelper.putSafe(location, "value", "");
                clearButton.setVisibility(View.INVISIBLE);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputEdit.requestFocus();
            }
        });

        // Read-only fields disable the input, though the row click still calls requestFocus.
        inputEdit.setEnabled(location.optBoolean("editable", true));
    }
}
