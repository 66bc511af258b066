// Stand-in for the Places SDK's search screen (Places 2.x is not served): the user types a place; the device's Geocoder, when it knows it, supplies the address and position.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    private EditText query;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        query = new EditText(this);
        query.setHint("Search a place");
        Button choose = new Button(this);
        choose.setText("Choose");
        choose.setOnClickListener(v -> choose(query.getText().toString().trim()));
        layout.addView(query);
        layout.addView(choose);
        setContentView(layout);
    }

    void choose(String text) {
        // An empty box answers RESULT_CANCELED, the code the SDK gives when the user leaves
        // without choosing.
        if (text.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(Autocomplete.EXTRA_NAME, text);
        result.putExtra(Autocomplete.EXTRA_ADDRESS, text);
        try {
            List<Address> found = new Geocoder(this).getFromLocationName(text, 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                result.putExtra(Autocomplete.EXTRA_ADDRESS, address.getAddressLine(0) == null ? text : address.getAddressLine(0));
                result.putExtra(Autocomplete.EXTRA_LAT, address.getLatitude());
                result.putExtra(Autocomplete.EXTRA_LNG, address.getLongitude());
                result.putExtra(Autocomplete.EXTRA_LOCALITY, address.getLocality());
                result.putExtra(Autocomplete.EXTRA_POSTAL, address.getPostalCode());
                result.putExtra(Autocomplete.EXTRA_COUNTRY, address.getCountryName());
            }
        } catch (Exception e) {
            result.putExtra(Autocomplete.EXTRA_ERROR, String.valueOf(e.getMessage()));
        }
        // Even after a Geocoder failure this answers RESULT_OK with the typed text, while the SDK
        // reports failures with RESULT_ERROR.
        setResult(RESULT_OK, result);
        finish();
    }
}
