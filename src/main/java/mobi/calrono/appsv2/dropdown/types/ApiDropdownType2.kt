/*
 * Fetches dropdown options from the server and turns them into list items. loadOptions packs the
 * field's source settings, the search text and an optional paging id into one multipart "bulkData"
 * part, then enqueues the ApiService call. Load state reaches the DropdownCallback only through
 * onError: "loading" before the call, then "loaded" after every outcome. On a successful response,
 * parseItems shapes each option through the field's summary_fields before the items are passed to
 * onOptions. The two build methods wrap the field JSON from the JsonProvider and the chosen values
 * into result Intents.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feeds.FeedViewUtils
import mobi.calrono.app.helpers.AppConstants
import mobi.calrono.app.helpers.LibHelper
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.ContactListAdapter2
import mobi.calrono.appsv2.WorkflowFieldResolver
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdown.ui.adapter.UserDropdownAdapter
import mobi.calrono.appsv2.dropdowncallbacks.DropdownCallback
import mobi.calrono.appsv2.dropdowncallbacks.JsonProvider
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * dropdownField drives both the request and the parsing, while repoCallback only supplies the
 * field JSON written into result Intents.
 */
class ApiDropdownType2(dropdownField: JSONObject, callback: DropdownCallback, private val repoCallback: JsonProvider) :
    BaseDropdownType(dropdownField, callback) {

    override fun createSelectionView(apiSelectionCallBack: ItemSelectListener): BaseDropdownAdapter {
        return UserDropdownAdapter(apiSelectionCallBack)
    }

    /**
     * With params null, searchKeyword is put as null, which org.json treats as removing the key,
     * and no paging keys are added.
     */
    override fun loadOptions(params: DropdownReqParams?) {
        val bulkData = JSONObject()
        // optString yields an empty string for a missing key; fieldId and dd_id both carry the
        // same field _id.
        bulkData.put(AppConstants.sourceIdKey, dropdownField.optString("source_id"))
        bulkData.put("fieldId", dropdownField.optString("_id"))
        bulkData.put("dd_id", dropdownField.optString("_id"))
        bulkData.put("sourceType", dropdownField.optString("source"))
        bulkData.put("view", dropdownField.optString("dd"))
        bulkData.put("searchKeyword", params?.search)

        // A non-null seq_id marks a follow-up page: the server gets the last shown record's id
        // plus action "loadOnScroll", while a first load or a new search sends neither.
        if (params?.seq_id != null) {
            bulkData.put("seq_id", params.seq_id)
            bulkData.put("action", "loadOnScroll")
        }
        val formBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", bulkData.toString()).build()

        // A fresh Retrofit service is built for each load from the application context.
        val myRetroService =
            RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext)
                .create(ApiService::class.java)

        val call: MyCall<ApiDropdownResponse> = myRetroService.getDropdownOptions(formBody)
        // The status goes through onError as the strings "loading" and "loaded". "loading" is the
        // same literal that ApiDropdownList and DropdownViewModel.isLoading test for.
        callback.onError("loading")
        // Every failure path only reports "loaded", so the spinner stops but no items or message
        // reach the list.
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
                // When success is false, nothing is passed to onOptions, yet "loaded" is still
                // sent below.
                if (response.success) {
                    val reports = parseItems(response.options, dropdownField)
                    // The flag is true when parsing produced nothing, for example when the options
                    // are empty or the field has no summary_fields.
                    callback.setLoading(reports.size == 0)
                    callback.onOptions(reports)
                }
                callback.onError("loaded")
            }
        })
    }

    /**
     * "data" holds the raw option JSON of every selected item, in the map's insertion order;
     * "field" and "_id" come from the provider's current JSON.
     */
    override fun buildResultIntent(dropdownListItem: LinkedHashMap<String, DropdownListItem>): Intent {
        val responseIntent = Intent()
        responseIntent.putExtra("field", repoCallback.toJsonObject().toString())
        responseIntent.putExtra("data", toJsonArray(dropdownListItem).toString())
        responseIntent.putExtra("_id", repoCallback.toJsonObject().optString("_id"))
        return responseIntent
    }

    override fun buildItemIntent(dropdownListItem: DropdownListItem): Intent {
        val responseIntent = Intent()
        responseIntent.putExtra("field", repoCallback.toJsonObject().toString())
        // The value is rendered through a string template, so a null value arrives as the text
        // "null".
        responseIntent.putExtra("report", "${dropdownListItem.value}")
        responseIntent.putExtra("_id", repoCallback.toJsonObject().optString("_id"))
        return responseIntent
    }


    //Parse the dropdown options into list items.
    open fun parseItems(newReports: ArrayList<JsonObject>, dropdownField: JSONObject): ArrayList<DropdownListItem> {
        val outputReports = ArrayList<DropdownListItem>()
        // Without a non-empty summary_fields object, the method returns an empty list however many
        // options came back.
        val summary = dropdownField.optJSONObject("summary_fields")

        if (summary != null && summary.length() > 0) {
            // The text labels are resolved with the "summary_fields" resolver, while the image is
            // resolved with the "data_fetch" resolver.
            val summaryResolver = WorkflowFieldResolver("summary_fields")
            val valueResolver = WorkflowFieldResolver("data_fetch")

            newReports.forEachIndexed { index, it ->
                val dropdownListItem = DropdownListItem()
                dropdownListItem.value = it
                // Each Gson option is re-parsed from its string form into an org.json object so
                // the resolvers can read it.
                val summaryObject = LibHelper.prepareJsonObject(it.toString())
                // String templates turn a null resolver result into the literal text "null".
                val text = "${summaryResolver.getFieldValue(summary.optJSONObject("leftTopLbl"), summaryObject)}"
                val title = "${summaryResolver.getFieldValue(summary.optJSONObject("name"), summaryObject)}"
                val image = "${valueResolver.getFieldValue(summary.optJSONObject("image"), summaryObject)}"

                dropdownListItem.displayItem1 = text
                dropdownListItem.displayItem2 =
                    FeedViewUtils.capitalize("${summaryResolver.getFieldValue(summary.optJSONObject("leftMiddleLbl"), summaryObject)}")
                dropdownListItem.displayItem3 =
                    FeedViewUtils.capitalize("${summaryResolver.getFieldValue(summary.optJSONObject("leftBottomLbl"), summaryObject)}")
                dropdownListItem.name = title
                // The colour cycles through 20 entries by position on this page: index 23 picks
                // colors[3]. The index restarts at 0 for each loaded page.
                dropdownListItem.color = ContactListAdapter2.colors[(index) % 20]
                // Both id and pagination hold the record's _id. The last item's pagination value
                // is what the list sends as seq_id when it asks for the next page.
                dropdownListItem.id = summaryObject.optString("_id")
                dropdownListItem.pagination = summaryObject.optString("_id")
                // A blank image string yields an empty array. Otherwise, the string is parsed as a
                // JSON array and the first entry's filepath becomes the image.
                val imageArray = if (image.trim() != "") LibHelper.prepareJsonArray(image) else JSONArray()
                if (imageArray != null && imageArray.length() > 0) {
                    dropdownListItem.image = imageArray.optJSONObject(0).optString("filepath")
                }
                outputReports.add(dropdownListItem)
            }
        }
        return outputReports
    }

    fun toJsonArray(dropdownListItem: LinkedHashMap<String, DropdownListItem>): JsonArray {
        val jsonArray = JsonArray()
        // Only each item's raw value is kept, in the map's order.
        dropdownListItem.values.forEach { jsonArray.add(it.value) }
        return jsonArray
    }

}
