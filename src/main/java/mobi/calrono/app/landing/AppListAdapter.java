/*
 * Shows the apps available to an account as a list of rows and opens the matching screen when a
 * row is tapped. The JSON list that callers fill through getItemList feeds getView, which shows
 * each app's name, a two-letter label drawn with a gradient, and an icon loaded in the background
 * that hides the label once it arrives. Each app keeps the same gradient across rebinds, because
 * the gradient index is written back into its JSON object. A tap stores nothing but the row's
 * position on the label view; launchApp reads that position 300 ms later and picks an activity
 * from the app's code.
 */
package mobi.calrono.app.landing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mobi.calrono.app.MemberDirectory.MemberDirectory;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.Feed1Activity;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.inventory.InventoryActivity;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.tripmeter_v2.TripMeterV2Main;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.TransitionUtil;
import mobi.calrono.appsv2.AppFieldDisplyActivity;
import mobi.calrono.appsv2.theme.tabs.FontProvider;

import org.json.JSONObject;

public class AppListAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Built by initGradients with one entry per pair in gradientColors. The txtColor value stored
     * in each app object is an index into this array.
     */
    private Shader[] colorGradients;
    FontProvider fontManager;
    private String accountDetails;
    /**
     * The adapter never adds to this list itself; callers fill it through getItemList, and row
     * positions index straight into it.
     */
    private final List<JSONObject> appList = new ArrayList<>();

    /**
     * Seven two-colour pairs, all starting from the same first colour, so only the end colour
     * varies between labels.
     */
    private final int[][] gradientColors = new int[][]{
            {
                    Color.rgb(47, 149, 150),
                    Color.rgb(0, 0, 0)
            }, {
            Color.rgb(47, 149, 150),
            Color.rgb(150, 168, 35)
    }, {
            Color.rgb(47, 149, 150),
            Color.rgb(186, 141, 162)
    },
            {
                    Color.rgb(47, 149, 150),
                    Color.rgb(241, 142, 124)
            },
            {
                    Color.rgb(47, 149, 150),
                    Color.rgb(242, 133, 52)
            },
            {
                    Color.rgb(47, 149, 150),
                    Color.rgb(43, 59, 137)
            },
            {
                    Color.rgb(47, 149, 150),
                    Color.rgb(113, 37, 137)
            }
    };

    /**
     * Constructor
     */
    public AppListAdapter(Activity activity, String accountDetails) {
        this.activity = activity;
        // Must run before any getView or randomGradient call, since both index colorGradients.
        initGradients();
        fontManager = FontProvider.getInstance(this.activity.getApplicationContext());
        this.accountDetails = accountDetails;
    }

    private List<JSONObject> getItems() {
        return appList;
    }

    // Launches selected app
    private void launchApp(View v) {
        // getView stored the row's position as the label's tag, so this resolves to the app bound
        // to the row at the time of launch, not at the time of the click.
        JSONObject appDetails = getItems().get((Integer) v.findViewById(R.id.defText).getTag());
        String appId = appDetails.optString("_id");
        String appCode = appDetails.optString("app_code", null);

        Intent appActivity;
        // The first match wins. Every branch tests app_code except feeds, which tests _id. A
        // missing app_code defaults to null, so only the feeds test or the custom-app fallback can
        // match it.
        if ("attendance".equals(appCode)) {
            appActivity = new Intent(activity, AttendanceMainActivity.class);
        }
        else if ("leaves".equals(appCode)) {
            appActivity = new Intent(activity, LeaveLandingActivity.class);
        }
        else if ("feeds".equals(appId)) {
            appActivity = new Intent(activity, Feed1Activity.class);
            appActivity.putExtra("type", "all");
        }
        else if ("trip_meter".equals(appCode)) {
            appActivity = new Intent(activity, TripMeterV2Main.class);
        }
        else if ("inventory".equals(appCode)) {
            appActivity = new Intent(activity, InventoryActivity.class);
            appActivity.putExtra("appId", appId);
            appActivity.putExtra("source", "inventory");
            appActivity.putExtra("standardApp", true);

        }else if("projects".equals(appCode)){
            appActivity = new Intent(activity, ProjectsLandingActivity.class);
            // Projects falls back to "NA" when appname is missing, the members directory to an
            // empty string.
            appActivity.putExtra("app_name", appDetails.optString("appname", "NA"));
        } else if("members_directory".equals(appCode)){
            appActivity = new Intent(activity, MemberDirectory.class);
            appActivity.putExtra("app_name", appDetails.optString("appname", ""));
        }
        else {
            // Launch as a custom app
            appActivity = new Intent(activity, AppFieldDisplyActivity.class);
            appActivity.putExtra("appId", appId);
            appActivity.putExtra("customApp", true);
            appActivity.putExtra("app_name", appDetails.optString("appname"));
        }

        // Every branch reaches this line, so every launched screen receives the account details
        // string.
        appActivity.putExtra("accountDetailsDto", accountDetails);
        activity.startActivity(appActivity);
        // The transition is applied after startActivity, so the slide animates the switch to the
        // new screen.
        TransitionUtil.slideRightToCenter(activity);
    }

    // Wait for calling launch app method
    private void scheduleLaunch(final View v) {
        // Delays the launch by 300 ms on the view's thread; launchApp reads the position tag only
        // when it runs.
        v.postDelayed(() -> launchApp(v), 300);
    }

    // Loads the app icon
    private void loadIcon(String imageUrl, final ImageView imageView, final TextView textPlaceHolder) {
        // Load image via Picasso and perform action according to result
        ImageLoader.loadThumbnailWithCallback(imageUrl, imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Only a successful load hides the letter placeholder; on error it stays visible,
                // because getView showed it before the load began.
                textPlaceHolder.setVisibility(View.GONE);
            }

            @Override
            public void onError( Exception ex ) {

            }
        });
    }

    // Fetches random gradient to apply to icon label
    public Shader randomGradient(JSONObject app) {
        // With seven gradients the index falls in 0..6; storing it, for example 4, as txtColor
        // makes later binds of this app take the saved branch in getView and reuse the same
        // gradient.
        int index = new Random().nextInt(colorGradients.length);
        CalronoHelper.putSafe(app, "txtColor", index);
        return this.colorGradients[index];
    }

    public List<JSONObject> getItemList(){
        return appList;
    }

    @Override
    public int getCount() {
        return (getItems() == null) ? 0 : getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // View holder pattern
    private class ViewHolder {
        TextView name;
        TextView defText;
        ImageView imageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater mInflater = LayoutInflater.from(activity);
            // The layout is inflated without a parent, so its root layout parameters are not
            // resolved against the list.
            rowView = mInflater.inflate(R.layout.list_app, null);

            holder.name = (TextView) rowView.findViewById(R.id.textView1);
            holder.defText = (TextView) rowView.findViewById(R.id.defText);

            holder.imageView = (ImageView) rowView.findViewById(R.id.imageView1);
            // The else branch casts this tag back, so every row created here has to carry its
            // holder.
            rowView.setTag(holder);
            holder.name.setTypeface(fontManager.getRegularFont());
        } else {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        }

        JSONObject jsonObject = getItems().get(position);
        String appName = jsonObject.optString("appname");

        String appNameWithBreak = "";
        // "payroll" becomes "Payroll" followed by a newline; a name of one character or fewer
        // leaves the text as just the newline.
        if (appName.length() > 1)
            appNameWithBreak = appName.substring(0, 1).toUpperCase() + appName.substring(1);
        holder.name.setText(appNameWithBreak + "\n");
        holder.defText.setTag(position);  // Saving reference to be used in scheduled launch
        rowView.setOnClickListener(getClickListener());

        if (appName.length() > 1) {
            // "A " has length 2 but trims to 1, so the label is "A"; "payroll" gives "PA".
            if (appName.trim().length() == 1) {
                holder.defText.setText(appName.substring(0, 1).toUpperCase());
            } else {
                holder.defText.setText(appName.substring(0, 2).toUpperCase());
            }
        }

        // Applying color gradient
        if (jsonObject.has("txtColor")) {
            // Reuses the index saved by randomGradient so the colour stays stable when rows are
            // recycled.
            holder.defText.getPaint().setShader(colorGradients[jsonObject.optInt("txtColor")]);
        } else {
            holder.defText.getPaint().setShader(randomGradient(jsonObject));
        }

        String icon = jsonObject.optString("icon");
        // Reset on every bind because a recycled row may have had its placeholder hidden by an
        // earlier successful icon load.
        holder.defText.setVisibility(View.VISIBLE);
        if (!icon.equals("")) {
            loadIcon(icon, holder.imageView, holder.defText);
        } else {
            // Clears the bitmap so a recycled row does not keep the previous app's icon.
            holder.imageView.setImageBitmap(null);
        }

        return rowView;
    }

    // Initializes linear gradients
    public void initGradients() {
        colorGradients = new Shader[gradientColors.length];

        for (int i = 0; i < gradientColors.length; i++) {
            float[] linearPositions = new float[2];

            // Setting linear positions for gradients
            for (int j = 0; j < 2; j++) {
                // With two stops this divides j by 1, giving positions 0 and 1, the start and end
                // of the gradient.
                linearPositions[j] = j * 1f / (2 - 1);
            }

            // Vertical gradient from y=0 to y=2; CLAMP paints everything below y=2 in the end
            // colour, so most of the label shows the second colour of the pair.
            LinearGradient linearGradient = new LinearGradient(
                    0,
                    0,
                    0,
                    2,
                    gradientColors[i],
                    linearPositions,
                    Shader.TileMode.CLAMP
            );

            colorGradients[i] = linearGradient;
        }
    }

    public View.OnClickListener getClickListener() {
        // Every row gets this listener, so taps always go through the 300 ms delay in
        // scheduleLaunch.
        return v -> scheduleLaunch(v);
    }
}
