package mobi.calrono.app.myday;

import e.r.d_2;
import e.r.e_2;

import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;

/**
 * Each data source it creates shares the same params and query.
 */
public class TeamUpdateSourceFactory extends d_2.a {
    TeamUpdateParams source;
    androidx.lifecycle.r<String> query;
    private androidx.lifecycle.p<e_2<String, TeamUpdateUserModel>> sourceLiveData = new androidx.lifecycle.p<>();

    public TeamUpdateSourceFactory(TeamUpdateParams source, androidx.lifecycle.r<String> query) {
        this.source = source;
        this.query = query;
    }

    @Override
    public e_2<String, TeamUpdateUserModel> a() {
        TeamUpdateDataSource teamUpdateDataSource = new TeamUpdateDataSource();
        sourceLiveData.m(teamUpdateDataSource);
        teamUpdateDataSource.setTeamUpdateMethod(source);
        teamUpdateDataSource.setState(query);
        return teamUpdateDataSource;
    }
}
