/*
 * Backs a paged channel list for one filter. Rows come from Room through createDataSourceFactory
 * and reach the UI as pagedList, which switchMap rebuilds each time query changes. Boundary
 * callbacks call fetchChannels to pull more rows from the server. buildRequestBody uses offset,
 * lastRequestedOffset, lastQuery and queryChanged to skip repeat requests. The reply goes through
 * ChannelFetchCallback and ChannelResponseTask, which write rows to the database and advance
 * offset. The paged list is first built by loadInitialIfNeeded after the first reset fetch ends,
 * or directly by initSearchPagedList.
 */
package mobi.calrono.app.feedsV2;

import okhttp3.MultipartBody;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class ChannelFeedViewModel extends ViewModel {

    /**
     * Null until initPagedList or initSearchPagedList runs; each assigns a new switchMap result,
     * so observers must attach after that call.
     */
    public LiveData<PagedList<ChannelModel>> pagedList;

    /**
     * Its name picks the DAO query, the request "type" and the storage type, and its id scopes the
     * stored rows.
     */
    TagSelection filter;

    /**
     * Stays null until the first reset fetch finishes or fails; loadInitialIfNeeded relies on that
     * null to build the paged list only once, then sets "initialLoading".
     */
    MutableLiveData<String> networkState = new MutableLiveData<>();
    LiveData<ItemKeyedDataSource<String, ChannelModel>> queryResults = new MutableLiveData<>();

    /**
     * Current search text; each new value rebuilds pagedList through switchMap, and
     * buildRequestBody compares it with lastQuery.
     */
    public MutableLiveData<String> query = new MutableLiveData<>();

    /**
     * Server cursor for the next page; ChannelResponseTask writes it from "pagination" or
     * "seq_id", and it is zeroed on reset or a query change.
     */
    int offset = 0;
    /**
     * Offset of the last request sent; while offset still equals it, buildRequestBody returns null
     * so the same page is not requested twice.
     */
    int lastRequestedOffset = 0;

    String lastQuery = "";
    /**
     * True for the first request of a new query, which makes ChannelResponseTask replace stored
     * rows instead of appending to them.
     */
    boolean queryChanged = false;

    /**
     * Set by ChannelResponseTask when the fetch was started with markLoaded true.
     */
    boolean channelsLoaded = false;

    public ChannelFeedViewModel(TagSelection filter) {
        this.filter = filter;
    }

    /**
     * Picks the Room query by filter name. following, suggested and admin use the search variant
     * when query holds non-empty text, while tags and global_search ignore the query. The flag
     * argument evaluates to 1 in the following case and 0 in the suggested case. Any other name
     * returns null.
     */
    private DataSource.Factory<Integer, ChannelModel> createDataSourceFactory () {
        switch(filter.name){
            case "following":
                return (query != null && query.getValue()!=null && !query.getValue().equals("")) ? CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().searchFollowingChannels("following".equals(filter.name) ? 1 : 0,query.getValue(), filter.getId(), "channel"):CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getFollowingChannels("following".equals(filter.name) ? 1 : 0,filter.getId(), "channel");
            case "suggested":
                return (query != null && query.getValue()!=null && !query.getValue().equals("")) ? CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().searchSuggestedChannels("following".equals(filter.name) ? 1 : 0,query.getValue(), filter.getId(), "channel"):CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getSuggestedChannels("following".equals(filter.name) ? 1 : 0,filter.getId(), "channel");
            case "admin":
                return (query != null && query.getValue()!=null && !query.getValue().equals("")) ? CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().searchAdminChannels(filter.getId(), "admin",query.getValue()):CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getAdminChannels(filter.getId(), "admin");
            case "tags":
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getTaggedChannels(filter.getId(), "tags");
            case "global_search":
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getGlobalSearchChannels(filter.getId(), "channel");
        }
        return null;
    }

    /**
     * Loads pages of 100 rows and fetches the next page once the view is within 30 rows of the
     * end; with placeholders off the list holds only loaded rows.
     */
    private PagedList.Config createPagedListConfig(){
        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setPageSize(100);
        builder.setPrefetchDistance(30);
        builder.setEnablePlaceholders(false);
        return builder.build();
    }

    /**
     * Builds a paged list over the database without a boundary callback, so neither reaching the
     * end nor an empty result starts a server fetch.
     */
    private LiveData createSearchPagedList(String key){
        if(key == null || key.equals("") || key.equals("%%")){
            LivePagedListBuilder builder = new LivePagedListBuilder(createDataSourceFactory(),createPagedListConfig());
            LiveData livePageList = builder.build();
            return livePageList;
        }else{
            LivePagedListBuilder builder = new LivePagedListBuilder(createDataSourceFactory(),createPagedListConfig());
            LiveData livePageList = builder.build();
            return livePageList;
        }
    }

    /**
     * Called by switchMap for each query value. Both branches fetch the next server page, with
     * reset false, when the last stored row is shown. Only the branch for a real query (not null,
     * empty or "%%") also fetches when the database has no rows, passing markLoaded true when the
     * trimmed query is non-empty.
     */
    private LiveData buildPagedList(String query){
        if(query != null && !query.equals("") && !query.equals("%%")){
            LivePagedListBuilder builder = new LivePagedListBuilder(createDataSourceFactory(),createPagedListConfig());
            builder.setBoundaryCallback(new PagedList.BoundaryCallback(){
                @Override
                public void onItemAtEndLoaded(@NonNull Object itemAtEnd) {
                    super.onItemAtEndLoaded(itemAtEnd);
                    fetchChannels(false,false);
                }

                @Override
                public void onItemAtFrontLoaded(@NonNull Object itemAtFront) {
                    super.onItemAtFrontLoaded(itemAtFront);
                }

                @Override
                public void onZeroItemsLoaded() {
                    super.onZeroItemsLoaded();
                    fetchChannels((ChannelFeedViewModel.this.query.getValue() != null && !ChannelFeedViewModel.this.query.getValue().trim().equals("")),false);
                }
            });
            LiveData livePageList = builder.build();
            return livePageList;
        }else{
            LivePagedListBuilder builder = new LivePagedListBuilder(createDataSourceFactory(),createPagedListConfig());
            builder.setBoundaryCallback(new PagedList.BoundaryCallback(){
                @Override
                public void onItemAtEndLoaded(@NonNull Object itemAtEnd) {
                    super.onItemAtEndLoaded(itemAtEnd);
                    fetchChannels(false,false);
                }

                @Override
                public void onItemAtFrontLoaded(@NonNull Object itemAtFront) {
                    super.onItemAtFrontLoaded(itemAtFront);
                }

                @Override
                public void onZeroItemsLoaded() {
                    super.onZeroItemsLoaded();
                }
            });
            LiveData livePageList = builder.build();
            return livePageList;
        }
    }

    // Returns null when neither the query nor the paging offset changed since the last request
    private JSONObject buildRequestBody(boolean reset){

        JSONObject requestBody = new JSONObject();

        // A reset zeroes the cursor before the query check, so a reset request always passes the
        // test below.
        if(reset){
            offset = 0;
            lastRequestedOffset = 0;
        }

        //handling query changes
        if(query.getValue() != null && !query.getValue().equals("")){
            // global_search sends the text as "name"; every other filter sends it as "phrase".
            CalronoHelper.putSafe(requestBody, filter.getName().equals("global_search")?"name":"phrase", query.getValue());

            // If the text differs from lastQuery, resetPaging zeroes both offsets and sets
            // queryChanged; the same text clears queryChanged so later pages append. Example:
            // lastQuery "" and query "cafe" give offset 0, queryChanged true and lastQuery "cafe".
            if(!lastQuery.equals(query.getValue())) {
                resetPaging(query.getValue(),true);
            }else{
                queryChanged = false;
            }
        }else{
            // Clearing the text also counts as a query change and restarts paging.
            if(!lastQuery.equals("")) {
                resetPaging("",true);
            }else{
                queryChanged = false;
            }
        }

        // Example: after a reply offset is 40 and lastRequestedOffset is 20, so the request goes
        // out with offset 40 and lastRequestedOffset becomes 40. A second end-of-list call before
        // the next reply finds 40 == 40 and gets null.
        if(reset || queryChanged || offset != lastRequestedOffset){
            lastRequestedOffset = offset;
        }else{
            return null;
        }

        // global_search pages by seq_id and sends no type, limit or pins.
        if(filter.getName().equals("global_search")) {
            CalronoHelper.putSafe(requestBody, "search", "channel");
            CalronoHelper.putSafe(requestBody, "seq_id", offset);
        }else{
            // The tags filter asks for type "all"; other filters send their own name as the type.
            if(filter.getName().equals("tags"))
                CalronoHelper.putSafe(requestBody, "type", "all");
            else
                CalronoHelper.putSafe(requestBody, "type", filter.getName());
            CalronoHelper.putSafe(requestBody, "offset", offset);
            CalronoHelper.putSafe(requestBody, "limit", 20);
            if(filter.getPins()!=null) {
                CalronoHelper.putSafe(requestBody,"pins",filter.getPins());
            }
        }

        return requestBody;
    }

    /**
     * Moves the cursor back to the first page and makes query the new baseline; the reset argument
     * becomes queryChanged.
     */
    private void resetPaging(String query, boolean reset){
        offset = 0;
        lastRequestedOffset = 0;
        lastQuery = query;
        queryChanged = reset;
    }

    /**
     * Only a reset call made while networkState is still null does anything. It builds the paged
     * list before setting the state, so an observer reacting to the state finds pagedList already
     * assigned.
     */
    final void loadInitialIfNeeded(boolean reset) {
        if(reset){
            if(networkState.getValue() == null) {
                initPagedList();
                networkState.setValue("initialLoading");
            }
        }
    }

    /**
     * switchMap drops the previous paged list each time query emits and passes on the one
     * buildPagedList returns.
     */
    private void initPagedList() {
        pagedList = Transformations.switchMap(query, s -> {
            return buildPagedList(s);
        });
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    /**
     * markLoaded and reset are carried in the callback for ChannelResponseTask. A null body means
     * there is nothing new to request, so no call is made.
     */
    public void fetchChannels(boolean markLoaded, boolean reset) {

        JSONObject requestBody = buildRequestBody(reset);

        if(requestBody == null)
            return;

        Log.v("Request params ------ ",requestBody.toString());

        MultipartBody.Builder bulkDataBuilder = new MultipartBody.Builder();
        bulkDataBuilder.setType(MultipartBody.FORM);
        // The whole JSON body is sent as one multipart form field named "bulkData".
        bulkDataBuilder.addFormDataPart("bulkData",requestBody.toString());
        MultipartBody bulkData = bulkDataBuilder.build();

        // global_search calls searchFeeds and every other filter calls getChannels; either reply
        // goes to ChannelFetchCallback.
        FeedsApi apiService = RetrofitFactory.createRetrofit(CalronoApplication.getInstance().getApplicationContext()).create(FeedsApi.class);

        (filter.getName().equals("global_search") ? apiService.searchFeeds(bulkData) : apiService.getChannels(bulkData))
                .enqueue(new ChannelFetchCallback(this,reset,markLoaded));

    }

    /**
     * Works like initPagedList, but each list comes from createSearchPagedList, which has no
     * boundary callback, so only rows already stored appear.
     */
    void initSearchPagedList() {
        pagedList = Transformations.switchMap(query, s -> {
            return createSearchPagedList(s);
        });
    }
}
