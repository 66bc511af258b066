/*
 * Builds a sorted list of countries that have a calling code and returns the one tapped.
 * loadCountries runs once in onCreate and its list goes to CountryCodeAdapter. A tap sends the
 * country JSON back with RESULT_OK and closes the screen.
 */
package mobi.calrono.app.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.util.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Country picker of the sign-in screens. It returns the chosen country as "countryJson", with
 * "country_name", "country_code" (ISO) and "dialling_code".
 */
public class CountryCodesListActivity extends AppCompatActivity {

    private JSONArray loadCountries() {
        List<JSONObject> countries = new ArrayList<>();
        // Starts from every ISO country code the platform knows and skips those with no calling
        // code, so they never appear.
        for (String iso : Locale.getISOCountries()) {
            String diallingCode = DeviceInfo.getCountryCallingCode(iso);
            if (diallingCode == null || diallingCode.isEmpty()) continue;
            JSONObject country = new JSONObject();
            // The name is in the device's default language, since getDisplayCountry uses the
            // default locale.
            CalronoHelper.putSafe(country, "country_name", new Locale("", iso).getDisplayCountry());
            CalronoHelper.putSafe(country, "country_code", iso);
            CalronoHelper.putSafe(country, "dialling_code", diallingCode);
            countries.add(country);
        }
        // Sorted by that localized name with plain String comparison, so case and accents affect
        // the order.
        Collections.sort(countries, (a, b) -> a.optString("country_name").compareTo(b.optString("country_name")));
        return new JSONArray(countries);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_codes_list);
        ListView list = findViewById(R.id.list);
        list.setAdapter(new CountryCodeAdapter(loadCountries()));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The country is read from the row view's tag under this key, not looked up in the
            // adapter by position.
            JSONObject country = (JSONObject) view.getTag(R.layout.rmb_add_expense);
            setResult(RESULT_OK, new Intent().putExtra("countryJson", country.toString()));
            finish();
        });
    }
}
