package mobi.calrono.app.feedsV2;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;

import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

/**
 * Makes the data sources of an event's check-in list: each pages the team members of eventId with
 * their status for the event, and reports its loading state into networkState.
 */
public class CheckinEventUsersDataSource extends DataSource.Factory<String, CheckinEventUserModel> {
    final MutableLiveData<String> networkState;
    final String eventId;

    CheckinEventUsersDataSource(MutableLiveData<String> networkState, String eventId) {
        this.networkState = networkState;
        this.eventId = eventId;
    }

    /**
     * Marks the list as loading its first page.
     */
    void init() {
        networkState.setValue("initialLoading");
    }

    @Override
    public DataSource<String, CheckinEventUserModel> create() {
        CheckinUserDataSource source = new CheckinUserDataSource(eventId);
        source.setNetworkState(networkState);
        return source;
    }
}
