/*
 * Wall feed for one account, backed by Room. feedsOffline pages cached rows from
 * getWallFeeds(accountId), 20 at a time, prefetching 10 ahead. When the last cached row is
 * reached, the boundary callback asks FeedsRequest for the server page after that row's seq_id. A
 * successful page is written to the database, and Room pages it in. When isFirstTime is true, a
 * page is instead published on feedsOnline. refreshFeedWithNewPosts then swaps the cached rows for
 * it and adds a "newPost" marker row.
 */
package mobi.calrono.app.feedsV2.models;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonElement;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.List;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.FeedRequestParams;
import mobi.calrono.app.feedsV2.FeedsCallback;
import mobi.calrono.app.feedsV2.FeedsDataSourceFactory;
import mobi.calrono.app.feedsV2.FeedsRequest;
import mobi.calrono.app.feedsV2.FeedsViewModelBase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class FeedsViewModel extends FeedsViewModelBase implements FeedsCallback {


    LiveData<ItemKeyedDataSource<String, Feeds>> liveDataSource = new MutableLiveData<>();
    public LiveData<ItemKeyedDataSource<String, Feeds>> liveDataSourceOnline = new MutableLiveData<>();
    public MutableLiveData<String> id = new MutableLiveData<>();
    public MutableLiveData<String> initialOnlineDataLoaded = new MutableLiveData<>();
    String accountId;
    MutableLiveData<String> networkState = new MutableLiveData<>();
    public MutableLiveData<List<Feeds>> feedsOnline = new MutableLiveData<>();
    public LiveData<PagedList<Feeds>> feedsOffline;
    FeedsDataSourceFactory itemDataSourceFactory;
    /**
     * When true, handleSuccessResponse publishes the page on feedsOnline instead of storing it. It
     * is cleared when the end of the list is reached and after a refresh, and nothing in this
     * class sets it back to true.
     */
    public boolean isFirstTime = false;

    public FeedsViewModel(String accountId) {
        this.accountId = accountId;
        // Must run before the pager is built, because the boundary callback calls feedsRequest.
        prepareRequestParams();
        DataSource.Factory dataSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getWallFeeds(accountId);
        PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
        configBuilder.setPageSize(20);
        configBuilder.setPrefetchDistance(10);
        configBuilder.setEnablePlaceholders(false);
        PagedList.Config config = configBuilder.build();
        LivePagedListBuilder pager = new LivePagedListBuilder(dataSourceFactory, config);
        pager.setBoundaryCallback(new PagedList.BoundaryCallback() {
                    @Override
                    public void onItemAtEndLoaded(Object itemAtEnd) {
                        super.onItemAtEndLoaded(itemAtEnd);
                        Feeds feeds = (Feeds) itemAtEnd;
                        Log.v("feeds-test_", "onItemAtEndLoaded" + feeds.getSeq_id());
                        // Reaching the end clears isFirstTime, so the page fetched next goes into
                        // the database.
                        isFirstTime = false;
                        if (itemAtEnd != null) {
                            // Matches the seq_id given to the marker row in
                            // refreshFeedWithNewPosts, so no fetch starts from that row. The
                            // seq_id is read before the null check above, so a null item fails
                            // here first.
                            if (!feeds.getSeq_id().equals("zzzzzzzzzzzzzzz")) {
                                // A fetch happens only when FeedViewUtils.isDifferent reports true
                                // for the row's id and temp_id.
                                if (FeedViewUtils.isDifferent(feeds.getId(), feeds.getTemp_id())) {
                                    // The cursor is the row's seq_id, which is the same field
                                    // FeedsRequest picks for type "all" after a page.
                                    feedsRequest.fetchAfter((feeds).getSeq_id());
                                }
                            }
                        }

                    }

                    @Override
                    public void onItemAtFrontLoaded(Object itemAtFront) {
                        super.onItemAtFrontLoaded(itemAtFront);
                        Log.v("feeds-test_", "onItemAtFrontLoaded");
                    }

                    @Override
                    public void onZeroItemsLoaded() {
                        super.onZeroItemsLoaded();
                        Log.v("feeds-test_", "onZeroItemsLoaded");

                    }
                }
        );
        feedsOffline = pager.build();
    }

    private void prepareRequestParams() {
        // A null value with type "all" means the request data holds only the type and, when
        // present, seq_id.
        FeedRequestParams params = new FeedRequestParams(null, "all");
        // The URL travels inside the request JSON as its "url" field.
        params.setUrl(AppConstants.baseUrl + "feeds/wall/");
        feedsRequest = new FeedsRequest(CalronoApplication.getInstance().getApplicationContext(), params, this);

    }

    public LiveData<PagedList<Feeds>> getData() {
        return feedsOffline;
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    /**
     * While isFirstTime is set, the list, which may be null, goes straight to feedsOnline.
     * Otherwise a non-null list is inserted through the DAO, and the paged query picks it up.
     */
    @Override
    public void handleSuccessResponse(JsonElement jsonResponse, List<Feeds> result) {
        if (isFirstTime) {
            feedsOnline.setValue(result);
        } else {
            if (result != null) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeeds(result);
            }
        }
    }

    /**
     * Failures leave both the database and the LiveData untouched, and nothing retries.
     */
    @Override
    public void handleError(String response) {

    }

    public void handleSuccessPaginatedResponse(JsonElement jsonResponse, List<Feeds> result) {

    }


    /**
     * Acts only when feedsOnline holds a list. It replaces the account's cached feeds with that
     * list, then inserts a marker row of type "newPost". The marker gets a random UUID id, the
     * current user as owner, and the marker seq_id. feedsOnline is cleared afterwards, so a second
     * call does nothing until another online page arrives.
     */
    public void refreshFeedWithNewPosts() {
        if (feedsOnline != null) {
            if (feedsOnline.getValue() != null) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().replaceFeeds(feedsOnline.getValue(), accountId);
                Feeds item = new Feeds();
                item.setType("newPost");
                item.setId(UUID.randomUUID().toString());
                item.setAccount_id(accountId);
                JSONObject json = FeedViewUtils.buildUserJson(CalronoApplication.getInstance().getApplicationContext(), FeedViewUtils.getCurrentAccountId(CalronoApplication.getInstance().getApplicationContext()));
                com.google.gson.Gson gson = new com.google.gson.Gson();
                // The user JSON is printed to a string and parsed back with Gson into FeedsUser.
                item.setOwner(gson.fromJson(json.toString(), FeedsUser.class));
                // This seq_id is the value the boundary callback checks, so a marker at the end of
                // the list stops any further fetch.
                item.setSeq_id("zzzzzzzzzzzzzzz");
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeed(item);
                feedsOnline.setValue(null);
                isFirstTime = false;
            }
        }
    }

}
