/*
 * Captures the List<ChannelModel> type so Gson can deserialize a channel array into typed
 * elements.
 */
package mobi.calrono.app.feedsV2;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import mobi.calrono.app.feedsV2.models.ChannelModel;

class ChannelListTypeToken extends TypeToken<List<ChannelModel>>{
    ChannelListTypeToken(ChannelResponseTask task){

    }
}
