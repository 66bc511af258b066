/*
 * Exposes a profile's images as a paged LiveData. It builds a LivePagedListBuilder over an
 * ImageDataSourceFactory that carries the request params. Pages hold 20 items, with no
 * placeholders. The constructor calls loadImages, so images is set before any observer can attach.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.models.ImageModel;

public class ImagesViewModel extends ViewModel {

    FeedRequestParams params;
    public LiveData<PagedList<ImageModel>> images;

    public ImagesViewModel(FeedRequestParams params) {
        MutableLiveData<String> userId = new MutableLiveData<>();
        this.params = params;
        loadImages();
    }

    /**
     * Each call replaces images with a new LiveData. Observers of the previous one do not see
     * pages from the new factory.
     */
    public void loadImages() {

        ImageDataSourceFactory imagesDataSourceFactory = new ImageDataSourceFactory(params);
        imagesDataSourceFactory.getLiveData();
        PagedList.Config.Builder configBuilder = new PagedList.Config.Builder();
        configBuilder.setEnablePlaceholders(false);
        configBuilder.setPageSize(20);
        PagedList.Config config = configBuilder.build();
        LivePagedListBuilder pager = new LivePagedListBuilder(imagesDataSourceFactory, config);
        images = pager.build();
    }
}
