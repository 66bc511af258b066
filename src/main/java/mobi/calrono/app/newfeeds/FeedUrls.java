/*
 * Builds feed endpoint URLs by appending fixed relative paths to AppConstants.baseUrl, which is
 * read on each call.
 */
package mobi.calrono.app.newfeeds;

import mobi.calrono.app.helpers.AppConstants;

public class FeedUrls {

    /**
     * Public and mutable, so reassigning it changes what getSearchUrl returns from then on.
     */
    public static String searchPath = "feeds/search/";

    public static String getProfileDataUrl() {
        return getBaseUrl() + "feeds/profile-data/";
    }

    public static String getBaseUrl() {
        return AppConstants.baseUrl;
    }

    public static String getWallUrl() {
        return getBaseUrl() + "feeds/wall/";
    }

    public static String getSearchUrl() {
        return getBaseUrl() + searchPath;
    }

    public static String getChooseMembersUrl() {
        return getBaseUrl() + "feeds/choose-members/";
    }

}
