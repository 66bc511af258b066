/*
 * Post card; its OtherPosts results are tagged "myday" and inserted as posts when saved.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.PostFieldsModel;

public class MyDayPostModel extends MyDayBaseModel {

    public List<PostFieldsModel> fields;
    public List<OtherPosts> results;

}
