/*
 * Six nullable device and browser strings, all defaulting to null, so Firestore can construct it
 * empty.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class DeviceInfo(
    var browserName: String? = null,
    var browserVersion: String? = null,
    var deviceName: String? = null,
    var deviceVersion: String? = null,
    var type: String? = null,
    var version: String? = null
)
