/*
 * Channel suggestions; each result is inserted through the channel DAO when saved.
 */
package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;

public class MyDayChannelModel extends MyDayBaseModel {
    public List<ChannelModel> results;
}
