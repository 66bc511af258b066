/*
 * Holds optional leave settings as a list of raw JSONObject entries, null when absent.
 */
package mobi.calrono.app.feedsV2.models

import org.json.JSONObject

data class Permissions(
    var leave_settings: List<JSONObject>? = null
)
