/*
 * Profile-completion card; completion_percentage stays 0 when the JSON leaves it out.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.UserProfileModel;

public class MyDayEditProfileModel extends MyDayBaseModel {
    public List<UserProfileModel> results;
    public int completion_percentage = 0;
}
