package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.r;

import e.r.e_2;
import e.r.f_2;
import e.r.h_2;

import mobi.calrono.app.feedsV2.models.Owner;

/**
 * The factory is given the searchQuery holder itself, not a copy of its current value.
 */
public class OwnerViewModel extends ViewModel {
    OwnerDataSourceFactory dataSource;
    OwnerRepository repository;
    LiveData<e_2<String, Owner>> sourceLiveData = new r<>();
    public LiveData<h_2<Owner>> pagedOwners;
    r<String> searchQuery = new r<>();

    public OwnerViewModel(OwnerRepository repository) {
        this.repository = repository;
        // Runs in the constructor, so pagedOwners exists as soon as the model does. Calling it
        // again replaces dataSource and pagedOwners, and observers of the old LiveData keep the
        // old list.
        loadPagedList();
    }

    public void loadPagedList() {
        dataSource = new OwnerDataSourceFactory(repository, searchQuery);
        sourceLiveData = dataSource.getLiveData();
        h_2.f_2.a configurationBuilder = new h_2.f_2.a();

        configurationBuilder.b(false);
        configurationBuilder.d(20);
        h_2.f_2 pagedListConfig = configurationBuilder.a();
        pagedOwners = new f_2(dataSource, pagedListConfig).a();
    }
}
