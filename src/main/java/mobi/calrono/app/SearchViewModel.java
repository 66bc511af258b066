/*
 * Holds the results of a tag search as LiveData. load asks the TagsLoader for a page, starting
 * again from page 0 on restart. The loader reports each page through onPinsChanged, which removes
 * excludedItems when the ChannelRef has a null or blank id, and then posts the list to
 * resultsLiveData. The loader is built around queryLiveData, so it shares the query with this
 * model.
 */
package mobi.calrono.app;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import mobi.calrono.app.feedsV2.ChannelRef;
import mobi.calrono.app.feedsV2.PinsListener;
import mobi.calrono.app.feedsV2.TagsLoader;

public class SearchViewModel extends ViewModel implements PinsListener {
    public MutableLiveData<List<String>> resultsLiveData = new MutableLiveData<>();
    MutableLiveData<String> queryLiveData = new MutableLiveData<>();
    public List<String> excludedItems;
    ChannelRef queryProvider;
    TagsLoader feedLoader;

    public SearchViewModel(ChannelRef queryProvider) {
        this.queryProvider = queryProvider;
        feedLoader = new TagsLoader(queryLiveData, this);
    }

    @Override
    public void onPinsChanged(List<String> posts) {
        if (queryProvider.getId() == null || queryProvider.getId().trim().equals("")) {
            // Changes the list it is given in place. excludedItems must be set before this runs
            // whenever the id is blank, since removeAll rejects a null argument.
            posts.removeAll(excludedItems);
        }

        // postValue lets the loader report from any thread; observers receive the list on the main
        // thread.
        resultsLiveData.postValue(posts);
    }

    public void load(boolean restart) {
        if (restart) {
            // A restart resets paging before the load, so the next page fetched is the first.
            feedLoader.setPage(0);
        }
        feedLoader.load(queryProvider);
    }
}
