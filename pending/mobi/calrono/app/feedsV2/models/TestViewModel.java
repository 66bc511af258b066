package mobi.calrono.app.feedsV2.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import e.r.e_2;
import e.r.f_2;
import e.r.h_2;

import mobi.calrono.app.feedsV2.FeedsDataSourceFactory;

/**
 * Builds its paged feed list once, when it is constructed.
 */
public class TestViewModel extends a0 {


    LiveData<e_2<String, Feeds>> liveDataSource = new r<>();
    public LiveData<h_2<Feeds>> feeds;

    /**
     * Package-private, so only code in this package can create it.
     */
    TestViewModel() {

        FeedsDataSourceFactory dateSourceFactory = new FeedsDataSourceFactory();
        // Replaces the placeholder above with the factory's own LiveData.
        liveDataSource = dateSourceFactory.getSourceLiveData();
        h_2.f_2.a configBuilder = new h_2.f_2.a();
        configBuilder.b(false);
        configBuilder.d(20);
        h_2.f_2 config = configBuilder.a();
        f_2 pager = new f_2(dateSourceFactory, config);
        feeds = pager.a();
    }

}
