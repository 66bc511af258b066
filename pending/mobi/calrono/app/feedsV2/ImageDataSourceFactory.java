package mobi.calrono.app.feedsV2;

import androidx.lifecycle.p;

import e.r.d_2;
import e.r.e_2;

import mobi.calrono.app.feedsV2.models.ImageModel;

/**
 * Every data source built here shares the one request object and is also posted to liveData, so
 * callers can reach the newest source.
 */
public class ImageDataSourceFactory extends d_2.a {
    ProfilePostsRequest request;
    private p<e_2<String, ImageModel>> liveData = new p();
    ImageDataSourceFactory(ProfilePostsRequest request){
        this.request = request;
    }

    @Override
    public e_2 a() {
        ImageFeedDataSource dataSource = new ImageFeedDataSource();
        dataSource.setProfile(request);
        liveData.m(dataSource);
        return dataSource;
    }

    public p<e_2<String, ImageModel>> getLiveData() {
        return liveData;
    }
}
