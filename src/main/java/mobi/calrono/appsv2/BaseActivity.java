package mobi.calrono.appsv2;

import org.json.JSONObject;

/**
 * An activity that shows one app under the current account: what the app's info and widgets tabs read from their host.
 */
public abstract class BaseActivity extends mobi.calrono.app.CalronoAccountsBaseActivity {
    public abstract String getAppName();

    public abstract JSONObject getAppJson();
}
