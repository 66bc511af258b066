package mobi.calrono.app.misdashboard;

import android.os.Bundle;
import android.widget.TextView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * One critical number on its own screen, opened from a dashboard card or the my-day dashboard
 * row. The entry comes as JSON under "source", titled with "dashboard_name".
 */
public class FullScreenCritical extends BaseActivity {

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_screen_critical);
        setTitle(getIntent().getStringExtra("dashboard_name"));
        JSONObject source = CalronoHelper.parseJson(getIntent().getStringExtra("source"));
        String value = source.optJSONObject("data") != null ? source.optJSONObject("data").optString("value") : "";
        // The unit goes before the value with pos "prepend", after it otherwise, as on the card.
        JSONObject unit = source.optJSONObject("unit");
        if (unit != null) {
            value = unit.optString("pos").equals("prepend") ? unit.optString("value") + " " + value : value + " " + unit.optString("value");
        }
        ((TextView) findViewById(R.id.amount)).setText(value);
        ((TextView) findViewById(R.id.name)).setText(source.optString("name"));
        ((TextView) findViewById(R.id.subname)).setText(source.optString("sub_name").toUpperCase());
    }
}
