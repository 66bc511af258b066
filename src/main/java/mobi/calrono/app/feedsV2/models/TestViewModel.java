/*
 * Builds a paged LiveData of Feeds over a FeedsDataSourceFactory, with page size 20 and no
 * placeholders. It also keeps the factory's LiveData of the current data source.
 */
package mobi.calrono.app.feedsV2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.FeedsDataSourceFactory;

public class TestViewModel extends ViewModel {


    /**
     * The initial empty MutableLiveData is replaced in the constructor by the factory's source
     * LiveData.
     */
    LiveData<ItemKeyedDataSource<String, Feeds>> liveDataSource = new MutableLiveData<>();
    public LiveData<PagedList<Feeds>> feeds;

    TestViewModel() {

        FeedsDataSourceFactory dataSourceFactory = new FeedsDataSourceFactory();
        liveDataSource = dataSourceFactory.getSourceLiveData();
        PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
        configBuilder.setEnablePlaceholders(false);
        configBuilder.setPageSize(20);
        PagedList.Config config = configBuilder.build();
        LivePagedListBuilder pager = new LivePagedListBuilder(dataSourceFactory, config);
        // Built once. Each time a data source is invalidated, the builder asks the factory for a
        // new one and emits a fresh PagedList.
        feeds = pager.build();
    }

}
