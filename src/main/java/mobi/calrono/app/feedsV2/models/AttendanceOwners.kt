/*
 * Pairs an owner id with a name, where equality and hashing look only at the id.
 */
package mobi.calrono.app.feedsV2.models

data class AttendanceOwners(
    var _id: String = "",
    var name: String = "",
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttendanceOwners) return false
        // The name is ignored here, so owners with the same _id but different names count as
        // equal.
        return this._id == other._id
    }

    override fun hashCode(): Int {
        return this._id.hashCode()
    }
}
