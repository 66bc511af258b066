/*
 * Paging factory that builds a new FeedsDataSource each time the paging library asks for one. It
 * posts each source to sourceLiveData so observers can reach the current source, and passes
 * searchQuery to it through setStatus.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.Feeds;

public class FeedsDataSourceFactory extends DataSource.Factory {

    private MediatorLiveData<ItemKeyedDataSource<String, Feeds>> sourceLiveData = new MediatorLiveData<>();

    MutableLiveData<String> searchQuery;

    @Override
    public ItemKeyedDataSource<String, Feeds> create() {
        FeedsDataSource source = new FeedsDataSource();


        // postValue hands the source to the main thread later, so observers see it after create
        // has returned.
        sourceLiveData.postValue(source);
        source.setStatus(searchQuery);
        return source;
    }


    public MediatorLiveData<ItemKeyedDataSource<String, Feeds>> getSourceLiveData() {
        return sourceLiveData;
    }
}
