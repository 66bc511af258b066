package mobi.calrono.app;

import android.os.Bundle;

import mobi.calrono.app.helpers.CalronoHelper;

import org.json.JSONObject;

/**
 * Base of the screens that host an account's tabs (the landing page). accountDetailsDTOJson holds
 * the account handed in as the "accountDetailsDto" extra, or null when none was handed in.
 */
public abstract class CalronoAccountsBaseActivity extends BaseActivity {
    public JSONObject accountDetailsDTOJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dto = getIntent().getStringExtra("accountDetailsDto");
        accountDetailsDTOJson = dto == null || dto.isEmpty() ? null : CalronoHelper.parseJson(dto);
    }
}
