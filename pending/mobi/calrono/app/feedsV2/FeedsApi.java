package mobi.calrono.app.feedsV2;

import com.google.gson.k;

import mobi.calrono.app.network.MyCall;

import okhttp3.c0;

import retrofit2.w.a;
import retrofit2.w.o;
import retrofit2.w.s;

/**
 * Every path is relative, so it resolves against the base URL of the Retrofit instance. Each call
 * takes its whole request as one body argument.
 */
public interface FeedsApi {
    @o("feeds/groups/")
    MyCall<k> getGroups(@a c0 body);

    @o("feeds/choose-members/")
    MyCall<k> getChoosableMembers(@a c0 body);

    /**
     * accountId and userId are filled into the path; the body carries the rest.
     */
    @o("feeds/{accountId}/{userId}/suggestions/")
    MyCall<k> getSuggestions(@a c0 body, @s("accountId") String accountId, @s("userId") String userId);

    @o("feeds/wall/")
    MyCall<k> getWall(@a c0 body);

    @o("feeds/profile/images/get/")
    MyCall<k> getProfileImages(@a c0 body);

    @o("feeds/events/get/")
    MyCall<k> getEvents(@a c0 body);

    @o("feeds/members/")
    MyCall<k> getMembersList(@a c0 body);

    @o("feeds/social-interests/")
    MyCall<k> getSocialInterests(@a c0 body);

    @o("feeds/search/")
    MyCall<k> searchFeeds(@a c0 body);

    @o("feeds/channels/")
    MyCall<k> getChannels(@a c0 body);

    @o("feeds/event/team/status/")
    MyCall<k> getTeamEventStatus(@a c0 body);

    @o("feeds/users/team/")
    MyCall<k> getTeamUsers(@a c0 body);

    @o("feeds/pin/get/")
    MyCall<k> getPinnedPosts(@a c0 body);

    /**
     * Same path as getMembersList.
     */
    @o("feeds/members/")
    MyCall<k> getMembers(@a c0 body);
}
