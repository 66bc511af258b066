/*
 * Loads pages of team update users for the paging library from the getOnLeaveUsers endpoint. Each
 * load sends a multipart form whose "bulkData" part is JSON holding the filter and a sequence
 * cursor. The "leaves" array in the reply is parsed into TeamUpdateUserModel items. Those items go
 * to the initial or append callback. setTeamUpdateMethod should be called before the first load so
 * that "_id" carries a filter. The state LiveData moves through "initialLoading" or "loading" and
 * then "loaded" on both success and failure.
 */
package mobi.calrono.app.myday

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.paging.ItemKeyedDataSource
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TeamUpdateDataSource : ItemKeyedDataSource<String, TeamUpdateUserModel>() {

    private var teamUpdateMethod: TeamUpdateParams? = null
    /**
     * Load status for observers; stays silent while null.
     */
    var state: MutableLiveData<String>? = null
    /**
     * Cursor sent as "seq_id". It is 0 before any reply and is then replaced by each successful
     * reply's "seq_id", which is how later pages advance.
     */
    var seqId: Int = 0

    /**
     * Exactly one of initialCallback or callback is used, chosen by isInitial.
     */
    private fun fetchPage(isInitial: Boolean, initialCallback: LoadInitialCallback<TeamUpdateUserModel>?, callback: LoadCallback<TeamUpdateUserModel>?) {


        var jsonObject = JsonObject()
        // When no params object is set, the "_id" property is added as JSON null.
        jsonObject.addProperty("_id", teamUpdateMethod?.filter)
        jsonObject.addProperty("seq_id", seqId)

        var bulkDataBodyData = MultipartBody.Builder()
        bulkDataBodyData.setType(MultipartBody.FORM)
        bulkDataBodyData.addFormDataPart("bulkData", jsonObject.toString())
        var request = bulkDataBodyData.build()

        var retrofit = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().getApplicationContext())

        var api = retrofit.create(ApiService::class.java)
        var call2 = api.getOnLeaveUsers(request)
        call2.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                Log.v("", "")
                state?.setValue("loaded")
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                Log.v("", "")
                // The callbacks are invoked only when "success" is true and a "leaves" array is
                // present. Otherwise the page gets no result, but state still becomes "loaded".
                if (response.body() != null && response.body()!!.asJsonObject != null) {
                    var success = response.body()!!.asJsonObject.get("success")
                    if (success.asBoolean) {
                        var filterData = response.body()!!.asJsonObject.getAsJsonArray("leaves")
                        filterData?.also {
                            // The cursor is stored before the results are handed over, so a
                            // loadAfter triggered by them sends the new seq_id.
                            this@TeamUpdateDataSource.seqId = response.body()!!.asJsonObject.get("seq_id").asInt
                            var teamUpdateData = Gson().fromJson<List<TeamUpdateUserModel>>(filterData, object : TypeToken<List<TeamUpdateUserModel>>() {}.type)

                            if (isInitial) {
                                initialCallback?.onResult(teamUpdateData);
                            } else {
                                callback?.onResult(teamUpdateData);
                            }

                        }

                    }
                }
                // Runs on the main thread, because Retrofit delivers callbacks there on Android,
                // so setValue is used rather than postValue.
                state?.setValue("loaded")
            }


        })

    }


    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<TeamUpdateUserModel>) {
        // Paging calls this off the main thread, hence postValue; params.key is ignored because
        // seqId is the cursor.
        state?.postValue("loading")
        fetchPage(false, null, callback)
    }

    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<TeamUpdateUserModel>) {
        state?.postValue("initialLoading")
        fetchPage(true, callback, null)
    }

    fun setTeamUpdateMethod(mydayTeamUpdateMethodObj: TeamUpdateParams) {
        teamUpdateMethod = mydayTeamUpdateMethodObj
    }


    //If nothing then return an empty String
    override fun getKey(item: TeamUpdateUserModel): String = ""


    /**
     * Nothing is loaded before the first page.
     */
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<TeamUpdateUserModel>) {}
}
