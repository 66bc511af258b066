/*
 * Pages one kind of post (user, channel, group, event, poll, tags or global post/poll search) from
 * the local database and fetches more from the server when paging reaches an edge. initPagedList
 * builds feeds from a DAO source chosen by the request type and attaches a boundary callback. That
 * callback calls loadPage, which builds the body with buildRequestParams and sends it on the
 * thread pool. handleResponse then writes the returned page through the same DAO. latestSeqId,
 * requestedSeqId, lastSearchText and searchChanged link each request to its response and decide
 * when a global search restarts or has nothing more to fetch.
 */
package mobi.calrono.app.feedsV2;

import android.os.AsyncTask;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feeds.HttpRequestTask;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.FeedsHelper;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class OtherPostsPager extends FeedsViewModelBase {

    public LiveData<PagedList<Feeds>> feeds;
    public MutableLiveData<String> loadState = new MutableLiveData<>();
    public MutableLiveData<String> searchText = new MutableLiveData<>();
    /**
     * The seq_id from the last successful response, which global search uses as the cursor for its
     * next request.
     */
    int latestSeqId = 0;
    /**
     * The seq_id sent in the last global search request. It equals latestSeqId when no newer
     * cursor has arrived since.
     */
    int requestedSeqId = 0;

    /**
     * The search text of the last global search request, compared with searchText to detect a
     * change.
     */
    String lastSearchText = "";
    /**
     * True when the current request began a new search, so its response replaces the stored posts
     * instead of adding to them.
     */
    boolean searchChanged = false;

    /**
     * Picks the DAO query by request type. User, channel, group and event also pass the profile
     * value, while the search, poll and tags types query by seq id and type alone. Any other type
     * leaves the factory null.
     */
    private DataSource.Factory<Integer, Feeds> createDataSourceFactory() {
        DataSource.Factory<Integer, Feeds> feedsSourceFactory = null;
        switch (profilePostMethodObj.getType()) {
            case "user":
                feedsSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                        .getUserPosts(profilePostMethodObj.getSeqId(),
                                profilePostMethodObj.getValue(), profilePostMethodObj.getType());
                break;
            case "channel":
                feedsSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                        .getChannelPosts(profilePostMethodObj.getSeqId(),
                                profilePostMethodObj.getValue(), profilePostMethodObj.getType());
                break;
            case "group":
                feedsSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                        .getGroupPosts(profilePostMethodObj.getSeqId(),
                                profilePostMethodObj.getValue(), profilePostMethodObj.getType());
                break;
            case "event":
                feedsSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                        .getEventPosts(profilePostMethodObj.getSeqId(),
                                profilePostMethodObj.getValue(), profilePostMethodObj.getType());
                break;
            case "global_search_post":
            case "global_search_poll":
            case "poll":
            case "tags":
                feedsSourceFactory = CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                        .getPostsByType(profilePostMethodObj.getSeqId(),
                                profilePostMethodObj.getType());

                break;
        }
        return feedsSourceFactory;
    }

    private PagedList.Config createPagedListConfig() {
        return new PagedList.Config.Builder()
                .setInitialLoadSizeHint(10)
                .setPageSize(10)
                .build();
    }

    public OtherPostsPager(FeedRequestParams postParams) {
        this.profilePostMethodObj = postParams;
    }


    /**
     * If the response does not parse as JSON, this returns at once and changes nothing.
     */
    private void handleResponse(final boolean clearQueryCache,
                                String response,
                                int responseCode) {

        JsonElement responseJson;
        try {
            responseJson = new JsonParser().parse(response);
        } catch (RuntimeException e) {
            return;
        }

        // Only a 200 response with success true is handled; any other response, JSON or not, changes nothing.
        if (responseCode == 200 && responseJson.isJsonObject() && responseJson.getAsJsonObject().has("success")
                && responseJson.getAsJsonObject().get("success").getAsBoolean()) {
            List<OtherPosts> feedPage = new Gson().fromJson((responseJson.getAsJsonObject().getAsJsonArray("result")), new TypeToken<List<OtherPosts>>() {
            }.getType());


            // An empty page outside a refresh works like this: a cache-clearing load rebuilds the
            // list, marks it loading and carries on. Any other load stops here, except the two
            // global search types, which carry on so that a changed search still deletes the old
            // results.
            if ((feedPage == null || feedPage.size() == 0)
                    && !profilePostMethodObj.isRefresh()) {
                if (clearQueryCache) {
                    initPagedList();
                    loadState.setValue("initialLoading");
                } else if (!profilePostMethodObj.getType().equals("global_search_post")
                        && !profilePostMethodObj.getType().equals("global_search_poll"))
                    return;
            }

            // A missing or JSON-null seq_id keeps the previous cursor. After such a global search
            // response, the next unchanged-search call to buildRequestParams returns null.
            if (responseJson.getAsJsonObject().has("seq_id") && !responseJson.getAsJsonObject().get("seq_id").isJsonNull()) {
                latestSeqId = responseJson.getAsJsonObject().get("seq_id").getAsInt();
            }

            // A clearing load or a new search deletes the stored posts of this type and seq id
            // before inserting. On a refresh, a placeholder post built from the request is
            // inserted with the fixed seq_id that the boundary callback treats as the end of
            // paging.
            if (clearQueryCache || searchChanged) {

                if (profilePostMethodObj.isRefresh()) {
                    CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                            .deletePosts(profilePostMethodObj.getType(), profilePostMethodObj.getSeqId());

                    OtherPosts placeholderPost = FeedsHelper.buildNewPost(profilePostMethodObj);
                    placeholderPost.setSeq_id("zzzzzzzzzzzzzzz");
                    CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                            .insertPost(placeholderPost);
                } else {
                    CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                            .deletePosts(profilePostMethodObj.getType(), profilePostMethodObj.getSeqId());
                }
            }

            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getGroupDao()
                    .insertPosts(feedPage, profilePostMethodObj.getType());
            // This takes effect only on the first clearing load, when loadState has never been
            // set.
            showInitialLoadingIfEmpty(clearQueryCache);
        }
    }

    /**
     * Returns the request body, or null when a global search has nothing new to fetch.
     * clearExistingCache first resets both cursors to 0.
     */
    private JSONObject buildRequestParams(boolean clearExistingCache, String seqId) {

        JSONObject data = new JSONObject();

        if (clearExistingCache) {
            latestSeqId = 0;
            requestedSeqId = 0;
        }

        // With an extra key set, the pins and the profile value are sent, and the value goes under
        // a field name chosen by that key.
        if (profilePostMethodObj.getExtraKey() != null) {
            CalronoHelper.putSafe(data, "pins", profilePostMethodObj.getItems());

            if (profilePostMethodObj.getExtraKey().equals("channel"))
                CalronoHelper.putSafe(data, "channelId", profilePostMethodObj.getValue());
            else if (profilePostMethodObj.getExtraKey().equals("event"))
                CalronoHelper.putSafe(data, "eventId", profilePostMethodObj.getValue());
            else if (profilePostMethodObj.getExtraKey().equals("group"))
                CalronoHelper.putSafe(data, "group_id", profilePostMethodObj.getValue());
        }

        // In the global search branch the seqId argument is ignored and latestSeqId is sent
        // instead. A changed or cleared search text resets paging and sets searchChanged, and an
        // unchanged text clears searchChanged.
        if (profilePostMethodObj.getType().equals("global_search_post")
                || profilePostMethodObj.getType().equals("global_search_poll")) {
            CalronoHelper.putSafe(data, "search", profilePostMethodObj.getType().equals("global_search_post")
                    ? "post" : "poll");
            if (searchText.getValue() != null && !searchText.getValue().equals("")) {
                CalronoHelper.putSafe(data, "name", searchText.getValue());
                if (!lastSearchText.equals(searchText.getValue())) {
                    resetPaging(searchText.getValue(), true);
                } else searchChanged = false;
            } else {
                if (!lastSearchText.equals("")) {
                    resetPaging("", true);
                } else searchChanged = false;
            }
            // Nothing new to request for an unchanged search
            if (!clearExistingCache && !searchChanged && latestSeqId == requestedSeqId) return null;
            // Example: the first search request sends seq_id 0, so requestedSeqId becomes 0. A
            // response with seq_id 20 sets latestSeqId to 20, so the next call sends 20. If that
            // response brings no newer seq_id, the pair stays 20/20 and the following call returns
            // null.
            requestedSeqId = latestSeqId;
            CalronoHelper.putSafe(data, "seq_id", requestedSeqId);

        } else {

            CalronoHelper.putSafe(data, "type", profilePostMethodObj.getType());
            // "all" and "poll" get no key/value filter. Other types send the value under the
            // request's own key name.
            if (!"all".equals(profilePostMethodObj.getType())
                    && !"poll".equals(profilePostMethodObj.getType())) {
                CalronoHelper.putSafe(data, profilePostMethodObj.getKey(), profilePostMethodObj.getValue());
            }


            // Only channel, group and event send a sort order, and only when one is set.
            if ((profilePostMethodObj.getType().equals("channel")
                    || profilePostMethodObj.getType().equals("group")
                    || profilePostMethodObj.getType().equals("event"))
                    && profilePostMethodObj.getSortOrder() != null) {
                CalronoHelper.putSafe(data, "search_key", profilePostMethodObj.getSortOrder());
            }


            // A null seqId, as on the first fetch, sends no cursor.
            if (seqId != null) {
                CalronoHelper.putSafe(data, "seq_id", seqId);
            }

        }
        return data;
    }

    /**
     * Resets both cursors to zero so the next request starts the new search from the beginning.
     */
    private void resetPaging(String searchText, boolean searchChanged) {
        this.latestSeqId = 0;
        this.requestedSeqId = 0;
        this.lastSearchText = searchText;
        this.searchChanged = searchChanged;
    }

    /**
     * Builds the list only when loadState is still null. This way the empty-page path, which has
     * already set it, does not build a second list.
     */
    private void showInitialLoadingIfEmpty(boolean clearCache) {
        if (clearCache && loadState.getValue() == null) {
            initPagedList();
            loadState.setValue("initialLoading");
        }
    }

    /**
     * Each call replaces feeds with a new LiveData. Observers of the old one keep the old one, so
     * callers must read feeds again after a rebuild.
     */
    private void initPagedList() {

        PagedList.Config pagingConfig = createPagedListConfig();

        LivePagedListBuilder<Integer, Feeds> builder =
                new LivePagedListBuilder<>(createDataSourceFactory(), pagingConfig);

        PagedList.BoundaryCallback feedBoundaryCallback = new PagedList.BoundaryCallback() {
            @Override
            public void onZeroItemsLoaded() {
                super.onZeroItemsLoaded();
                // An empty table triggers a first fetch with no cursor and without clearing.
                loadPage(null, false);
                Log.v("otherposts-test_", "onZeroItemsLoaded");
            }


            @Override
            public void onItemAtEndLoaded(final Object object) {
                super.onItemAtEndLoaded(object);
                BaseFeeds item = (Feeds) object;
                Log.v("otherposts-test_", "onItemAtEndLoaded" + item.getSeq_id());
                // The locally inserted placeholder post does not page further
                if (!item.getSeq_id().equals("zzzzzzzzzzzzzzz") && FeedViewUtils.isDifferent(item.getId(), item.getTemp_id())) {
                    // Types with no extra key, and polls, page by the last item's id. All other
                    // types page by its seq_id.
                    if (profilePostMethodObj.getExtraKey() == null || profilePostMethodObj.getType().equals("poll"))
                        loadPage(item.getId(), false);
                    else loadPage(item.getSeq_id(), false);

                }
            }


            @Override
            public void onItemAtFrontLoaded(Object object) {
                super.onItemAtFrontLoaded(object);
                Log.v("otherposts-test_", "onItemAtFrontLoaded");
            }
        };
        builder.setBoundaryCallback(feedBoundaryCallback);
        this.feeds = builder.build();
    }

    public void loadPage(String seqId, boolean clearExistingCache) {

        JSONObject requestHeaders = new JSONObject();

        JSONObject data = buildRequestParams(clearExistingCache, seqId);

        // A null body means there is nothing to fetch, so no request is sent.
        if (data == null) return;

        // searchChanged is captured now and restored in the callback. Another loadPage may change
        // the field before this response arrives, and handleResponse must see the value this
        // request was built with.
        final boolean requestSearchChanged = searchChanged;

        CalronoHelper.putSafe(requestHeaders, "url", profilePostMethodObj.getUrl());

        CalronoHelper.putSafe(requestHeaders, "data", data);

        HttpRequestTask request = new HttpRequestTask(CalronoApplication.
                getInstance().getApplicationContext(), (response, responseCode) -> {
            searchChanged = requestSearchChanged;
            handleResponse(clearExistingCache, response, responseCode);
        }, 2);

        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queueing behind other
        // AsyncTasks.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestHeaders);
    }


}
