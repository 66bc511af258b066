/*
 * Feed item that adds a source type string, empty by default, to what it inherits from BaseFeeds.
 */
package mobi.calrono.app.feedsV2.models

data class OtherPosts(
    var sourceType: String = ""
) : BaseFeeds()
