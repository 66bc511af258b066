package mobi.calrono.appsv2.dropdown.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * What a dropdown option request sends besides the field: the typed search, the page to continue
 * from (seq_id), the values of the fields its conditions read, the nodes and the report.
 */
class DropdownReqParams {
    var search: String? = null
    var seq_id: String? = null
    var filterValues: JSONObject? = null
    var nodes: JSONArray? = null
    var reportId: String? = null
}
