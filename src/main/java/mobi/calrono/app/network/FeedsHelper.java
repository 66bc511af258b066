/*
 * Helps with feed data in two ways. One turns a JSON array into Feeds models with Gson. The other
 * builds a local OtherPosts placeholder for a post the current user is creating, taking its owner
 * from the current account's user JSON and where it was posted from the request's type and value.
 */
package mobi.calrono.app.network;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

import mobi.calrono.app.CalronoApplication;
import mobi.calrono.app.feeds.FeedViewUtils;
import mobi.calrono.app.feedsV2.FeedRequestParams;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.EventModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsUser;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.feedsV2.models.OtherPosts;

import org.json.JSONObject;

public class FeedsHelper {

    /**
     * Gson reads the element as a List<Feeds> through a TypeToken; a null or JSON-null element
     * gives null rather than an empty list.
     */
    public static List<Feeds> parseFeeds(JsonElement response, boolean offline) {
        Gson gson = new Gson();
        Type listType = new TypeToken<List<Feeds>>() {}.getType();
        List<Feeds> feedsList = gson.fromJson(response,listType);
        return feedsList;
    }
    
    public static OtherPosts buildNewPost(FeedRequestParams postRequest) {
        OtherPosts otherPost=new OtherPosts();
        otherPost.setType("newPost");
        // The random id is only a default: when the request has a body, its _id replaces it.
        otherPost.setId(UUID.randomUUID().toString());
        otherPost.setSourceType(postRequest.getType());
        otherPost.setAccount_id(postRequest.getSeqId());

        JSONObject owner = FeedViewUtils.buildUserJson(CalronoApplication.getInstance().getApplicationContext(), FeedViewUtils.getCurrentAccountId(CalronoApplication.getInstance().getApplicationContext()));
        otherPost.setOwner(new Gson().fromJson(owner.toString(), FeedsUser.class));
        if(postRequest!=null && postRequest.getBody()!=null){
            otherPost.setPostedIn(postRequest.getBody().optString("postedIn"));
            otherPost.setId(postRequest.getBody().optString("_id"));
        }

        // A null type throws here, because a String switch calls hashCode; any type other than
        // these three leaves postedIn as read from the body.
        switch (postRequest.getType()) {
            case "event":
                EventModel eventModel = new EventModel();
                eventModel.setId(postRequest.getValue());
                otherPost.setEvent(eventModel);
                otherPost.setPostedIn("event");
                // Only events carry the request's next-page value, stored as the post's source.
                otherPost.setSource(postRequest.getNextPage());
                break;
            case "channel":
                ChannelModel channelModel = new ChannelModel();
                channelModel.setId(postRequest.getValue());
                otherPost.setChannel(channelModel);
                otherPost.setPostedIn("channel");
                break;
            case "group":
                GroupModel groupModel = new GroupModel();
                groupModel.setId(postRequest.getValue());
                otherPost.setGroup(groupModel);
                otherPost.setPostedIn("group");
                break;
        }
        return otherPost;
    }
}
