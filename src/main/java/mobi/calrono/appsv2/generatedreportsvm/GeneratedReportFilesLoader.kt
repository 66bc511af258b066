/*
 * Loads one page of generated report files from the report API, marks each file by whether it
 * already exists locally, and publishes the list and a status string through LiveData.
 * fetchNextPage advances the shared params object and then reuses fetchFiles.
 */
package mobi.calrono.appsv2.generatedreportsvm

import android.util.Log
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.appsv2.files.FileDownloadStatus
import mobi.calrono.appsv2.files.CalronoFiles
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData

class GeneratedReportFilesLoader {
    val reports: MutableLiveData<ArrayList<GeneratedReportFilesData>> = MutableLiveData()
    val status: MutableLiveData<String> = MutableLiveData()
    var hasMore : Boolean = false

    /**
     * Sets each item's state in place: pending when no document named name.extension is stored,
     * success when it is. The same list is returned.
     */
    fun applyFileStates(l:ArrayList<GeneratedReportFilesData>):ArrayList<GeneratedReportFilesData>{
        val files = CalronoFiles();
        l.forEach{

            if(!files.fileExists(it.name + "." + it.extension, CalronoFiles.FileType.DOCUMENT) ){
                it.state = FileDownloadStatus.getPendingStatus()
            }else{
                it.state = FileDownloadStatus.getSuccessStatus()
            }

        }

        return l
    }

    fun fetchFiles(params: GeneratedReportsParams){
        // The first page reports "loading" and later pages report "pagination"; because this uses
        // setValue, the call must come from the main thread.
        status.value = if(params.page == 1) "loading" else "pagination"
        val application = CalronoApplication.getCalronoApp()
        val api = RetrofitFactory.createRetrofit(application.applicationContext)
            .create(
                ReportApi::class.java
            )

        val observable = api.fetchGeneratedReportFiles(params.appId, params.page, params.pageSize)
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                reports.value = applyFileStates(it.result)
                status.value = "loaded"
                hasMore = it.result.size == 0
            }
            ) {
                Log.v("","")
                // A failure also ends in "loaded" and leaves reports unchanged.
                status.value = "loaded"
            }
    }

    fun fetchNextPage(params: GeneratedReportsParams){
        // Moves page forward by pageSize and changes the caller's params: 1 becomes 21, then 41.
        params.page = params.page + params.pageSize
        fetchFiles(params)
    }
}
