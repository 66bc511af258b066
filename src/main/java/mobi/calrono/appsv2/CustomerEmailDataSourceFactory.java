/*
 * Creates a new CustomerEmailDataSource each time the paging library asks for one. It hands each
 * source the SearchFilter and the two MutableLiveData holders given to the constructor. Each new
 * source is also published through dataSourceLiveData.
 */
package mobi.calrono.appsv2;

import androidx.lifecycle.MutableLiveData;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.SearchFilter;

public class CustomerEmailDataSourceFactory
        extends DataSource.Factory {

    private MutableLiveData<ItemKeyedDataSource<String, CustomerEmail>> dataSourceLiveData = new MutableLiveData<>();

    SearchFilter feed;
    MutableLiveData<String> searchQuery;
    MutableLiveData<Boolean> loading;

    public CustomerEmailDataSourceFactory(SearchFilter feed, MutableLiveData<String> searchQuery, MutableLiveData<Boolean> loading) {
        this.feed = feed;
        this.searchQuery = searchQuery;
        this.loading = loading;
    }

    @Override
    public ItemKeyedDataSource<String, CustomerEmail> create() {

        CustomerEmailDataSource dataSource = new CustomerEmailDataSource();
        dataSource.setEmailMethod(feed);
        dataSource.setLoadingState(searchQuery);
        dataSource.setEmptyState(loading);
        // postValue can be called from any thread, so create() does not have to run on the main
        // thread.
        dataSourceLiveData.postValue(dataSource);

        return dataSource;
    }
}
