/*
 * Loads dropdown options for a scanner-input field, using the same bulkData multipart form as the
 * API type plus extra keys for filters, nodes, a report id and scroll paging. On success,
 * mapToItems resolves up to three display values per option through one WorkflowFieldResolver and
 * the list goes to callback.onOptions; when success is false, the error text goes to
 * callback.onMessage. As in the API type, callback.onError carries "loading" before the request
 * and "loaded" after every outcome.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent
import com.google.gson.JsonObject
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.WorkflowFieldResolver
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdowncallbacks.DropdownCallback
import mobi.calrono.appsv2.dropdowncallbacks.JsonProvider
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class ScannerDropdownType(dropdownField: JSONObject, callback: DropdownCallback,
                          private val repoCallback: JsonProvider,) :
    BaseDropdownType(dropdownField, callback) {
    override fun createSelectionView(apiSelectionCallBack: ItemSelectListener): BaseDropdownAdapter {
        TODO("Not yet implemented")
    }

    /**
     * params must be non-null: the !! below throws before any request is made, and the later
     * checks rely on that smart cast.
     */
    override fun loadOptions(params: DropdownReqParams?) {
        val json = JSONObject()
        CalronoHelper.putSafe(json, AppConstants.sourceIdKey, dropdownField.optString("source_id"))
        CalronoHelper.putSafe(json, "view", "dd")
        CalronoHelper.putSafe(json, "sourceType", dropdownField.optString("source"))
        CalronoHelper.putSafe(json, "dd_id", dropdownField.optString("_id"))
        CalronoHelper.putSafe(json, "searchKeyword", params!!.search)
        CalronoHelper.putSafe(json, "inputType", "scanner")
        CalronoHelper.putSafe(json, "appId", dropdownField.optString(AppConstants.appIdKey))
        // type is copied only when it is copyStageData; any other type value is not sent.
        if (dropdownField.optString("type") == "copyStageData") {
            CalronoHelper.putSafe(json, "type", "copyStageData")
        }

        // conditionFieldValues is sent only when filterValues has at least one element, so an
        // empty filter counts the same as none.
        if (params.filterValues != null && params.filterValues!!.length() > 0) {
            CalronoHelper.putSafe(json, "conditionFieldValues", params.filterValues)
        }
        if (params.nodes != null) {
            CalronoHelper.putSafe(json, "nodes", params.nodes)
        }
        // An empty reportId counts as absent, so no _id is sent.
        if (params.reportId != null && params.reportId != "") {
            CalronoHelper.putSafe(json, "_id", params.reportId)
        }
        // A seq_id marks a follow-up page and is sent together with action loadOnScroll; without a
        // seq_id, the request carries neither key.
        if (params.seq_id != null) {
            CalronoHelper.putSafe(json, "seq_id", params.seq_id)
            CalronoHelper.putSafe(json, "action", "loadOnScroll")
        }
        var builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", json.toString())
        val body: MultipartBody = builder.build()

        val apiService =
            RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext)
                .create(ApiService::class.java)
        val call = apiService.getDropdownOptions(body)
        // The "loading" signal goes out before enqueue, and every branch below ends with "loaded".
        callback.onError("loading")
        call.enqueue(object : Callback<ApiDropdownResponse> {
            override fun onNetworkError(e: IOException) {
                callback.onError("loaded")
            }

            override fun onFailure(t: Throwable) {
                callback.onError("loaded")
            }

            override fun onError(errorMessage: String) {
                callback.onError("loaded")
            }

            override fun onSuccess(response: ApiDropdownResponse) {
                if (response.success) {
                    val list = mapToItems(response.options, dropdownField)
                    // setLoading receives true only when the mapped list is empty, which also
                    // happens when display_fields is missing or empty.
                    callback.setLoading(list.size == 0)
                    callback.onOptions(list)
                } else {
                    // Unlike the API type, a false success forwards the server's error text to the
                    // callback.
                    callback.onMessage(response.error)
                }
                callback.onError("loaded")
            }
        })
    }

    override fun buildResultIntent(dropdownListItem: LinkedHashMap<String, DropdownListItem>): Intent {
        TODO("Not yet implemented")
    }

    override fun buildItemIntent(dropdownListItem: DropdownListItem): Intent {
        TODO("Not yet implemented")
    }

    /**
     * Reads display_fields instead of api_display and resolves each value through
     * WorkflowFieldResolver instead of a plain key lookup. At most three values are used per
     * option.
     */
    fun mapToItems(
        newReports: ArrayList<JsonObject>,
        dropdownField: JSONObject
    ): ArrayList<DropdownListItem> {
        var list: ArrayList<DropdownListItem> = ArrayList()
        var dataArr: JSONArray? = dropdownField.optJSONArray("display_fields")
        if (dataArr != null && dataArr.length() > 0) {
            // One resolver serves every option in this call.
            var fieldValueHelper = WorkflowFieldResolver("summary_fields");
            for (m in newReports) {
                val item = DropdownListItem()
                for (i in 0 until dataArr.length()) {
                    // Each slot re-parses the option from its JSON text with
                    // CalronoHelper.parseJson and stores the toString of the resolved value.
                    when (i) {
                        0 ->
                            item.displayItem1 =
                                fieldValueHelper.getFieldValue(dataArr.optJSONObject(i),
                                        CalronoHelper.parseJson(m.toString())).toString()
                        1 ->
                            item.displayItem2 =
                                fieldValueHelper.getFieldValue(dataArr.optJSONObject(i),
                                    CalronoHelper.parseJson(m.toString())).toString()
                        2 ->
                            item.displayItem3 =
                                fieldValueHelper.getFieldValue(dataArr.optJSONObject(i),
                                    CalronoHelper.parseJson(m.toString())).toString()
                    }

                    // This caps the display slots at three, so any further display_fields entries
                    // are ignored.
                    if (i == 2) {
                        break
                    }
                }
                item.value = m
                // Ids come from _id here, not from id; options without it get a random UUID, so
                // their ids change on every load.
                if (m.get("_id") == null) {

                    item.id = UUID.randomUUID().toString();
                } else {
                    item.id = m.get("_id").asString
                }
                list.add(item)
            }
        }
        return list
    }
    }
