/*
 * Builds a paged list of Owner rows from an OwnerDataSourceFactory over the repository, with pages
 * of 20 and no placeholders. It also keeps the factory's source LiveData and the searchQuery it
 * shares with the factory.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.models.Owner;

public class OwnerViewModel extends ViewModel {
    OwnerDataSourceFactory dataSource;
    OwnerRepository repository;
    LiveData<ItemKeyedDataSource<String, Owner>> sourceLiveData = new MutableLiveData<>();
    public LiveData<PagedList<Owner>> pagedOwners;
    MutableLiveData<String> searchQuery = new MutableLiveData<>();

    public OwnerViewModel(OwnerRepository repository) {
        this.repository = repository;
        loadPagedList();
    }

    /**
     * Replaces the factory, sourceLiveData and pagedOwners with new objects, so observers of the
     * previous pagedOwners must subscribe again to see the new list.
     */
    public void loadPagedList() {
        dataSource = new OwnerDataSourceFactory(repository, searchQuery);
        sourceLiveData = dataSource.getLiveData();
        PagedList.Config.Builder configurationBuilder = new PagedList.Config.Builder();

        configurationBuilder.setEnablePlaceholders(false);
        configurationBuilder.setPageSize(20);
        PagedList.Config pagedListConfig = configurationBuilder.build();
        pagedOwners = new LivePagedListBuilder(dataSource, pagedListConfig).build();
    }
}
