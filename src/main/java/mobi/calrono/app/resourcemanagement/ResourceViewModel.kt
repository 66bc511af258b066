/*
 * Holds a booking screen's selection state and loads resource dropdown data over the network. The
 * state covers the chosen date, times and resource, plus one dropdown result and one JSON group
 * per section. The two load methods build the same multipart request and call the same endpoint
 * through RxJava. They differ only in where a successful response goes and which LiveData gets the
 * string status. resizeSlots must run before loadResourceSlot, because a success writes
 * resourceSlots[section] and needs that index to exist.
 */
package mobi.calrono.app.resourcemanagement

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.time.LocalDate
import java.time.LocalTime
import mobi.calrono.app.network.ApiService
import mobi.calrono.app.network.RetrofitFactory
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse
import okhttp3.MultipartBody
import org.json.JSONObject

class ResourceViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Takes "loading", then "loaded", "error" or "server_error" for loadResourceSlot; reloadStatus
     * takes the same values for loadSelectedResource.
     */
    private val loadStatus = MutableLiveData<String>()
    private val reloadStatus = MutableLiveData<String>()
    /**
     * Each disposable holds the latest request of its kind, so a new load of one kind never
     * cancels the other kind.
     */
    private var pageDisposable: Disposable? = null
    private var selectionDisposable: Disposable? = null

    private val context: Context = application

    // Selected Time and Date Data
    private var selectedDate: LocalDate? = null
    private var selectedTimes: ArrayList<LocalTime>? = null

    fun setSelectedDate(date: LocalDate?) {
        this.selectedDate = date
    }

    fun setSelectedTimes(times: ArrayList<LocalTime>?) {
        this.selectedTimes = times
    }

    lateinit var appSchemaJson: JSONObject

    lateinit var currentPage: List<JSONObject>

    lateinit var convertedCurrentPage: List<JSONObject>

    lateinit var resources: List<JSONObject>

    lateinit var report: JSONObject

    private var resourceResult: ResourceItemResponse? = null

    fun setSelectedResource(resourceResult: ResourceItemResponse?) {
        this.resourceResult = resourceResult
    }

    fun getSelectedResource(): ResourceItemResponse? {
        return resourceResult
    }

    // Dropdown LOaded Data
    private val resourceSlots = mutableListOf<ResourceItemResponse?>()

    /**
     * Returns the backing list itself, so writes by callers change the ViewModel's state directly.
     */
    fun getResourceSlots(): MutableList<ResourceItemResponse?> {
        return resourceSlots
    }

    private val slotGroups = mutableListOf<List<JSONObject>?>()

    fun getSlotGroups(): MutableList<List<JSONObject>?> {
        return slotGroups
    }

    /**
     * Index of the last section; it is -1 after resizeSlots(0).
     */
    private var lastIndex: Int = 0

    fun getLastIndex(): Int {
        return lastIndex
    }

    /**
     * Appends nulls to both lists without clearing them; e.g. resizeSlots(3) sets lastIndex to 2
     * and adds three nulls to each list.
     */
    fun resizeSlots(sizeOfSection: Int) {
        lastIndex = sizeOfSection - 1

        // A size of zero or less adds nothing.
        if (lastIndex >= 0) {
            for (index in 0..(sizeOfSection - 1)) {
                resourceSlots.add(null)
                slotGroups.add(null)
            }
        }
    }

    /**
     * Nulls the entries from changedIndex through lastIndex inclusive, resetting that section and
     * every later one; if changedIndex is above lastIndex the range is empty and nothing changes.
     */
    fun clearFrom(changedIndex: Int) {
        for (i in changedIndex..lastIndex) {
            resourceSlots[i] = null
            slotGroups[i] = null
        }
    }

    fun getSelectedDate(): LocalDate? {
        return selectedDate
    }

    fun getSelectedTimes(): ArrayList<LocalTime>? {
        return selectedTimes
    }

    fun getLoadStatus(): MutableLiveData<String> {
        return loadStatus
    }

    fun getReloadStatus(): MutableLiveData<String> {
        return reloadStatus
    }

    fun disposeLoads() {
        pageDisposable?.dispose()
        selectionDisposable?.dispose()
    }

    fun loadResourceSlot(
        bulkData: String,
        section: Int,
        perPage: Int,
        page: Int
    ) {

        // Cancels any earlier page request so a late response cannot overwrite a section or post a
        // stale status.
        pageDisposable?.dispose()
        loadStatus.postValue("loading")

        // Prepare the JSONObject
        val bulkDataJson = JSONObject(bulkData)
        // page is zero-based: perPage 20 and page 2 give skip 40 and limit 20.
        bulkDataJson.put("skip", perPage * page)
        bulkDataJson.put("limit", perPage)

        // Prepare the request body
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "bulkData",
                bulkDataJson.toString()
            )
        // The form body has a single part, "bulkData", holding the paged JSON.
        val requestBody = body.build()

        // Prepare the retrofit instance
        val retrofit = RetrofitFactory.createRetrofit(context)
        val api: ApiService = retrofit.create(ApiService::class.java)

        // The request runs on the IO scheduler and results arrive on the main thread.
        val disposableObserver =
            api.getResourceDropdown(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        pageDisposable = disposableObserver.subscribe(
            { response ->
                if (response != null && response.success) {
                    // Fills the section's slot created by resizeSlots; an index outside the list
                    // would throw here.
                    resourceSlots[section] = response
                    loadStatus.postValue("loaded")
                } else {
                    loadStatus.postValue("server_error")
                }
            },
            { error ->
                if (error is IOException) {
                    loadStatus.postValue("error")
                } else {
                    loadStatus.postValue("server_error")
                }
            })
    }

    fun loadSelectedResource(
        bulkData: String,
        perPage: Int,
        page: Int
    ) {

        // Uses its own disposable, so reloading the selection leaves a pending section load
        // running.
        selectionDisposable?.dispose()
        reloadStatus.postValue("loading")

        // Prepare the JSONObject
        val bulkDataJson = JSONObject(bulkData)
        bulkDataJson.put("skip", perPage * page)
        bulkDataJson.put("limit", perPage)

        // Prepare the request body
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "bulkData",
                bulkDataJson.toString()
            )
        val requestBody = body.build()

        // Prepare the retrofit instance
        val retrofit = RetrofitFactory.createRetrofit(context)
        val api: ApiService = retrofit.create(ApiService::class.java)

        val disposableObserver =
            api.getResourceDropdown(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

        selectionDisposable = disposableObserver.subscribe(
            { response ->
                if (response != null && response.success) {
                    // Same endpoint and paging as loadResourceSlot, but the response becomes the
                    // selected resource instead of filling a section.
                    setSelectedResource(response)
                    reloadStatus.postValue("loaded")
                } else {
                    reloadStatus.postValue("server_error")
                }
            },
            { error ->
                if (error is IOException) {
                    reloadStatus.postValue("error")
                } else {
                    reloadStatus.postValue("server_error")
                }
            })
    }

}
