package mobi.calrono.app.feedsV2;

import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Feeds;

/**
 * Shared state for feed view models; FeedsViewModel assigns feedsRequest in prepareRequestParams.
 */
public class FeedsViewModelBase extends a0 {

    FeedRequestParams profilePostMethodObj;
    public r<List<Feeds>> feeds = new r<>();
    public FeedsRequest feedsRequest;
}
