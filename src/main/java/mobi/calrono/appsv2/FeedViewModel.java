/*
 * Supplies a paged list of CustomerEmail rows for one feed, chosen by the searchQuery LiveData,
 * and switchMap rebuilds the list on every query change. An empty query pages from the Room
 * database, whose boundary callbacks call fetchPage to pull server pages into EmailStore; a real
 * query pages through CustomerEmailDataSourceFactory instead. fetchPage posts the filter as JSON
 * in one multipart field, carries nextOffset from one response to the next call, and posts
 * "loaded" to networkState once the response and any database write are done. feedParams is shared
 * by all paths, and updateSearch writes the search text into it before the query changes.
 */
package mobi.calrono.appsv2;

import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import java.io.IOException;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.email.EmailStore;
import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.SearchFilter;
import mobi.calrono.app.helpers.CalronoHelper;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.network.Callback;
import mobi.calrono.app.network.RetrofitFactory;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.AsyncRunner;
import mobi.calrono.app.util.TaskCallback;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedViewModel extends ViewModel {
  public LiveData<PagedList<CustomerEmail>> pagedList;
  /**
   * Progress channel shared with the search data source; fetchPage only ever posts "loaded" to it.
   */
  MutableLiveData<String> networkState=new MutableLiveData<>();
  /**
   * Handed to the search data source factory together with networkState.
   */
  MutableLiveData<Boolean> reloadTrigger=new MutableLiveData<>();
  /**
   * True while the list comes from the server search path, false for the local path; set by
   * loadPagedList.
   */
  boolean searching=false;
  /**
   * -1 means the next request carries no "offset". After each successful response it holds
   * "next_offset", e.g. 20, which the following non-full fetchPage sends. optInt yields 0 when the
   * key is absent, so a response without it makes the next page request send offset 0.
   */
  private int nextOffset=-1;
  public MutableLiveData<String> searchQuery=new MutableLiveData<>();
  SearchFilter feedParams;

  /**
   * The switchMap is wired here so pagedList exists before any observer attaches; it emits nothing
   * until searchQuery first gets a value.
   */
  public FeedViewModel(SearchFilter feedParams) {
    this.feedParams = feedParams;
    observeSearchQuery();
  }

  /**
   * Pages of 10 with a first load of 20; without placeholders the list size is the count of rows
   * loaded so far.
   */
  private PagedList.Config buildPagingConfig() {
    PagedList.Config.Builder config = new PagedList.Config.Builder();
    config.setPageSize(10);
    config.setInitialLoadSizeHint(20);
    config.setEnablePlaceholders(false);
    return config.build();
  }

  /**
   * Builds the filter in one of two shapes. A selected filter sends its whole users array as
   * "app_ids". Otherwise it sends name as "app_code", subtitle as "report_id" and only the first
   * user as "app_id", so users ["a","b"] give app_id "a" and an empty array sends no app_id.
   * "search_key" is added only when the description is non-null.
   */
  private JSONObject buildRequestParams() {
    JSONObject params = new JSONObject();
    if (feedParams.getDescription() != null) {
      CalronoHelper.putSafe(params, "search_key", feedParams.getDescription());
    }
    if (feedParams.isSelected()) {
      CalronoHelper.putSafe(params, "app_ids", feedParams.getUsers());
    } else {
      CalronoHelper.putSafe(params, "app_code", feedParams.getName());
      CalronoHelper.putSafe(params, "report_id", feedParams.getSubtitle());
      JSONArray users = feedParams.getUsers();
      if (users != null && users.length() > 0) {
        CalronoHelper.putSafe(params, "app_id", users.optString(0));
      }
    }
    return params;
  }

  // A real search goes to the server; an empty query pages from the local database.
  private LiveData loadPagedList(String searchText) {
    // "%%" counts as no search, the same as null or "".
    if (searchText == null || searchText.equals("") || searchText.equals("%%")) {
      searching = false;
      return createLocalPagedList();
    }
    searching = true;
    // The search path pages from the server through the factory, which reports through the same
    // networkState and reloadTrigger.
    CustomerEmailDataSourceFactory dataSourceFactory =
        new CustomerEmailDataSourceFactory(feedParams, networkState, reloadTrigger);
    return new LivePagedListBuilder(dataSourceFactory, buildPagingConfig()).build();
  }

  private void observeSearchQuery() {
    // switchMap drops the previous query's list source and follows the one built for the new
    // query.
    pagedList = Transformations.switchMap(searchQuery, search -> loadPagedList(search));
  }

  /**
   * Requests one page and writes the result to EmailStore. networkState is set to "loaded" on
   * every path.
   */
  void fetchPage(boolean isFullLoad) {
    JSONObject params = buildRequestParams();
    // A full load starts again from the first page by discarding the stored offset.
    if (isFullLoad) {
      nextOffset = -1;
    }
    if (nextOffset != -1) {
      CalronoHelper.putSafe(params, "offset", nextOffset);
    }
    MultipartBody.Builder requestBuilder = new MultipartBody.Builder();
    requestBuilder.setType(MultipartBody.FORM);
    // The whole filter travels as one JSON string in the "bulkData" form field.
    requestBuilder.addFormDataPart("bulkData", params.toString());
    MultipartBody request = requestBuilder.build();
    RetrofitFactory.createRetrofit(CalronoApplication.getInstance().getApplicationContext())
        .create(ApiService.class)
        .getGoogleThreads(request)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onNetworkError(IOException e) {
                getNetworkState().postValue("loaded");
              }

              @Override
              public void onFailure(Throwable t) {
                getNetworkState().postValue("loaded");
              }

              @Override
              public void onError(String error) {
                getNetworkState().postValue("loaded");
                Toast.makeText(CalronoApplication.getInstance().getApplicationContext(), error, Toast.LENGTH_LONG)
                    .show();
              }

              @Override
              public void onSuccess(ResponseBody response) {
                JSONObject result;
                try {
                  // A body that cannot be read or parsed becomes an empty object, so "success" is
                  // false and the failure branch below runs.
                  result = CalronoHelper.parseJson(response.string());
                } catch (Exception e) {
                  result = new JSONObject();
                }
                if (result.optBoolean("success")) {
                  EmailStore store =
                      new EmailStore(CalronoApplication.getInstance().getApplicationContext());
                  // Stored before the write so the next boundary fetch asks for the following
                  // page.
                  nextOffset = result.optInt("next_offset");
                  // A full load of a report feed (not selected) saves the whole response under
                  // title and subtitle. Every other successful page, including a full load of a
                  // selected feed, appends its "result" array with insertEmails. Both writes run
                  // off the main thread, and "loaded" is posted only after they end, whether they
                  // return or throw.
                  if (isFullLoad && !feedParams.isSelected()) {
                    JSONObject data = result;
                    new AsyncRunner()
                        .execute(
                            new TaskCallback<Boolean, Void>() {
                              @Override
                              public Boolean runInBackground(Void... voids) {
                                store.saveReportResponse(
                                    feedParams.getTitle(),
                                    feedParams.getSubtitle(),
                                    data);
                                return Boolean.TRUE;
                              }

                              @Override
                              public void onResult(Boolean success) {
                                getNetworkState().postValue("loaded");
                              }

                              @Override
                              public void onError(Throwable t) {
                                getNetworkState().postValue("loaded");
                              }
                            },
                            new Void[0]);
                  } else if (result.optJSONArray("result") == null
                      || result.optJSONArray("result").length() <= 0) {
                    getNetworkState().postValue("loaded");
                  } else {
                    JSONObject data = result;
                    new AsyncRunner()
                        .execute(
                            new TaskCallback<Boolean, Void>() {
                              @Override
                              public Boolean runInBackground(Void... voids) {
                                store.insertEmails(data.optJSONArray("result"));
                                return Boolean.TRUE;
                              }

                              @Override
                              public void onResult(Boolean success) {
                                getNetworkState().postValue("loaded");
                              }

                              @Override
                              public void onError(Throwable t) {
                                getNetworkState().postValue("loaded");
                              }
                            },
                            new Void[0]);
                  }
                } else {
                  // The literal 1 is Toast.LENGTH_LONG; the server's "error" text is shown, or
                  // empty text when the key is absent.
                  Toast.makeText(
                          CalronoApplication.getInstance().getApplicationContext(),
                          result.optString("error"),
                          1)
                      .show();
                  getNetworkState().postValue("loaded");
                }
              }
            });
  }

  public LiveData<PagedList<CustomerEmail>> getPagedList() {
    return pagedList;
  }

  public MutableLiveData<String> getNetworkState() {
    return networkState;
  }

  /**
   * The description is written first so buildRequestParams uses the new text for any request the
   * rebuilt list triggers; the offset is cleared so paging starts over.
   */
  public void updateSearch(String searchText) {
    feedParams.setDescription(searchText);
    searchQuery.setValue(searchText);
    nextOffset = -1;
  }

  /**
   * Backs the no-search case with a Room query: a selected filter lists emails for the title and
   * the users' ids, otherwise emails for title and subtitle. Reaching the last loaded row calls
   * fetchPage(false) to get the next server page.
   */
  public LiveData<PagedList<CustomerEmail>> createLocalPagedList() {
    if (feedParams.isSelected()) {
      LivePagedListBuilder builder =
          new LivePagedListBuilder(
              CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext())
                  .getFeedDao()
                  .getEmailsForApps(
                      feedParams.getTitle(), CalronoHelper.toStringList(feedParams.getUsers())),
              buildPagingConfig());
      builder.setBoundaryCallback(
          new PagedList.BoundaryCallback() {
            @Override
            public void onItemAtEndLoaded(Object itemAtEnd) {
              super.onItemAtEndLoaded(itemAtEnd);
              fetchPage(false);
            }

            @Override
            public void onItemAtFrontLoaded(Object itemAtFront) {
              super.onItemAtFrontLoaded(itemAtFront);
            }

            @Override
            public void onZeroItemsLoaded() {
              super.onZeroItemsLoaded();
              // An empty selected feed triggers a full first-page fetch.
              fetchPage(true);
            }
          });
      return builder.build();
    }
    LivePagedListBuilder builder =
        new LivePagedListBuilder(
            CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext())
                .getFeedDao()
                .getEmailsForReport(feedParams.getTitle(), feedParams.getSubtitle()),
            buildPagingConfig());
    builder.setBoundaryCallback(
        new PagedList.BoundaryCallback() {
          @Override
          public void onItemAtEndLoaded(Object itemAtEnd) {
            super.onItemAtEndLoaded(itemAtEnd);
            fetchPage(false);
          }

          @Override
          public void onItemAtFrontLoaded(Object itemAtFront) {
            super.onItemAtFrontLoaded(itemAtFront);
          }

          @Override
          public void onZeroItemsLoaded() {
            // An empty report feed fetches nothing here; only reaching its end loads more.
            super.onZeroItemsLoaded();
          }
        });
    return builder.build();
  }
}
