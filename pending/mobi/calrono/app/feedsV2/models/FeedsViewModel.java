package mobi.calrono.app.feedsV2.models;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.r;

import com.google.gson.k;

import e.r.d_2;
import e.r.e_2;
import e.r.f_2;
import e.r.h_2;

import java.util.List;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.FeedRequestParams;
import mobi.calrono.app.feedsV2.FeedsCallback;
import mobi.calrono.app.feedsV2.FeedsDataSourceFactory2;
import mobi.calrono.app.feedsV2.FeedsRequest;
import mobi.calrono.app.feedsV2.FeedsViewModelBase;
import mobi.calrono.app.helpers.AppConstants;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

/**
 * Wall feed for one account. The paged list reads from the local database. Network pages are
 * written into the database, except while isFirstTime is set, when they go to feedsOnline.
 */
public class FeedsViewModel extends FeedsViewModelBase implements FeedsCallback {


    LiveData<e_2<String, Feeds>> liveDataSource = new r<>();
    public LiveData<e_2<String, Feeds>> liveDataSourceOnline = new r<>();
    public r<String> id = new r<>();
    public r<String> initialOnlineDataLoaded = new r<>();
    String accountId;
    r<String> networkState = new r<>();
    public r<List<Feeds>> feedsOnline = new r<>();
    public LiveData<h_2<Feeds>> feedsOffline;
    FeedsDataSourceFactory2 itemDataSourceFactory;
    public boolean isFirstTime = false;

    /**
     * feedsRequest is built first, because the end-of-list callback below calls it.
     */
    public FeedsViewModel(String accountId) {
        this.accountId = accountId;
        prepareRequestParams();
        d_2.a dateSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getWallFeeds(accountId);
        h_2.f_2.a configBuilder = new h_2.f_2.a();
        configBuilder.d(20);
        configBuilder.e(10);
        configBuilder.b(false);
        h_2.f_2 config = configBuilder.a();
        f_2 pager = new f_2(dateSourceFactory, config);
        pager.c(new h_2.c() {
                    @Override
                    public void onItemAtEndLoaded(Object itemAtEnd) {
                        super.onItemAtEndLoaded(itemAtEnd);
                        Feeds feeds = (Feeds) itemAtEnd;
                        Log.v("feeds-test_", "onItemAtEndLoaded" + feeds.getSeq_id());
                        // Cleared before the fetch so the response is inserted into the database
                        // rather than passed to feedsOnline.
                        isFirstTime = false;
                        if (itemAtEnd != null) {
                            // This seq_id marks the synthetic newPost item from
                            // refreshFeedWithNewPosts.
                            if (!feeds.getSeq_id().equals("zzzzzzzzzzzzzzz")) {
                                if (FeedViewUtils.isDifferent(feeds.getId(), feeds.getTemp_id())) {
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
        feedsOffline = pager.a();
    }

    /**
     * Type "all" with a null value: fetch sends no key/value pair and uses the last item's seq_id
     * as the cursor.
     */
    private void prepareRequestParams() {
        FeedRequestParams params = new FeedRequestParams(null, "all");
        params.setUrl(AppConstants.baseUrl + "feeds/wall/");
        feedsRequest = new FeedsRequest(CalronoApplication.getInstance().getApplicationContext(), params, this);

    }

    public LiveData<h_2<Feeds>> getData() {
        return feedsOffline;
    }

    public r<String> getNetworkState() {
        return networkState;
    }

    /**
     * With isFirstTime set, result goes to feedsOnline even when null. Otherwise only a non-null
     * result is inserted into the database.
     */
    @Override
    public void handleSuccessResponse(k jsonResponse, List<Feeds> result) {
        if (isFirstTime) {
            feedsOnline.p(result);
        } else {
            if (result != null) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeeds(result);
            }
        }
    }

    @Override
    public void handleError(String response) {

    }

    public void handleSuccessPaginatedResponse(k jsonResponse, List<Feeds> result) {

    }


    /**
     * Replaces this account's stored feeds with the list held by feedsOnline. It then adds a
     * synthetic "newPost" item with a random id and the current user as owner.
     */
    public void refreshFeedWithNewPosts() {
        if (feedsOnline != null) {
            if (feedsOnline.f() != null) {
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().replaceFeeds(feedsOnline.f(), accountId);
                Feeds item = new Feeds();
                item.setType("newPost");
                item.setId(UUID.randomUUID().toString());
                item.setAccount_id(accountId);
                JSONObject json = FeedViewUtils.buildUserJson(CalronoApplication.getInstance().getApplicationContext(), FeedViewUtils.getCurrentAccountId(CalronoApplication.getInstance().getApplicationContext()));
                com.google.gson.e_2 gson = new com.google.gson.e_2();
                item.setOwner(gson.k(json.toString(), FeedsUser.class));
                // onItemAtEndLoaded checks for this seq_id, so reaching this item starts no
                // network fetch.
                item.setSeq_id("zzzzzzzzzzzzzzz");
                CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertFeed(item);
                feedsOnline.p(null);
                // From here on, responses are inserted into the database.
                isFirstTime = false;
            }
        }
    }

}
