/*
 * Fetches one dashboard's settings from the server and mirrors progress and results into LiveData.
 * makeNetworkCall posts a LOADING status, sends a multipart request keyed by appId or dashboardId,
 * and routes the reply on the main thread to handleResponse or onError. A successful reply is
 * saved locally under accountId and dashboardId. dashboardName then follows either that stored
 * value, through observeDashboardName when appId is null, or the reply data directly when appId is
 * set. The subscription is disposed when the view model is cleared.
 */
package mobi.calrono.app.misdashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.room.CalronoDBTools
import okhttp3.MultipartBody

class WidgetsViewModel(application: Application) : AndroidViewModel(application) {

    val requestStatus: MutableLiveData<RequestStatus>? = MutableLiveData()

    var dashboardId: String? = null
    var accountId: String? = null
    var appId: String? = null

    val dashboardName = MediatorLiveData<String>()

    private var disposable: Disposable? = null

    fun handleResponse(data: DashboardResponse) {
        if (data.success) {
            requestStatus?.setValue(RequestStatus("", RequestStatus.NetworkStates.LOADED))
            val localDataSource = CalronoDBTools.getInstance(getApplication()).getMisDashboardDao()
            // accountId and dashboardId must be set before a successful reply arrives, or the !!
            // checks throw on the main thread.
            localDataSource.updateSettings(accountId!!, dashboardId!!, data.result.data)
        } else {
            requestStatus?.setValue(RequestStatus("", RequestStatus.NetworkStates.FAILED))
        }
        // Runs whether or not the reply succeeded.
        if(appId != null) dashboardName.postValue(data.result.data)
    }

    fun observeDashboardName() {
        val localDataSource = CalronoDBTools.getInstance(getApplication())
        // Does nothing when appId is set, because handleResponse then feeds dashboardName itself.
        if (appId == null)
            localDataSource.getMisDashboardDao().observeSetting(dashboardId!!, accountId!!)
                .apply {
                    dashboardName.addSource(this, Observer<String> {
                        // Forwards the source's current value each time it changes.
                        dashboardName.postValue(this.value)
                    })
                }
    }

    fun makeNetworkCall() {
        val retrofit = RetrofitFactory.createRetrofit(getApplication())

        val apiService = retrofit.create(ApiService::class.java)
        // Requests by app id when one is set, else by dashboard id
        val jObjr = JsonObject()
        appId?.let { jObjr.addProperty("appId", it) } ?: jObjr.addProperty("dashboardId", dashboardId)

        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("bulkData", jObjr.toString()).build()


        // setValue only works on the main thread, so makeNetworkCall must be called from it.
        requestStatus?.setValue(RequestStatus("", RequestStatus.NetworkStates.LOADING))

        disposable = apiService.getMisDashboard(body).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        )
            .subscribe(
                FunctionConsumer(this::handleResponse),
                FunctionConsumer(this::onError)
            )
    }

    fun onError(th: Throwable) {
        requestStatus?.setValue(RequestStatus("ERROR", RequestStatus.NetworkStates.FAILED))
    }

    override fun onCleared() {
        // Stops delivery to handleResponse or onError once the view model is gone.
        disposable?.dispose()
        super.onCleared()
    }

}
