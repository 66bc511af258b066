package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;
import androidx.lifecycle.z;

import com.google.gson.k;

import e.r.d_2;
import e.r.f_2;
import e.r.h_2;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.MyCall;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONObject;

/**
 * Holds the group feed for one ChannelFilter. Pages are read from the local event DAO, and
 * loadGroups fetches more rows from the server and stores them through GroupsParseTask.
 */
public class GroupFeedsViewModel extends a0 {
    public LiveData<h_2<GroupModel>> groups;

    r<String> networkState = new r<>();
    ChannelFilter filter;

    String previousSeqId = "";
    String previousPhrase = "";
    String seqId = "";

    boolean phraseChanged = false;
    public r<String> phrase = new r<>();

    MyCall<k> currentCall;


    public GroupFeedsViewModel(ChannelFilter filter) {
        this.filter = filter;

    }

    /**
     * The filter mode picks the DAO query. initialized takes the search query, refreshing takes
     * the explore queries, and anything else takes the plain group queries. Outside search mode, a
     * non-empty phrase.f() narrows by phrase. Every branch passes filter.getQuery().
     */
    private d_2.a<Integer, GroupModel> createDataSource () {

        if (filter.initialized) {
            return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getSearchGroups(filter.getQuery());

        } else if (filter.refreshing) {
            if (this.phrase!=null && this.phrase.f() != null && !this.phrase.f().equals("")) {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getExploreGroupsByPhrase(this.phrase.f(), filter.getQuery());
            } else {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getExploreGroups(filter.getQuery());
            }
        } else {
            if (this.phrase!=null && this.phrase.f() != null && !this.phrase.f().equals("")) {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getGroupsByPhrase(this.phrase.f(), filter.getQuery());

            } else {
                return  CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().getGroups(filter.getQuery());
            }
        }


    }

    private h_2.f_2 createPagingConfig() {
        h_2.f_2.a builder = new h_2.f_2.a();

        builder.d(20);

        //setting up the prefetch size
        builder.e(10);

        //disabling the placeholders
        builder.b(false);

        h_2.f_2 config = builder.a();
        return config;
    }


    private LiveData createPagedList(String phrase)  {

        LiveData<h_2<GroupModel>> ownerData;

        if (phrase != null &&  !phrase.equals("") && !phrase.equals("%%")) {
        f_2<Integer, GroupModel> pagedListBuilder = new  f_2(createDataSource(), createPagingConfig());

            ownerData =  pagedListBuilder.a();

        }
        else {
            f_2<Integer, GroupModel> pagedListBuilder = new  f_2(createDataSource(), createPagingConfig());
            ownerData = pagedListBuilder.a();

        }


        return ownerData;
    }

    /**
     * The boundary callback drives network paging. Reaching the last item requests the page after
     * that item's id. Neither callback passes initial=true, so cached rows are cleared here only
     * when the phrase changed.
     */
    private LiveData createPagedListWithCallback (String phrase) {
        LiveData<h_2<GroupModel>> ownerData;


        if (phrase != null &&  !phrase.equals("") && !phrase.equals("%%")) {
            f_2<Integer, GroupModel> pagedListBuilder = new  f_2(createDataSource(), createPagingConfig());
            pagedListBuilder.c(new h_2.c<GroupModel>() {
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
                    // Only a phrase that is non-empty and not "%%" requests the first page on an
                    // empty result; the other branch makes no request.
                    GroupFeedsViewModel.this.loadGroups( "", false);

                }
            });
            ownerData =  pagedListBuilder.a();

        }
        else {
            f_2<Integer, GroupModel> pagedListBuilder = new  f_2(createDataSource(), createPagingConfig());
            pagedListBuilder.c(new h_2.c<GroupModel>() {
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
                }
            });
            ownerData = pagedListBuilder.a();

        }
        return ownerData;
    }

    /**
     * Returns null when nothing new should be fetched: no reset, an unchanged phrase, and a seqId
     * equal to the last one sent. Example: previousSeqId "42" and seqId "42" give null; seqId "57"
     * sends a body and previousSeqId becomes "57".
     */
    private JSONObject buildRequestBody (boolean reset) {

        JSONObject body = new JSONObject();

        if (reset) {
            seqId = "";
            previousSeqId = "";
        }

        // A phrase change, including clearing it, resets both seq ids so the request starts from
        // the first page. It also sets phraseChanged, so the parse task clears old rows.
        if (phrase.f()!=null && !phrase.f().equals("")) {
            if (!previousPhrase.equals(phrase.f())) {
                setPhrase(phrase.f(), true);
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

        // Recorded before sending, so a repeat call with the same seqId is dropped even while the
        // first request is still pending.
        previousSeqId = seqId;

        // In search mode phrase.f() is sent as "name" even when empty. Otherwise "phrase" is left
        // out when empty, and "explore" is always sent.
        if (filter.initialized) {
            CalronoHelper.putSafe(body, "search", "group");
            CalronoHelper.putSafe(body, "name", phrase.f());

        } else {
            if (phrase.f()!=null && !phrase.f().equals("")) {
                CalronoHelper.putSafe(body, "phrase", phrase.f());
            }

            CalronoHelper.putSafe(body, "explore", filter.refreshing);
        }


        CalronoHelper.putSafe(body, "seq_id", seqId);

        return body;
    }

    private void setPhrase(String s, boolean changed) {
        seqId = "";
        previousSeqId = "";
        previousPhrase = s;
        phraseChanged = changed;
    }

    /**
     * Runs after every successful parse, but only the first initial load, while networkState.f()
     * is null, switches groups to the callback list. Later calls do nothing.
     */
    final void loadInitialData(boolean initial) {
        if (initial && networkState.f()==null) {
            switchToGroupsList();
            networkState.p("initialLoading");
        }
    }

    private void switchToGroupsList() {
        // Reassigning groups leaves anyone holding the previous object attached to the old list.
        this.groups = z.a(phrase, str -> createPagedListWithCallback(str));
    }

    public r<String> getNetworkState() {
        return networkState;
    }

    /**
     * Outside search mode optParam becomes seqId. In search mode it is ignored, and seqId comes
     * from the last response's "seq_id". initial=true restarts paging.
     */
    public void loadGroups(String optParam, boolean initial) {

        if (!filter.initialized) {
            seqId = optParam;
        }

        JSONObject body = buildRequestBody(initial);

        if (body == null) {
            return;
        }

        okhttp3.z.a builder = new okhttp3.z.a();
        builder.e(okhttp3.z.h);
        builder.a("bulkData", body.toString());
        okhttp3.z requestBody = builder.d();

        // At most one request is kept: a newer load cancels the previous call.
        if (currentCall!=null) {
            currentCall.cancel();
        }

        if (filter.initialized) {
            currentCall = RetrofitFactory
                    .createRetrofit(CalronoApplication.getInstance().getApplicationContext())
                    .b(FeedsApi.class)
                    .searchFeeds(requestBody);
        } else {
            currentCall = RetrofitFactory
                    .createRetrofit(CalronoApplication.getInstance().getApplicationContext())
                    .b(FeedsApi.class)
                    .getGroups(requestBody);
        }

        currentCall
                .enqueue(
                        new GroupsCallback(this, initial)
                );

    }

    /**
     * Search mode uses a list without a boundary callback, so scrolling never starts network loads
     * from here.
     */
    void switchToSearchGroups() {
        this.groups = z.a(phrase, str -> createPagedList(str));
    }


}
