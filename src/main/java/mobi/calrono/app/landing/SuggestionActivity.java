/*
 * Runs a paged onboarding flow in which the user picks items in interest categories, then people
 * and channels to follow, before reaching the landing screen. The payload comes through
 * ObjectStash under the "suggestionsDataUUID" extra. loadSuggestions fills the two
 * SuggestionAdapters and the category list, seeds selections with an empty list per category _id,
 * and then builds the pager. SuggestionPagerAdapter makes one page per category, followed by one
 * page per non-empty follow section. The menu's Next button moves forward only once the current
 * category has its minimum picks; on the last page, every category's selections are posted and the
 * landing screen opens on a cleared task.
 */
package mobi.calrono.app.landing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.R;
import mobi.calrono.app.feeds.PostToServerTask;
import mobi.calrono.app.feeds.ScalePageTransformer;
import mobi.calrono.app.feedsV2.FeedsApi;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.util.ObjectStash;
import mobi.calrono.appsv2.SuggestionFragment;
import mobi.calrono.appsv2.ToolbarStyler;
import mobi.calrono.appsv2.theme.TealTheme;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuggestionActivity extends BaseActivity {

    NonSwipeableViewPager viewPager;
    Toolbar toolbar;
    TealTheme suggestionState;
    /**
     * Filled by the pager adapter as it creates category pages. It is read by the current page
     * index to get minSelect and categoryName.
     */
    ArrayList<SuggestionFragment> pageFragments = new ArrayList<>();
    /**
     * Number of non-empty follow sections, from 0 to 2: one for users and one for channels.
     */
    int sectionCount = 0;
    ArrayList<JSONObject> suggestions = new ArrayList<>();
    TextView nextButton;
    /**
     * Maps each category _id to the ids picked in it. Only keys seeded by loadSuggestions are ever
     * added to, and each entry is posted as its own request.
     */
    HashMap<String, ArrayList<String>> selections = new HashMap<>();
    SuggestionAdapter userAdapter,channelAdapter;
    Queue<String> syncTaskQueue = new LinkedList<>();
    JSONObject suggestionData;

    /**
     * onCreate calls this only when the intent carries "suggestionsDataUUID"; the payload is read
     * from ObjectStash under that key, or from the saved state when the activity is recreated,
     * since the stash gives it out only once.
     */
    private void loadSuggestions(Bundle savedInstanceState){
        if (savedInstanceState != null && savedInstanceState.containsKey("suggestionsData")) {
            suggestionData = CalronoHelper.parseJson(savedInstanceState.getString("suggestionsData"));
        } else {
            suggestionData = (JSONObject) ObjectStash.take(getIntent().getStringExtra("suggestionsDataUUID"));
        }
        // A section counts only when its array is present and non-empty, so an empty users list
        // gets no page.
        if(suggestionData.optJSONArray("users") != null && suggestionData.optJSONArray("users").length() > 0){
            userAdapter.suggestions = suggestionData.optJSONArray("users");
            sectionCount++;
        }
        if(suggestionData.optJSONArray("channels") != null && suggestionData.optJSONArray("channels").length() > 0){
            channelAdapter.suggestions = suggestionData.optJSONArray("channels");
            sectionCount++;
        }
        if(suggestionData.has("suggestions")){
            JSONArray tempSuggestions = suggestionData.optJSONArray("suggestions");
            for(int x=0; x<tempSuggestions.length(); x++){
                suggestions.add(tempSuggestions.optJSONObject(x));
                selections.put(tempSuggestions.optJSONObject(x).optString("_id"), new ArrayList<String>());
            }

        }
        setupPager();
    }

    private void trackGetStarted(){
        JSONObject data = new JSONObject();
        // Records that onboarding started by posting to feeds/<accountId>/<userId>/get-started/
        // under the base url, using the accountDetails field inherited from BaseActivity.
        CalronoHelper.putSafe(data, "url", AppConstants.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/get-started/");
        new PostToServerTask(getApplicationContext(), 1, accountDetails.optString("accountId")).execute(data);
    }

    private void bindViews(){
        viewPager = findViewById(R.id.viewPager);
        ProgressBar loadingPb = findViewById(R.id.suggestionLoadingProgress);
        toolbar = findViewById(R.id.tool_bar);
    }

    private void openLandingPage(){
        Intent landingIntent = new Intent(this, CalronoLandingFragmentActivity.class);
        landingIntent.putExtra("accountDetailsDto",accountDetails.toString());
        landingIntent.putExtra("calronoLandingPage",true);
        // NEW_TASK with CLEAR_TASK removes this activity and everything below it, so Back from the
        // landing screen does not return to onboarding.
        landingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(landingIntent);
    }

    private void goToNextPage(){
        // Counts attached child views. setupPager sets the offscreen limit to the page total,
        // which keeps every page attached, so this count stands for the number of pages.
        int totalViews = viewPager.getChildCount();
        int nextView = viewPager.getCurrentItem()+1;
        if(totalViews > nextView){
            // Only category pages have an entry in pageFragments, so follow pages skip the minimum
            // check. For example, a category with minSelect 3 and two picks shows the toast and
            // stays on the same page.
            if(pageFragments.size() > viewPager.getCurrentItem()){
                if(selections.get(pageFragments.get(viewPager.getCurrentItem()).categoryId).size() >= pageFragments.get(viewPager.getCurrentItem()).minSelect)
                    viewPager.setCurrentItem(nextView, true);
                else
                    Toast.makeText(this, "Minimum " + pageFragments.get(viewPager.getCurrentItem()).minSelect + " " + pageFragments.get(viewPager.getCurrentItem()).categoryName + " needs to be selected", Toast.LENGTH_LONG).show();
            }else{
                viewPager.setCurrentItem(nextView, true);
            }
        }else{
            submitSelections();
        }
    }

    private void setupPager(){
        viewPager.setOffscreenPageLimit(sectionCount + suggestions.size());
        viewPager.setPageTransformer(true,new ScalePageTransformer());
        viewPager.setAdapter(new SuggestionPagerAdapter(getSupportFragmentManager()));
        if(suggestions.size() > 0){
            if(suggestions.size() > 0) {
                setTitle(getString(R.string.select) + " " + suggestions.get(0).optString("name"));
            }
            // pageFragments fills only as the pager creates pages, so it may still be empty here;
            // in that case the subtitle shows a page count instead of the minimum.
            if(pageFragments.size() > 0)
                toolbar.setSubtitle("Pick Minimum : " +pageFragments.get(0).minSelect);
            else
                toolbar.setSubtitle("1 of " + viewPager.getChildCount());
        }
    }

    private void submitSelections(){
        // Each category goes out as its own request, and the landing page opens straight after the
        // loop without waiting for any response.
        for (Map.Entry<String, ArrayList<String>> category : selections.entrySet()) {
            postSelection(category.getKey(), category.getValue());
        }
        openLandingPage();
    }

    private void updateNextButton(){
        // With one follow section and no categories, the first page is also the last, and
        // onPageSelected does not run for the initial page, so the button text and title are set
        // here instead.
        if( sectionCount == 1 && suggestions.size() == 0){
            nextButton.setText("Get Started");
            updateSectionTitle();
        }
    }

    private void updateSectionTitle(){
        if(userAdapter.suggestions != null && userAdapter.suggestions.length() > 0)
            setTitle( "Select Users");
        else
            setTitle("Select Channels");
    }

    @Override
    public String getScreenName() {
        return AppConstants.ModuleKeys.calronoModule;
    }

    /**
     * Page order is category pages first, then follow pages. Example: 3 categories and both
     * sections give getCount() = 5, with pages 0-2 as categories, 3 as users and 4 as channels.
     */
    class SuggestionPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public SuggestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return sectionCount + suggestions.size();
        }

        @Override
        public Fragment getItem(int position) {
            // getCount() - sectionCount equals suggestions.size().
            if(position < (getCount()-sectionCount) ){
                SuggestionFragment p = new SuggestionFragment();
                p.loadCategory(suggestions.get(position));
                pageFragments.add(p);
                return p;
            }else if( position == (getCount()-sectionCount) ){
                GroupItem s = new GroupItem();
                if(sectionCount == 1 && userAdapter.suggestions != null && userAdapter.suggestions.length() > 0){
                    s.usersMode = true;
                }else if(sectionCount == 1){
                    s.usersMode = false;
                }else{
                    s.usersMode = true;
                }
                return s;
            }else{
                GroupItem s = new GroupItem();
                s.usersMode = false;
                return s;
            }
        }
    }

    public void setupToolbar(){
        suggestionState = new TealTheme(getApplicationContext());
        contentHelper = new ToolbarStyler(toolbar, suggestionState);
            setSupportActionBar(toolbar);
            applyStatusBarStyle(suggestionState.surfaceColor);
    }

    /**
     * Synchronized on the activity; a category id that loadSuggestions did not seed is ignored
     * rather than added.
     */
    public synchronized void removeSelection(String categoryid, String selection){
        if(selections.get(categoryid) == null)
            return;
        selections.get(categoryid).remove(selection);
    }

    /**
     * Same rules as removeSelection: synchronized, and a category id that was never seeded is
     * ignored.
     */
    public synchronized void addSelection(String categoryid, String selection){
        if(selections.get(categoryid) == null)
            return;
        selections.get(categoryid).add(selection);
    }

    private void postSelection(String category, ArrayList<String> selections){
        // Builds a multipart form with one "bulkData" field holding the category id mapped to its
        // picks; for example, category c1 with picks a and b sends {"c1":["a","b"]}. The callbacks
        // do nothing, so the outcome of the request is not acted on.
        JSONObject selection = new JSONObject();
        JSONArray tempSlections = new JSONArray();
        for(int i=0; i< selections.size(); i++){
            tempSlections.put(selections.get(i));
        }
        CalronoHelper.putSafe(selection, category, tempSlections);
        FeedsApi followFeed = RetrofitFactory.createRetrofit(getApplicationContext()).create(FeedsApi.class);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM) ;
        builder.addFormDataPart("bulkData", selection.toString());
        MultipartBody requestBody = builder.build();
        followFeed.getSocialInterests(requestBody).enqueue(new Callback<JsonElement>() {
            @Override
            public void onSuccess(JsonElement jsonObject) {
                //successfully submitted data
            }

            @Override
            public void onFailure(Throwable t) {

            }

            @Override
            public void onNetworkError(IOException e) {

            }

            @Override
            public void onError(String s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back on the first page opens the landing screen and then finishes this activity; on any
        // other page it steps back one page.
        if(viewPager.getCurrentItem()==0){
            openLandingPage();
            super.onBackPressed();
        }
        else{
            viewPager.setCurrentItem(viewPager.getCurrentItem()-1,true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sugestion_activity);
        bindViews();
        setupToolbar();
        trackGetStarted();
        userAdapter = new SuggestionAdapter(this, new JSONArray(), true);
        channelAdapter = new SuggestionAdapter(this, new JSONArray(), false);
        if(getIntent().hasExtra("suggestionsDataUUID")){
            loadSuggestions(savedInstanceState);
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int position) {
                    // position is zero-based, so position+1 equal to the page count marks the last
                    // page; for example, position 4 of 5 pages shows "Get Started".
                    int newPosition = position+1;
                    if(newPosition == viewPager.getChildCount())
                        nextButton.setText("Get Started");
                    else
                        nextButton.setText("Next");
                    if(position < suggestions.size()) {
                        toolbar.setSubtitle("Pick Minimum : " + pageFragments.get(position).minSelect);
                    }else{
                        toolbar.setSubtitle(newPosition + " of " + viewPager.getChildCount());
                    }
                    if(position < suggestions.size()) {
                        setTitle(getString(R.string.select) + " " + suggestions.get(position).optString("name"));
                    }else if(position == suggestions.size() ){
                        if(sectionCount == 1){
                            updateSectionTitle();
                        }else
                            setTitle( "Select Users");
                    }else{
                        setTitle( "Select Channels");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        else{
            // Without the stash key there is nothing to show, so the activity ends at once with
            // result code 181.
            setResult(181,new Intent());
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a payload that was actually loaded is saved, and loadSuggestions reads this copy
        // first on recreation.
        if (suggestionData != null)
            outState.putString("suggestionsData", suggestionData.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        MenuItem doneButton = menu.findItem(R.id.action_done);
        // nextButton is assigned only here, once the options menu inflates; the code that later
        // changes its text relies on this having run.
        nextButton = (TextView) doneButton.getActionView().findViewById(R.id.menuItemText);
        nextButton.setText(getString(R.string.next));
        nextButton.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.calrono_blue));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextPage();
            }
        });
        getContentHelper().setStyledTitle(getString(R.string.connect));
        getContentHelper().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.setSubtitleTextColor(androidx.core.content.ContextCompat.getColor(SuggestionActivity.this, R.color.colorDarkGray));
        toolbar.setSubtitleTextAppearance(this, R.style.ToolbarSubtitleAppearance);
        // Runs last so that any text it sets overrides the default "Next" set above.
        updateNextButton();
        return true;
    }
}
