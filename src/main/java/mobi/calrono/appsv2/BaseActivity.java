package mobi.calrono.appsv2;

import org.json.JSONObject;

/**
 * An activity that shows one app: what the app's info tab reads from its host.
 */
public abstract class BaseActivity extends mobi.calrono.app.BaseActivity {
    public abstract String getAppName();

    public abstract JSONObject getAppJson();
}
