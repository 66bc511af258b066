package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.feedsV2.models.Owner;

/**
 * Makes the data sources of a people list. Each new source pages the current queryParams and
 * reports its loading state into networkState; the newest one is kept in currentSource and
 * posted to liveData, so a new search can invalidate it.
 */
public class OwnerDataSourceFactory extends DataSource.Factory<String, Owner> {
    OwnerRepository queryParams;
    final MutableLiveData<String> networkState;
    OwnersDataSource currentSource;
    private final MutableLiveData<ItemKeyedDataSource<String, Owner>> liveData = new MutableLiveData<>();

    OwnerDataSourceFactory(OwnerRepository queryParams, MutableLiveData<String> networkState) {
        this.queryParams = queryParams;
        this.networkState = networkState;
    }

    @Override
    public DataSource<String, Owner> create() {
        currentSource = new OwnersDataSource();
        currentSource.setUserParams(queryParams);
        currentSource.setNetworkState(networkState);
        liveData.postValue(currentSource);
        return currentSource;
    }

    public void setRequestParams(OwnerRepository requestParams) {
        this.queryParams = requestParams;
    }

    public MutableLiveData<ItemKeyedDataSource<String, Owner>> getLiveData() {
        return liveData;
    }
}
