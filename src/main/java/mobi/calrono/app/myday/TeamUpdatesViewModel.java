/*
 * Exposes a LiveData of paged team-update users, loaded through TeamUpdateSourceFactory in pages
 * of 10 with no placeholders. Field initializers run before the constructor body, so query already
 * exists when the factory captures it. Calling buildPagedList again replaces both sourceFactory
 * and pagedList, so observers of the old list must subscribe again.
 */
package mobi.calrono.app.myday;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;

public class TeamUpdatesViewModel extends ViewModel {
    TeamUpdateParams source;
    public TeamUpdateSourceFactory sourceFactory;
    public LiveData<PagedList<TeamUpdateUserModel>> pagedList;

    public TeamUpdatesViewModel(TeamUpdateParams source) {
        this.source = source;
        buildPagedList();
    }

    public MutableLiveData<String> query = new MutableLiveData<>();

    public void buildPagedList() {
        sourceFactory = new TeamUpdateSourceFactory(source, query);
        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setEnablePlaceholders(false);
        builder.setPageSize(10);
        PagedList.Config config = builder.build();
        pagedList = (new LivePagedListBuilder<>(sourceFactory, config)).build();
    }
}
