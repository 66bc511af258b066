/*
 * Holds state shared by feed ViewModels: request options, a LiveData list of feeds, and the
 * FeedsRequest used to load pages.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;

public class FeedsViewModelBase extends ViewModel {

    public FeedRequestParams profilePostMethodObj;
    public MutableLiveData<List<Feeds>> feeds = new MutableLiveData<>();
    public FeedsRequest feedsRequest;
}
