package mobi.calrono.app.feedsV2;

import androidx.lifecycle.p;
import androidx.lifecycle.r;

import e.r.d_2;
import e.r.e_2;

import mobi.calrono.app.feedsV2.models.Feeds;

public class FeedsDataSourceFactory extends d_2.a {

    private p<e_2<String, Feeds>> sourceLiveData = new p<>();

    r<String> searchQuery;

    /**
     * Each call makes a fresh FeedsDataSource and gives it to sourceLiveData before searchQuery is
     * set. searchQuery is null if it was never assigned.
     */
    @Override
    public e_2<String, Feeds> a() {
        FeedsDataSource source = new FeedsDataSource();


        sourceLiveData.m(source);
        source.setSearchQuery(searchQuery);
        return source;
    }


    public p<e_2<String, Feeds>> getSourceLiveData() {
        return sourceLiveData;
    }
}
