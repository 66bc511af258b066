/*
 * Carries an app's display name, description and its category and media JSON arrays to the app
 * info screen.
 */
package mobi.calrono.app.landing

import org.json.JSONArray

class AppInfo {

    var description: String? = null

    var categories: JSONArray? = null

    var media: JSONArray? = null

    lateinit var name: String

    fun setIcon(icon: String?) {

    }
}
