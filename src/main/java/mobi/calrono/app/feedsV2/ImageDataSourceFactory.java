/*
 * Each time the paging library asks for a source, builds an ImageFeedDataSource for the stored
 * request. The newest source is published through liveData, so holders of the factory can reach
 * the source in use.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MediatorLiveData;

import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.ImageModel;

public class ImageDataSourceFactory extends DataSource.Factory {
    FeedRequestParams request;
    private MediatorLiveData<ItemKeyedDataSource<String, ImageModel>> liveData = new MediatorLiveData();
    ImageDataSourceFactory(FeedRequestParams request){
        this.request = request;
    }

    @Override
    public ItemKeyedDataSource create() {
        ImageFeedDataSource dataSource = new ImageFeedDataSource();
        dataSource.setProfilePostMethodObj(request);
        // postValue works from any thread and delivers the source later on the main thread.
        liveData.postValue(dataSource);
        return dataSource;
    }

    public MediatorLiveData<ItemKeyedDataSource<String, ImageModel>> getLiveData() {
        return liveData;
    }
}
