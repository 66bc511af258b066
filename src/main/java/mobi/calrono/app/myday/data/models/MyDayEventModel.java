/*
 * Event card; its Events results are inserted through the event DAO when saved, and fields comes
 * with them.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.Events;
import mobi.calrono.app.feedsV2.models.PostFieldsModel;

public class MyDayEventModel extends MyDayBaseModel {
    public List<Events> results;
    public List<PostFieldsModel> fields;
}
