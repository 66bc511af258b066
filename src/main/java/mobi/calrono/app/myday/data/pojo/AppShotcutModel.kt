/*
 * Response model carrying a list of app JSON objects.
 */
package mobi.calrono.app.myday.data.pojo

import org.json.JSONObject

class AppShotcutModel(
    var apps: List<JSONObject>,
    type: String,
    name: String
): ResponseModel(type, name)
