/*
 * Fetches the report queries for an app in one request, without paging. It publishes them with a
 * "loading" then "loaded" status through LiveData, running the request on an IO thread and
 * handling the result on the main thread.
 */
package mobi.calrono.appsv2.generatedreportsvm

import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

class GeneratedReportsLoader {

    val reports: MutableLiveData<ArrayList<GeneratedReportData>> = MutableLiveData()
    val status: MutableLiveData<String> = MutableLiveData()

    fun loadReports(params: GeneratedReportsParams){
        status.value = "loading"
        val application = CalronoApplication.getCalronoApp()
        val api = RetrofitFactory.createRetrofit(application.applicationContext)
            .create(
                ReportApi::class.java
            )

        val observable = api.fetchReportQueries(params.appId)
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                reports.value = it.result
                status.value = "loaded"
            }
            ) {
                // Errors also set "loaded" and keep the previous reports, so status alone does not
                // tell success from failure.
                status.value = "loaded"
            }
    }
}
