/*
 * Builds the LiveData paged list of members from a data source factory and exposes the network
 * state that the factory also receives. The constructor creates both the factory and the list, and
 * search changes the key held by the factory's method object.
 */
package mobi.calrono.app.MemberDirectory;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.ItemKeyedDataSource;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj;
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj;

public class MemberListViewModel extends ViewModel {

    public LiveData<PagedList<MemberListObj>> memberList;
    LiveData<ItemKeyedDataSource<String, MemberListObj>> dataSourceLiveData;
    MemberListDataSourceFactory dataSourceFactory;
    MemberDirMethodObj memberDirMethod;

    MutableLiveData<String> networkState = new MutableLiveData<String>();

    public MemberListViewModel(MemberDirMethodObj memberDirMethod) {
        dataSourceLiveData = new MutableLiveData<>();
        this.memberDirMethod = memberDirMethod;
        initPagedList();
    }

    /**
     * Calling this again makes a new factory and a new memberList, so observers of the old
     * LiveData must switch to the new one.
     */
    public void initPagedList(){
        // for our page we need a data source , paging config for page and networkstate to notify when the service loading data
        dataSourceFactory = new MemberListDataSourceFactory(networkState,memberDirMethod);

        dataSourceLiveData = dataSourceFactory.getSourceLiveData();

        // paged list configurations
        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setEnablePlaceholders(false);
        // With no other settings the library prefetches 20 items ahead and asks for 60 on the
        // first load.
        builder.setPageSize(20);

        PagedList.Config config = builder.build();

        memberList = new LivePagedListBuilder<>(dataSourceFactory,config).build();
    }

    public void search(String searchKey){
        dataSourceFactory.getMemberMethodObj().setSearchKey(searchKey);
    }

    public MutableLiveData<String> getNetworkState(){
        return networkState;
    }


}
