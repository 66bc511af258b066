package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import e.r.f_2;
import e.r.h_2;

import mobi.calrono.app.feedsV2.models.ImageModel;

/**
 * Builds the paged image list as soon as it is constructed, from the params it was given.
 */
public class ImagesViewModel extends a0 {

    FeedRequestParams params;
    public LiveData<h_2<ImageModel>> images;

    public ImagesViewModel(FeedRequestParams params) {
        r<String> userId = new r<>();
        this.params = params;
        loadImages();
    }

    /**
     * Each call builds a new factory and replaces images, so observers of the earlier LiveData do
     * not see the new list.
     */
    public void loadImages() {

        ImageDataSourceFactory imagesDataSourceFactory = new ImageDataSourceFactory(params);
        imagesDataSourceFactory.getLiveData();
        h_2.f_2.a configBuilder = new h_2.f_2.a();
        configBuilder.b(false);
        configBuilder.d(20);
        h_2.f_2 config = configBuilder.a();
        f_2 pager = new f_2(imagesDataSourceFactory, config);
        images = pager.a();
    }
}
