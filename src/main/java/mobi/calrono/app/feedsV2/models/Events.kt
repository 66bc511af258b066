/*
 * Extends BaseFeeds with a non-null sourceType, empty by default, and hand-written equality that
 * replaces what a data class would generate.
 */
package mobi.calrono.app.feedsV2.models

data class Events(
    var sourceType : String = ""
) : BaseFeeds() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Events) return false
        if (!super.equals(other)) return false

        if (sourceType != other.sourceType) return false

        return true
    }

    /**
     * Leaves out sourceType, so objects that differ only there share a hash yet compare unequal.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }
}
