/*
 * Posts a My Day order to the server and, on success, caches the full tile list locally under the
 * account id. Progress is reported through the state LiveData as loading, loaded, error or
 * server_error, which the fragment observes. Each call disposes the previous request, so only the
 * latest request can update the state.
 */
package mobi.calrono.app.settings.reOrderMyDay

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import mobi.calrono.app.myday.MyDayItem
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.room.CalronoDBTools
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class OrderViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the latest request status string; it is set on the main thread, where the subscribe
     * callbacks are observed.
     */
    val state = MutableLiveData<String>()
    private var disposable: Disposable? = null
    private val appContext: Context = application

    fun postOrder(myDayItems: List<JSONObject>, accountId: String) {
        // Full tile objects in the given order, stored to the DAO only after the server accepts
        // the order.
        val resultsArray = JSONArray()
        //createing a an collection object to update at backend to post
        val bulkdata = JSONObject()
        val fieldsArray = JSONArray()
        for (item in myDayItems) {
            //Adding to an array to update local storage after successful post to server
            resultsArray.put(item)
            //Set each item to fields array to post
            val field = JSONObject()
            field.put("_id", item.optString("_id"))
            field.put("name", item.optString("name"))
            fieldsArray.put(field)
        }
        // Body shape: two items give {"fields":[{"_id":"a","name":"A"},{"_id":"b","name":"B"}]}; a
        // missing _id or name is sent as an empty string.
        bulkdata.put("fields", fieldsArray)
        // Disposing the earlier request keeps a late reply to it from overwriting the state of
        // this one.
        disposable?.dispose()
        state.setValue("loading")
        val formDataBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
        formDataBody.addFormDataPart("bulkData", bulkdata.toString())
        disposable = RetrofitFactory.createRetrofit(appContext)
                .create(ApiService::class.java)
                .updateMyDayConfig(formDataBody.build())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<MyDayOrderPostResponse> {
                    override fun accept(response: MyDayOrderPostResponse?) {
                        // A null reply, or success false, counts as a server error and leaves the
                        // cache unchanged.
                        if (response != null && response.success) {
                            // Runs on the main thread because observeOn moved the callback there.
                            CalronoDBTools.getInstance(appContext).getMyDayDao().insert(MyDayItem(accountId, resultsArray.toString()))
                            state.setValue("loaded")
                        } else {
                            state.setValue("server_error")
                        }
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable?) {
                        // An IOException marks a network failure, which the fragment offers to
                        // retry; any other failure, such as an HTTP error, is treated as a server
                        // error.
                        if (t is IOException) {
                            state.setValue("error")
                        } else {
                            state.setValue("server_error")
                        }
                    }
                })
    }

    override fun onCleared() {
        // Stops the pending request so its callbacks do not run after the view model is gone.
        disposable?.dispose()
        super.onCleared()
    }

}
