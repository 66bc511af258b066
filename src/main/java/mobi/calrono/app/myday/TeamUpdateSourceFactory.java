/*
 * Each call to create() builds a new TeamUpdateDataSource, posts it to sourceLiveData, then gives
 * it the shared TeamUpdateParams and query LiveData. The paging library calls create() again after
 * a source is invalidated. Every replacement source reads the same params and query objects, so
 * changes to them carry over.
 */
package mobi.calrono.app.myday;

import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.ItemKeyedDataSource;

import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;

public class TeamUpdateSourceFactory extends DataSource.Factory<String, TeamUpdateUserModel> {
    TeamUpdateParams source;
    MutableLiveData<String> query;
    private MutableLiveData<ItemKeyedDataSource<String, TeamUpdateUserModel>> sourceLiveData = new MutableLiveData<>();

    public TeamUpdateSourceFactory(TeamUpdateParams source, MutableLiveData<String> query) {
        this.source = source;
        this.query = query;
    }

    @Override
    public ItemKeyedDataSource<String, TeamUpdateUserModel> create() {
        TeamUpdateDataSource teamUpdateDataSource = new TeamUpdateDataSource();
        sourceLiveData.postValue(teamUpdateDataSource);
        teamUpdateDataSource.setTeamUpdateMethod(source);
        teamUpdateDataSource.setState(query);
        return teamUpdateDataSource;
    }
}
