/*
 * Holds the state of one event list: the request parameters, the server page cursor, the search
 * term, and a network state that turns to "initialLoading" once. fetchEvents builds a JSON body
 * and sends it as the multipart form field bulkData to the events or search endpoint.
 * EventsResponseCallback hands the reply to EventsParseTask, which writes rows to the local cache
 * and updates pagination. The paged list reads those rows through a DAO query chosen by the list
 * type, and its boundary callback asks for the next page when the last loaded row is reached.
 */
package mobi.calrono.app.feedsV2;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonElement;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.util.Date;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.DateUtils2;

import okhttp3.MultipartBody;

import org.json.JSONObject;

public class EventsViewModel extends FeedsViewModelBase implements FeedsCallback {
    public LiveData<PagedList<Events>> pagedEvents = null;
    /**
     * pagination is the next cursor from the server, and sentPagination the cursor last put in a
     * request. A non-refresh fetch is only sent while the two differ, so each cursor is requested
     * once.
     */
    int pagination = 0;
    int sentPagination = 0;
    String lastSearch = "";
    /**
     * Set while building a request whose search term differs from lastSearch. The parse task then
     * clears stored rows before inserting.
     */
    boolean searchChanged = false;
    public MutableLiveData<String> searchTerm = new MutableLiveData<>();
    MutableLiveData<String> networkState = new MutableLiveData<>();
    /**
     * Fixed at construction, so the upcoming and past queries split events at the moment the view
     * model was created.
     */
    Long todayMillis;

    EventsViewModel(FeedRequestParams profilePostsRequest) {
        this.profilePostMethodObj = profilePostsRequest;
        CalronoApplication.getInstance().getApplicationContext();
        todayMillis = FeedViewUtils.parseDateToMillis(DateUtils2.formatDefault(new Date()));
    }

    private DataSource.Factory<Integer, Events> createDataSource() {

        // The tags query uses the "tags" key that the parse task stores tag results under; the
        // other queries use "event".
        switch (profilePostMethodObj.getType()) {
            case "upcoming":
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getChannelDao().getUpcomingEvents(profilePostMethodObj.getSeqId(), "event", todayMillis);
            case "past":
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getChannelDao().getPastEvents(profilePostMethodObj.getSeqId(), "event", todayMillis);
            case "global_search":
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getChannelDao().getSearchEvents(profilePostMethodObj.getSeqId(), "event");
            case "tags":
                return CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getChannelDao().getTaggedEvents(profilePostMethodObj.getSeqId(), "tags");
            default:
                return null;
        }
    }

    private PagedList.Config createPagingConfig() {
        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setPageSize(20);
        // Without placeholders, the list holds only loaded rows.
        builder.setEnablePlaceholders(false);
        return builder.build();
    }

    /**
     * Returns null when nothing needs sending. For example, a refresh sets both cursors to 0 and
     * sends seq_id 0. If the reply carries cursor 20, the next end-of-list fetch sees 20 against
     * 0, sends seq_id 20 and records it. A further call with no new cursor then returns null.
     */
    private JSONObject buildRequestBody(boolean refresh) {
        if (refresh) {
            sentPagination = pagination = 0;
        }
        JSONObject body = new JSONObject();
        if (profilePostMethodObj.getType().equals("tags"))
            CalronoHelper.putSafe(body, "type", "all");
        else if (profilePostMethodObj.getType().equals("global_search"))
            CalronoHelper.putSafe(body, "search", "event");
        else
            CalronoHelper.putSafe(body, "type", profilePostMethodObj.getType());

        // A new non-empty term, or clearing a term that was set, resets both cursors and marks the
        // search as changed, so the request starts again at seq_id 0.
        if (searchTerm.getValue() != null && !searchTerm.getValue().equals("")) {
            CalronoHelper.putSafe(body, "name", searchTerm.getValue());
            if (!lastSearch.equals(searchTerm.getValue())) {
                resetSearch(searchTerm.getValue(), true);
            } else searchChanged = false;
        } else if (!lastSearch.equals("")) {
            resetSearch("", true);
        } else
            searchChanged = false;

        if (refresh || searchChanged || pagination != sentPagination) {
            sentPagination = pagination;
            CalronoHelper.putSafe(body, "seq_id", sentPagination);
            // Pins go only into requests that are sent, and only when the request has items.
            if (profilePostMethodObj.getItems() != null)
                CalronoHelper.putSafe(body, "pins", profilePostMethodObj.getItems());
        } else {
            return null;
        }
        return body;
    }

    private void resetSearch(String newSearch, boolean searchChanged) {
        pagination = 0;
        sentPagination = 0;
        lastSearch = newSearch;
        this.searchChanged = searchChanged;
    }

    /**
     * The paged list with the boundary callback is built only on a refresh and only while
     * networkState has no value, so it is built once. Later fetches only change the stored rows.
     */
    final void loadInitialIfNeeded(boolean refresh) {
        if (refresh && networkState.getValue() == null) {
            createPagedListWithCallback();
            networkState.setValue("initialLoading");
        }
    }

    public void fetchEvents(String feedId, boolean refresh) {
        JSONObject requestBody = buildRequestBody(refresh);
        if (requestBody == null)
            return;
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        bodyBuilder.addFormDataPart("bulkData", requestBody.toString());
        MultipartBody body = bodyBuilder.build();
        // Global search lists call searchFeeds and all other types call getEvents. Both replies go
        // through the same callback with the refresh flag.
        FeedsApi feedsApiService = RetrofitFactory.createRetrofit(CalronoApplication.getInstance().getApplicationContext()).create(FeedsApi.class);
        (profilePostMethodObj.getType().equals("global_search")
                ? feedsApiService.searchFeeds(body)
                : feedsApiService.getEvents(body)).enqueue(new EventsResponseCallback(this, refresh));
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    @Override
    public void handleError(String error) {
    }

    @Override
    public void handleSuccessResponse(JsonElement response, List<Feeds> data) {
        // A null list leaves feeds as it was.
        if (data == null) return;
        feeds.setValue(data);
    }

    /**
     * Used for the offline first load. With no boundary callback, reaching the end of this list
     * starts no fetch.
     */
    public void createPagedList() {
        LivePagedListBuilder<Integer, Events> builder = new LivePagedListBuilder<>(
                createDataSource(), createPagingConfig());
        pagedEvents = builder.build();
    }

    public void createPagedListWithCallback() {
        LivePagedListBuilder<Integer, Events> builder = new LivePagedListBuilder<>(
                createDataSource(), createPagingConfig());
        builder.setBoundaryCallback(new PagedList.BoundaryCallback() {
            @Override
            public void onItemAtEndLoaded(Object itemAtEnd) {
                super.onItemAtEndLoaded(itemAtEnd);
                Events events = (Events) itemAtEnd;
                Log.v("events-test_", "onItemAtEndLoaded" + events.getId());
                // Sent as a non-refresh fetch, so it goes out only if the cursor has moved since
                // the last request.
                fetchEvents(events.getId(),false);
            }

            @Override
            public void onItemAtFrontLoaded(Object itemAtFront) {
                super.onItemAtFrontLoaded(itemAtFront);
            }

            @Override
            public void onZeroItemsLoaded() {
                super.onZeroItemsLoaded();
            }
        });
        pagedEvents = builder.build();
    }
}
