/*
 * Extends BaseFeeds with a nullable temp string and hand-written equality.
 */
package mobi.calrono.app.feedsV2.models

data class Feeds(
    var temp: String? = null,
) : BaseFeeds() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Feeds) return false
        if (!super.equals(other)) return false

        if (temp != other.temp) return false

        return true
    }

    /**
     * Skips temp, so Feeds that differ only in temp hash alike but compare unequal.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }
}
