/*
 * Holds an app id, a fixed page size of 20 and a mutable page that starts at 1.
 */
package mobi.calrono.appsv2.generatedreportsvm

class GeneratedReportsParams(val appId: String) {
    public val pageSize: Int = 20
    var page = 1
    /**
     * Only appId counts, so params at different pages compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is GeneratedReportsParams) return false

        return appId == other.appId
    }

    override fun hashCode(): Int {
        return appId.hashCode()
    }

    override fun toString(): String {
        return "GeneratedReportsParams(appId=$appId)"
    }
}
