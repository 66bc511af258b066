/*
 * Holds a named place with an address, coordinates and a timezone, all nullable. Its equals and
 * hashCode both use all five fields, so equal locations always hash alike.
 */
package mobi.calrono.app.feedsV2.models

data class LocationModel(
    var address: String?,
    var name: String?,
    var latitude: Double?,
    var longitude: Double?,
    var timezone: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires exactly the same runtime class, and a null other has a null class, so it
        // returns false.
        if (javaClass != other?.javaClass) return false

        other as LocationModel

        if (address != other.address) return false
        if (name != other.name) return false
        if (latitude != other.latitude) return false
        if (longitude != other.longitude) return false
        return timezone == other.timezone
    }

    override fun hashCode(): Int {
        var result = address?.hashCode() ?: 0
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (latitude?.hashCode() ?: 0)
        result = 31 * result + (longitude?.hashCode() ?: 0)
        result = 31 * result + (timezone?.hashCode() ?: 0)
        return result
    }
}
