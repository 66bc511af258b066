/*
 * Fetches dropdown options for an API-sourced field and turns chosen options into result intents.
 * loadOptions posts a multipart request built from dropdownField. On success, mapToItems shapes
 * each Gson option into a DropdownListItem and the list goes to callback.onOptions. After
 * selection, buildResultIntent (through toJsonArray) or buildItemIntent packs the item values with
 * the JSON from repoCallback. Progress is reported through callback.onError: "loading" before the
 * request and "loaded" after every outcome.
 */
package mobi.calrono.appsv2.dropdown.types

import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.dropdown.models.ApiDropdownResponse
import mobi.calrono.appsv2.dropdown.models.DropdownListItem
import mobi.calrono.appsv2.dropdown.models.DropdownReqParams
import mobi.calrono.appsv2.dropdown.ui.ItemSelectListener
import mobi.calrono.appsv2.dropdown.ui.adapter.ApiDropdownAdapter
import mobi.calrono.appsv2.dropdown.ui.adapter.BaseDropdownAdapter
import mobi.calrono.appsv2.dropdowncallbacks.DropdownCallback
import mobi.calrono.appsv2.dropdowncallbacks.JsonProvider
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

class ApiDropdownType(
    dropdownField: JSONObject,
    callback: DropdownCallback,
    private val repoCallback: JsonProvider,
) :
    BaseDropdownType(dropdownField, callback) {
    /**
     * Each call returns a new ApiDropdownAdapter bound to the given listener.
     */
    override fun createSelectionView(apiSelectionCallBack: ItemSelectListener): BaseDropdownAdapter =
        ApiDropdownAdapter(
            apiSelectionCallBack
        )

    /**
     * Sends the field's source, dropdown and display field ids as one JSON form part named
     * bulkData, with the search text of params when there is one.
     */
    override fun loadOptions(params: DropdownReqParams?) {
        val json = JSONObject()
        json.put("appId", dropdownField.optString("source_id"))
        json.put("dd_id", dropdownField.optString("_id"))
        json.put("fieldId", dropdownField.optString("display_field_id"))
        json.put("sourceType", dropdownField.optString("source"))
        json.put("searchKeyword", params?.search)
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        builder.addFormDataPart("bulkData", json.toString())
        val body: MultipartBody = builder.build()

        val apiService =
            RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext)
                .create(ApiService::class.java)
        val call = apiService.getDropdownOptions(body)
        // onError doubles as a progress signal here: "loading" goes out before enqueue, and each
        // of the four response branches below ends by sending "loaded".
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
                // When success is false, no options are delivered and the error text is not used;
                // only the "loaded" signal below is sent.
                if (response.success) {
                    val list = mapToItems(response.options, dropdownField)
                    callback.onOptions(list)
                }
                // This runs after onOptions, so the list reaches the callback before the loaded
                // signal.
                callback.onError("loaded")
            }
        })
    }

    /**
     * The data array follows the map's insertion order, and field and _id both come from
     * repoCallback's JSON rather than from dropdownField.
     */
    override fun buildResultIntent(dropdownListItem: LinkedHashMap<String, DropdownListItem>): Intent {
        val intent = Intent()

        intent.putExtra("field", repoCallback.toJsonObject().toString())
        val array = toJsonArray(dropdownListItem)
        intent.putExtra("data", array.toString())
        intent.putExtra("_id", repoCallback.toJsonObject().optString("_id"))
        return intent
    }

    override fun buildItemIntent(dropdownListItem: DropdownListItem): Intent {
        val intent = Intent()
        intent.putExtra("field", repoCallback.toJsonObject().toString())
        // Here data holds a single option object, while buildResultIntent sends an array under the
        // same key.
        intent.putExtra("data", dropdownListItem.value.toString())
        intent.putExtra("_id", repoCallback.toJsonObject().optString("_id"))
        return intent
    }

    /**
     * Only the first three api_display entries are used, in order, and each names a key to read
     * from an option. Example: api_display [{key:"name"},{key:"code"}] with option
     * {"id":"7","name":"Pump","code":"P1"} gives displayItem1 "Pump", displayItem2 "P1",
     * displayItem3 null and id "7".
     */
    fun mapToItems(
        newReports: ArrayList<JsonObject>,
        dropdownField: JSONObject
    ): ArrayList<DropdownListItem> {
        val list: ArrayList<DropdownListItem> = ArrayList()
        val dataArr: JSONArray? = dropdownField.optJSONArray("api_display")
        // A missing or empty api_display yields an empty list, even when the server returned
        // options.
        if (dataArr != null && dataArr.length() > 0) {
            for (m in newReports) {
                val item = DropdownListItem()
                for (i in 0 until dataArr.length()) {
                    // Gson's get returns null for an absent key, so an option without that key
                    // leaves its display slot null.
                    if (m.get(dataArr.optJSONObject(i).optString("key")) != null) {
                        when (i) {
                            0 ->
                                item.displayItem1 =
                                    m.get(dataArr.optJSONObject(i).optString("key")).asString
                            1 ->
                                item.displayItem2 =
                                    m.get(dataArr.optJSONObject(i).optString("key")).asString
                            2 ->
                                item.displayItem3 =
                                    m.get(dataArr.optJSONObject(i).optString("key")).asString
                        }
                    }
                    // The loop stops after index 2 because only three display slots exist.
                    if (i == 2) {
                        break
                    }


                }
                // The whole option object is kept as value, and both intent builders send it back
                // as it is.
                item.value = m
                // Options without an id get a random UUID, so such ids are distinct within one
                // mapping but change on every load.
                if (m.get("id") == null) {

                    item.id = UUID.randomUUID().toString();
                } else {
                    item.id = m.get("id").asString
                }
                list.add(item)
            }
        }
        return list
    }

    /**
     * Collects each selected item's value object in map order; the map's keys are not written.
     */
    fun toJsonArray(dropdownListItem: LinkedHashMap<String, DropdownListItem>): JsonArray {
        val json = JsonArray()
        val values = dropdownListItem.values
        for (value in values) {
            json.add(value.value)
        }
        return json
    }
}
