package mobi.calrono.app.myday;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import e.r.f_2;
import e.r.h_2;

import mobi.calrono.app.myday.data.models.TeamUpdateUserModel;

/**
 * View model that exposes team updates as a paged LiveData list.
 */
public class TeamUpdatesViewModel extends a0 {
    TeamUpdateParams source;
    public TeamUpdateSourceFactory sourceFactory;
    public LiveData<h_2<TeamUpdateUserModel>> pagedList;

    public TeamUpdatesViewModel(TeamUpdateParams source) {
        this.source = source;
        // Field initialisers run before this body, so query is already non-null when
        // buildPagedList reads it.
        buildPagedList();
    }

    public r<String> query = new r<>();

    /**
     * Calling this again replaces sourceFactory and pagedList, so observers of the old LiveData
     * get nothing from the new list.
     */
    public void buildPagedList() {
        sourceFactory = new TeamUpdateSourceFactory(source, query);
        h_2.f_2.a builder = new h_2.f_2.a();
        builder.b(false);
        builder.d(10);
        h_2.f_2 config = builder.a();
        pagedList = (new f_2<>(sourceFactory, config)).a();
    }
}
