/*
 * Exposes a paged list of check-in event users, loaded twenty per page without placeholders from a
 * CheckinEventUsersDataSource that also receives searchQuery. The constructor runs search with the
 * event id, so the first list is built for that id.
 */
package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

public class CheckinEventUsersViewModel extends ViewModel {


    public LiveData<PagedList<CheckinEventUserModel>> users;
    MutableLiveData<String> searchQuery = new MutableLiveData<>();


    CheckinEventUsersViewModel(String eventId) {
        this.search(eventId);

    }

    /**
     * Each call builds a new source and assigns a new LiveData to users, so observers of the
     * previous users object get no results for the new phrase.
     */
    public void search (String phrase) {
        CheckinEventUsersDataSource dataSource = new CheckinEventUsersDataSource(searchQuery, phrase);
        dataSource.init();
        PagedList.Config.Builder builder = new PagedList.Config.Builder();
        builder.setEnablePlaceholders(false);
        builder.setPageSize(20);

        PagedList.Config config = builder.build();
        this.users = new LivePagedListBuilder(dataSource, config).build();

    }

}
