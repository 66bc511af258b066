/*
 * Poll card whose OtherPosts results are saved through the same post DAO as posts.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.PostFieldsModel;

public class MyDayPollModel extends MyDayBaseModel {
    public List<OtherPosts> results;
    public List<PostFieldsModel> fields;
}
