/*
 * Drives a paged list of groups that is read from the local database and refilled from the server.
 * groups is a switchMap over phrase, and each phrase value builds a LivePagedList from a DAO query
 * picked by the filter mode. loadGroups sends a multipart request whose body buildRequestBody
 * builds from the seq id cursor state, cancelling any call still in flight. GroupsCallback and
 * GroupsParseTask write the response into the database and then call loadInitialData, which on the
 * first initial load points groups at the list whose boundary callback requests more pages. groups
 * is replaced, not updated, so observers must attach after a switch.
 */
package mobi.calrono.app.feedsV2;

import okhttp3.MultipartBody;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.JsonElement;

import androidx.paging.DataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

public class GroupFeedsViewModel extends ViewModel {
    public LiveData<PagedList<GroupModel>> groups;

    /**
     * Stays null until the first initial load ends, then holds "initialLoading"; loadInitialData
     * uses the null as its run-once guard.
     */
    MutableLiveData<String> networkState = new MutableLiveData<>();
    ChannelFilter filter;

    /**
     * Last cursor actually sent, used to drop a repeated request for the same page.
     */
    String previousSeqId = "";
    /**
     * Phrase of the last request; a different current phrase counts as a phrase change.
     */
    String previousPhrase = "";
    /**
     * Paging cursor sent as seq_id. Outside search mode it is the id of the last loaded item; in
     * search mode GroupsParseTask sets it from the server's seq_id.
     */
    String seqId = "";

    /**
     * Set by buildRequestBody; GroupsParseTask reads it to clear cached groups before inserting
     * the first page of a new phrase.
     */
    boolean phraseChanged = false;
    public MutableLiveData<String> phrase = new MutableLiveData<>();

    MyCall<JsonElement> currentCall;


    public GroupFeedsViewModel(ChannelFilter filter) {
        this.filter = filter;

    }

    /**
     * The filter mode picks the DAO query. initialized takes the search query, refreshing takes
     * the explore queries, and anything else takes the plain group queries. Outside search mode, a
     * non-empty phrase.getValue() narrows by phrase. Every branch passes filter.getQuery().
     */
    private DataSource.Factory<Integer, GroupModel> createDataSource () {

        if (filter.initialized) {
            return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getSearchGroups(filter.getQuery());

        } else if (filter.refreshing) {
            if (this.phrase!=null && this.phrase.getValue() != null && !this.phrase.getValue().equals("")) {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getExploreGroupsByPhrase(this.phrase.getValue(), filter.getQuery());
            } else {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getExploreGroups(filter.getQuery());
            }
        } else {
            if (this.phrase!=null && this.phrase.getValue() != null && !this.phrase.getValue().equals("")) {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getGroupsByPhrase(this.phrase.getValue(), filter.getQuery());

            } else {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getGroups(filter.getQuery());
            }
        }


    }

    /**
     * Twenty rows per page, with the next page requested when ten items remain before the end.
     * Without placeholders the list size is only the number of rows loaded.
     */
    private PagedList.Config createPagingConfig() {
        PagedList.Config.Builder builder = new PagedList.Config.Builder();

        builder.setPageSize(20);

        //setting up the prefetch size
        builder.setPrefetchDistance(10);

        //disabling the placeholders
        builder.setEnablePlaceholders(false);

        PagedList.Config config = builder.build();
        return config;
    }


    /**
     * No boundary callback is set, so this list only shows rows already in the database and
     * scrolling never triggers a server request. Both branches build the same list, and
     * createDataSource reads this.phrase itself, not the argument.
     */
    private LiveData createPagedList(String phrase)  {

        LiveData<PagedList<GroupModel>> ownerData;

        if (phrase != null &&  !phrase.equals("") && !phrase.equals("%%")) {
        LivePagedListBuilder<Integer, GroupModel> pagedListBuilder = new  LivePagedListBuilder(createDataSource(), createPagingConfig());

            ownerData =  pagedListBuilder.build();

        }
        else {
            LivePagedListBuilder<Integer, GroupModel> pagedListBuilder = new  LivePagedListBuilder(createDataSource(), createPagingConfig());
            ownerData = pagedListBuilder.build();

        }


        return ownerData;
    }

    private LiveData createPagedListWithCallback (String phrase) {
        LiveData<PagedList<GroupModel>> ownerData;


        if (phrase != null &&  !phrase.equals("") && !phrase.equals("%%")) {
            LivePagedListBuilder<Integer, GroupModel> pagedListBuilder = new  LivePagedListBuilder(createDataSource(), createPagingConfig());
            // Reaching the end asks the server for the page after the last item, whose id
            // loadGroups uses as the cursor outside search mode.
            pagedListBuilder.setBoundaryCallback(new PagedList.BoundaryCallback<GroupModel>() {
                @Override
                public void onItemAtEndLoaded(GroupModel itemAtEnd) {
                    super.onItemAtEndLoaded(itemAtEnd);
                    GroupFeedsViewModel.this.loadGroups(itemAtEnd.getId(), false);

                }

                @Override
                public void onItemAtFrontLoaded(GroupModel itemAtEnd) {
                    super.onItemAtFrontLoaded(itemAtEnd);
                }

                @Override
                public void onZeroItemsLoaded() {
                    super.onZeroItemsLoaded();
                    // With a real phrase and no matching local rows, the first page is fetched
                    // with an empty cursor.
                    GroupFeedsViewModel.this.loadGroups( "", false);

                }
            });
            ownerData =  pagedListBuilder.build();

        }
        else {
            LivePagedListBuilder<Integer, GroupModel> pagedListBuilder = new  LivePagedListBuilder(createDataSource(), createPagingConfig());
            pagedListBuilder.setBoundaryCallback(new PagedList.BoundaryCallback<GroupModel>() {
                @Override
                public void onItemAtEndLoaded(GroupModel itemAtEnd) {
                    super.onItemAtEndLoaded(itemAtEnd);
                    GroupFeedsViewModel.this.loadGroups(itemAtEnd.getId(), false);

                }

                @Override
                public void onItemAtFrontLoaded(GroupModel itemAtEnd) {
                    super.onItemAtFrontLoaded(itemAtEnd);
                }

                @Override
                public void onZeroItemsLoaded() {
                    // Without a phrase an empty result starts no request, so the first page
                    // depends on an initial loadGroups call.
                    super.onZeroItemsLoaded();
                }
            });
            ownerData = pagedListBuilder.build();

        }
        return ownerData;
    }

    /**
     * Returns null to suppress a duplicate request. Example: reset false, phrase unchanged, seqId
     * "g42" equal to previousSeqId "g42", so the result is null; with seqId "g57" the body is
     * built and "g57" is recorded. Reset and phrase changes always produce a body.
     */
    private JSONObject buildRequestBody (boolean reset) {

        JSONObject body = new JSONObject();

        if (reset) {
            seqId = "";
            previousSeqId = "";
        }

        if (phrase.getValue()!=null && !phrase.getValue().equals("")) {
            if (!previousPhrase.equals(phrase.getValue())) {
                // setPhrase also empties seqId, so a cursor that loadGroups has just set is
                // dropped and the new phrase starts from the first page.
                setPhrase(phrase.getValue(), true);
            } else {
                phraseChanged = false;
            }
        } else {
            if (!previousPhrase.equals("")) {
                setPhrase("", true);
            } else {
                phraseChanged = false;
            }
        }


        if (!reset && !phraseChanged) {
            if (seqId.equals(previousSeqId)) {
                return null;
            }
        }

        previousSeqId = seqId;

        // In search mode phrase.getValue() is sent as "name" even when empty. Otherwise "phrase" is left
        // out when empty, and "explore" is always sent.
        if (filter.initialized) {
            CalronoHelper.putSafe(body, "search", "group");
            CalronoHelper.putSafe(body, "name", phrase.getValue());

        } else {
            if (phrase.getValue()!=null && !phrase.getValue().equals("")) {
                CalronoHelper.putSafe(body, "phrase", phrase.getValue());
            }

            CalronoHelper.putSafe(body, "explore", filter.refreshing);
        }


        // An empty seq_id marks a request for the first page.
        CalronoHelper.putSafe(body, "seq_id", seqId);

        return body;
    }

    /**
     * Any phrase change restarts paging by clearing both cursors.
     */
    private void setPhrase(String s, boolean changed) {
        seqId = "";
        previousSeqId = "";
        previousPhrase = s;
        phraseChanged = changed;
    }

    /**
     * Runs after every successful parse, but only the first initial load, while networkState.getValue()
     * is null, switches groups to the callback list. Later calls do nothing.
     */
    final void loadInitialData(boolean initial) {
        if (initial && networkState.getValue()==null) {
            switchToGroupsList();
            networkState.setValue("initialLoading");
        }
    }

    /**
     * Uses the list whose boundary callback pages from the server; the old groups LiveData is no
     * longer updated.
     */
    private void switchToGroupsList() {
        this.groups = Transformations.switchMap(phrase, str -> createPagedListWithCallback(str));
    }

    public MutableLiveData<String> getNetworkState() {
        return networkState;
    }

    /**
     * optParam is the cursor, ignored in search mode, where the cursor comes from the server. An
     * initial call also clears the cursors before the body is built.
     */
    public void loadGroups(String optParam, boolean initial) {

        if (!filter.initialized) {
            seqId = optParam;
        }

        JSONObject body = buildRequestBody(initial);

        if (body == null) {
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("bulkData", body.toString());
        MultipartBody requestBody = builder.build();

        // Only one request is kept in flight; a new one cancels the previous call.
        if (currentCall!=null) {
            currentCall.cancel();
        }

        // Search mode calls searchFeeds, and the other modes call getGroups with the same bulkData
        // form field.
        if (filter.initialized) {
            currentCall = RetrofitFactory
                    .createRetrofit(CalronoApplication.getInstance().getApplicationContext())
                    .create(FeedsApi.class)
                    .searchFeeds(requestBody);
        } else {
            currentCall = RetrofitFactory
                    .createRetrofit(CalronoApplication.getInstance().getApplicationContext())
                    .create(FeedsApi.class)
                    .getGroups(requestBody);
        }

        currentCall
                .enqueue(
                        new GroupsCallback(this, initial)
                );

    }

    /**
     * Search results page only from the database, because GroupsParseTask has already stored them.
     */
    void switchToSearchGroups() {
        this.groups = Transformations.switchMap(phrase, str -> createPagedList(str));
    }


}
