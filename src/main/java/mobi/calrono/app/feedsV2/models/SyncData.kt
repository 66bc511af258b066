/*
 * Wraps optional social settings as a Permissions object, null when not supplied.
 */
package mobi.calrono.app.feedsV2.models

data class SyncData(
    var social_settings: Permissions? = null
)
