/*
 * Parses one channel-list reply in runInBackground and stores it in Room, then lets the view model
 * build its first paged list. It reads "success" and "result", advances the view model's offset,
 * and either replaces or appends rows depending on reset and queryChanged. onResult and onError
 * both call loadInitialIfNeeded, so a first load still shows the cached list after a parse error.
 */
package mobi.calrono.app.feedsV2;

import android.util.Log;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.List;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.TaskCallback;

class ChannelResponseTask implements TaskCallback<Boolean, Void>{

    final ChannelFetchCallback callback;
    final JsonElement response;

    ChannelResponseTask(ChannelFetchCallback callback, JsonElement response){
        this.callback = callback;
        this.response = response;
    }

    @Override
    public Boolean runInBackground(Void... voids) {
        // A JSON null reply or "success" false stores nothing and leaves offset unchanged, yet the
        // method still returns TRUE.
        if(!response.isJsonNull()){
            if(response.getAsJsonObject().get("success").getAsBoolean()){
                com.google.gson.Gson gson = new com.google.gson.Gson();
                Type type = new ChannelListTypeToken(this).getType();
                List<ChannelModel> channels = gson.fromJson(response.getAsJsonObject().get("result"), type);

                // The cursor moves only when at least one channel arrived. An empty page leaves
                // offset equal to lastRequestedOffset, so the next end-of-list call sends no
                // request. Example: 20 channels with pagination 40 set offset to 40.
                if(channels != null && channels.size() > 0 && response.getAsJsonObject().has("pagination") && !response.getAsJsonObject().get("pagination").isJsonNull()){
                    callback.viewModel.offset = response.getAsJsonObject().get("pagination").getAsInt();
                    Log.v("Req pagination ------ ",""+callback.viewModel.offset);
                }else if(callback.viewModel.filter.name.equals("global_search") && response.getAsJsonObject().has("seq_id") && !response.getAsJsonObject().get("seq_id").isJsonNull()){
                    callback.viewModel.offset = response.getAsJsonObject().get("seq_id").getAsInt();
                }

                Log.v("Request response --",""+(channels != null ? channels.size() : 0));

                // The storage type is "tags" or "admin" for those filters and "channel" for every
                // other filter, matching the type that the view model's DAO queries read.
                String type_string = "channel";

                if(callback.viewModel.filter.name.equals("tags"))
                    type_string = "tags";
                else if(callback.viewModel.filter.name.equals("admin"))
                    type_string = "admin";

                if(callback.markLoaded){
                    callback.viewModel.channelsLoaded = true;
                }

                // A reset, or the first page of a new query, replaces this filter's stored rows;
                // later pages are inserted next to them.
                if(callback.reset || callback.viewModel.queryChanged) {
                    // following and suggested go through replaceFollowedChannels with a flag of 1
                    // for following and 0 otherwise; tags, admin and global_search use
                    // replaceChannels.
                    if(type_string.equals("channel") && !callback.viewModel.filter.name.equals("global_search"))
                        CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().replaceFollowedChannels(callback.viewModel.filter.getId(), "following".equals(callback.viewModel.filter.name) ? 1 : 0, type_string, channels);
                    else
                        CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().replaceChannels(callback.viewModel.filter.getId(), type_string, channels);
                }
                else
                    CalronoDBTools.getInstance(CalronoApplication.getInstance().getApplicationContext()).getEventDao().insertChannels(channels, type_string);
            }
        }

        return Boolean.TRUE;
    }

    @Override
    public void onResult(Boolean result) {
        // Runs after the rows are stored, so a first load builds the paged list over rows already
        // written.
        callback.viewModel.loadInitialIfNeeded(callback.reset);
    }

    @Override
    public void onError(Throwable e) {
        Log.e("ChannelResponseTask", "Channel response could not be parsed", e);
        // Takes the same step as onResult, so a parse failure still shows whatever is cached.
        callback.viewModel.loadInitialIfNeeded(callback.reset);
    }
}
