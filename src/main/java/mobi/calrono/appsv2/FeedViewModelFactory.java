/*
 * Supplies a FeedViewModel built from the one SearchFilter given to the constructor.
 */
package mobi.calrono.appsv2;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import mobi.calrono.app.feedsV2.SearchFilter;

/**
 * Creates the FeedViewModel for one set of search parameters.
 */
public class FeedViewModelFactory implements ViewModelProvider.Factory {
    private final SearchFilter feedParams;

    public FeedViewModelFactory(SearchFilter feedParams) {
        this.feedParams = feedParams;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // The requested class is not checked: every call returns a new FeedViewModel for the
        // stored filter.
        return (T) new FeedViewModel(feedParams);
    }
}
