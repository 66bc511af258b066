/*
 * Shows one group's feed, with the group name, member count and logo in the toolbar and a
 * FeedsFragment in the body. onCreate binds views, styles the toolbar, reads the launch intent
 * (either a notification payload or explicit extras) and then observes the group's row in the
 * local Room database. The observer drives the rest of the screen. When the row is absent, or the
 * screen came from a notification, it fetches the group from the server and saves it, which makes
 * the observer fire again. Once a row is delivered it refreshes the header and attaches the feed
 * fragment on the first delivery only. fromNotification and firstLoad are shared between the
 * observer and the fetch callback.
 */
package mobi.calrono.app.feedsV2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.appsv2.FieldSource;
import mobi.calrono.appsv2.FieldSourceDefaults;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.CachedTheme;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsFeedsActivity extends BaseActivity implements FieldSource {

    /**
     * This stays null until the first group row arrives, so code that uses it must check for null.
     */
    FeedsFragment feedFragment;
    private String groupId;
    private String groupImage, groupName, groupType, searchKey;
    private int memberCount = 0;
    Toolbar toolbar;
    View searchResultSection;
    TextView searchLabel;
    Button clearSearchButton;
    EditText searchInput;
    CachedTheme themeConfig;
    /**
     * This is set by readIntent. While it is true, each observer delivery triggers a fetch instead
     * of rendering, and only a successful fetch clears it.
     */
    boolean fromNotification = false;
    /**
     * This ensures the feed fragment is attached once; later database updates only refresh the
     * header.
     */
    boolean firstLoad = true;
    private Handler handler = new Handler();
    /**
     * Picasso holds Target objects weakly, so this field keeps the target reachable until the
     * bitmap arrives.
     */
    private Target groupLogoTarget;

    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (feedFragment != null) {
                feedFragment.applySearchKey(searchInput.getText().toString());
            }
        }
    };

    /**
     * The toolbar exposes no logo view, so this scans its children for an AppCompatImageView whose
     * drawable is the very object just set and sizes it to 40dp square. The class check is exact,
     * so subclasses of AppCompatImageView are not matched.
     */
    private void applyLogoSize(Drawable logo) {
        for (int i = 0; i < contentHelper.getToolbar().getChildCount(); i++) {
            View child = contentHelper.getToolbar().getChildAt(i);

            if (child != null && child.getClass() == AppCompatImageView.class) {
                ImageView imageView = (ImageView) child;
                if (imageView.getDrawable() == logo) {
                    imageView.setAdjustViewBounds(true);
                    imageView.getLayoutParams().height = CalronoHelper.dpToPx(40, getApplicationContext());
                    imageView.getLayoutParams().width = CalronoHelper.dpToPx(40, getApplicationContext());
                }
            }
        }
    }

    /**
     * There are two launch paths. A notification supplies only the group id inside a JSON string
     * and forces the type to "group"; name, image and count stay unset until the database row
     * loads. Otherwise all values come from extras, and the member count defaults to 1. This needs
     * bindViews to have run, because it touches the search banner views.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent.getBooleanExtra("notification", false)) {
            fromNotification = true;
            JSONObject notificationData = CalronoHelper.parseJson(getIntent().getStringExtra("notification_data"));
            groupId = notificationData.optString("group_id");
            groupType = "group";
        } else {
            groupId = intent.getStringExtra("_id");
            groupType = intent.getStringExtra("type");
            groupName = intent.getStringExtra("name");
            memberCount = intent.getIntExtra("members", 1);
            groupImage = intent.getStringExtra("image");

            if (intent.hasExtra("search_key")) {
                String searchKey = intent.getStringExtra("search_key");
                this.searchKey = searchKey;

                // A blank key is still stored, but the "showing results" banner appears only for a
                // key with non-space text.
                if (searchKey != null && !searchKey.trim().equals("")) {
                    searchResultSection.setVisibility(View.VISIBLE);
                    searchLabel.setText(getString(R.string.showing_search_result_for) + " '" + searchKey + "'");
                }
            }
        }
    }

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        searchResultSection = findViewById(R.id.searchResultSection);
        searchLabel = (TextView) findViewById(R.id.searchLbl);
        clearSearchButton = (Button) findViewById(R.id.clearSearch);
    }

    /**
     * Request code 100 is matched in onActivityResult.
     */
    private void openGroupDetail(View v) {
        Intent intent = new Intent(GroupsFeedsActivity.this, GroupsDetailActivity.class);
        intent.putExtra("_id", groupId);
        // Global-search extras are sent only for a non-blank key, so clearing the search stops
        // them from being passed on.
        if (searchKey != null && !searchKey.trim().equals("")) {
            intent.putExtra("is_global_search", true);
            intent.putExtra("global_search_text", searchKey);
        }
        startActivityForResult(intent, 100);
    }

    /**
     * A null or blank message falls back to the generic network-not-available text.
     */
    private void showFetchError(String message) {
        if (message == null || message.trim().isEmpty()) {
            message = getString(R.string.network_not_available);
        }
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Offline, this only shows a toast and nothing retries. Online, a response with success=true
     * is mapped to a GroupModel and saved to the database, which fires the observer in
     * observeGroup. Any other response closes the screen.
     */
    private void fetchGroup() {
        if (NetworkUtils.isOnline(getApplicationContext())) {
            RetrofitFactory.createRetrofit(getApplicationContext()).create(ApiService.class).getGroup(groupId).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onNetworkError(IOException e) {
                    showFetchError(null);
                }

                @Override
                public void onFailure(Throwable e) {
                    showFetchError(e != null ? e.getLocalizedMessage() : null);
                }

                @Override
                public void onSuccess(ResponseBody response) {
                    JSONObject jsonResponse;
                    try {
                        jsonResponse = CalronoHelper.parseJson(response.string());
                    } catch (Exception ex) {
                        // An unreadable body becomes an empty object whose "success" is false, so
                        // the screen finishes.
                        jsonResponse = new JSONObject();
                    }

                    if (jsonResponse.optBoolean("success")) {
                        Gson gson = new Gson();
                        GroupModel model = gson.fromJson(jsonResponse.optJSONObject("result").toString(), GroupModel.class);
                        // The member count is read from result.count.members_count and stored on
                        // the model, overriding whatever Gson mapped.
                        model.setMember_count(jsonResponse.optJSONObject("result").optJSONObject("count").optInt("members_count"));
                        // The row is stamped with the current account id before saving.
                        model.setAccount_id(getAccountId());
                        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().saveGroup(model);
                        if (fromNotification) {
                            // Clearing the flag before the save's observer delivery lets that
                            // delivery render the group instead of fetching again.
                            fromNotification = false;
                        }
                    } else {
                        finish();
                    }
                }

                @Override
                public void onError(String error) {
                    showFetchError(error);
                }

            });
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    private void observeGroup() {
        // The LiveData is observed with this activity as lifecycle owner, so deliveries arrive on
        // the main thread and stop when the activity is destroyed.
        CalronoDBTools.getInstance(getApplicationContext()).getEventDao().observeGroupById(groupId).observe(this, new Observer<GroupModel>() {
            @Override
            public void onChanged(GroupModel groupModel) {
                if (fromNotification) {
                    fetchGroup();
                } else {
                    if (groupModel != null) {
                        groupName = groupModel.getName();
                        memberCount = groupModel.getMember_count();
                        groupImage = groupModel.getProfile_pic_thumbnail();

                        // The header is refreshed on every delivery, so edits saved elsewhere show
                        // up in the toolbar.
                        updateHeader();

                        if (firstLoad) {
                            showFeedFragment(groupModel);
                        }

                        firstLoad = false;
                    } else {
                        // not in the local database, fetch it from the server
                        fetchGroup();
                    }
                }
            }
        });
    }

    /**
     * Sets the title, plus a subtitle built by formatting count_members with memberCount (for
     * example 12). A null or empty image URL uses the built-in group icon. Any other URL is loaded
     * asynchronously, made circular and then set as the logo, and a failed load leaves the
     * existing logo in place.
     */
    private void updateHeader() {
        getContentHelper().getToolbar().setContentInsetStartWithNavigation(0);
        contentHelper.setStyledTitle(groupName);
        contentHelper.setUppercaseSubtitle(R.color.grey_text_clr, String.format(getString(R.string.count_members), memberCount));
        if (groupImage == null || groupImage.length() == 0) {
            Drawable d = getResources().getDrawable(R.drawable.ic_group);
            contentHelper.getToolbar().setLogo(d);
            applyLogoSize(d);
        } else {
            groupLogoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                    d.setCircular(true);
                    contentHelper.getToolbar().setLogo(d);
                    applyLogoSize(d);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // The load is asynchronous, so the logo is replaced only once onBitmapLoaded runs.
            Picasso.get().load(groupImage).into(groupLogoTarget);
        }

        // Tapping anywhere on the toolbar opens the group detail screen.
        getContentHelper().getToolbar().setOnClickListener(this::openGroupDetail);
    }

    private void showFeedFragment(GroupModel groupModel) {
        feedFragment = new FeedsFragment();
        Bundle b = new Bundle();
        b.putString("_id", groupId);
        b.putString("type", groupType);
        // Admins can always post. Other users can post only when their join status is "joined" and
        // the feed scope is "everyone". For example, a joined non-admin with any other scope gets
        // false, while an admin who has not joined gets true.
        b.putBoolean("newPost", groupModel.getAdmin() || (("joined".equals(groupModel.getJoin_status()) && "everyone".equals(groupModel.getFeed_create_scope()))));
        b.putString("search_key", searchKey);
        feedFragment.setArguments(b);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The fragment replaces anything in the holder under the tag "feed".
        trans.replace(R.id.holder, feedFragment, "feed");
        trans.commit();
    }

    /**
     * The click does nothing until the feed fragment exists. When it acts, it clears the
     * fragment's query, hides the banner and empties searchKey, so later detail intents carry no
     * search extras.
     */
    private void setupClearSearch() {
        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feedFragment != null) {
                    feedFragment.applySearchKey("");
                    searchResultSection.setVisibility(View.GONE);
                    searchKey = "";
                }
            }
        });
    }

    public void setupActionBar() {
        // The toolbar must be the support action bar before ToolbarStyler wraps it.
        setSupportActionBar(toolbar);
        themeConfig = CachedTheme.getInstance(getApplicationContext(), 1);
        contentHelper = new ToolbarStyler(toolbar, themeConfig);
        applyStatusBarStyle(themeConfig.surfaceColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the detail screen returns RESULT_OK for request 100, this screen closes as well.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_feeds);
        bindViews();
        setupActionBar();
        readIntent();
        observeGroup();
        setupClearSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.group_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The shared group_list menu is reused here, but its search action is hidden on this
        // screen.
        searchItem.setVisible(false);
        contentHelper.tintMenuIcons(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public String getScreenName() {
        return null;
    }

    /**
     * Each FieldSource method passes straight to a FieldSourceDefaults helper with this activity
     * as the source; the activity keeps no form state of its own.
     */
    @Override
    public boolean hasMoreFields() {
        return FieldSourceDefaults.isDirty(this);
    }

    @Override
    public boolean isEmptyForm() {
        return FieldSourceDefaults.isValid(this);
    }

    @Override
    public JSONArray getFieldList() {
        return FieldSourceDefaults.emptyFieldValues(this);
    }

    @Override
    public boolean containsField(String searchKeyword) {
        return FieldSourceDefaults.isFieldDisabled(this, searchKeyword);
    }
}
