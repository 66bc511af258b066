package mobi.calrono.appsv2;

import androidx.lifecycle.p;
import androidx.lifecycle.r;

import e.r.d_2;
import e.r.e_2;

import mobi.calrono.app.email.models.CustomerEmail;
import mobi.calrono.app.feedsV2.SearchFilter;

/**
 * Holds the feed, query and loading holders that every data source it builds will share.
 */
public class CustomerEmailDataSourceFactory
        extends d_2.a {

    private p<e_2<String, CustomerEmail>> dataSourceLiveData = new p<>();

    SearchFilter feed;
    r<String> searchQuery;
    r<Boolean> loading;

    public CustomerEmailDataSourceFactory(SearchFilter feed, r<String> searchQuery, r<Boolean> loading) {
        this.feed = feed;
        this.searchQuery = searchQuery;
        this.loading = loading;
    }

    /**
     * Each call builds a new data source from the same holders and passes it to dataSourceLiveData
     * before returning it.
     */
    @Override
    public e_2<String, CustomerEmail> a() {

        CustomerEmailDataSource dataSource = new CustomerEmailDataSource();
        dataSource.setEmailMethod(feed);
        dataSource.setLoadingState(searchQuery);
        dataSource.setEmptyState(loading);
        dataSourceLiveData.m(dataSource);

        return dataSource;
    }
}
