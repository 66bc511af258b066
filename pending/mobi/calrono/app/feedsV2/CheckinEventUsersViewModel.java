package mobi.calrono.app.feedsV2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a0;
import androidx.lifecycle.r;

import e.r.f_2;
import e.r.h_2;

import mobi.calrono.app.feedsV2.models.CheckinEventUserModel;

public class CheckinEventUsersViewModel extends a0 {


    public LiveData<h_2<CheckinEventUserModel>> users;
    r<String> searchQuery = new r<>();


    /**
     * The event id doubles as the first search phrase.
     */
    CheckinEventUsersViewModel(String eventId) {
        this.search(eventId);

    }

    /**
     * Each call builds a new data source and replaces users. Observers of the previous list keep
     * the old one.
     */
    public void search (String phrase) {
        CheckinEventUsersDataSource dataSource = new CheckinEventUsersDataSource(searchQuery, phrase);
        dataSource.init();
        h_2.f_2.a builder = new h_2.f_2.a();
        builder.b(false);
        builder.d(20);

        h_2.f_2 config = builder.a();
        this.users = new f_2(dataSource, config).a();

    }

}
