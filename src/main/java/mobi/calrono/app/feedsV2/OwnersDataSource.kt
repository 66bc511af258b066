/*
 * Pages lists of owners from the network. userParams.source picks both the JSON body and the API
 * endpoint: "attndOwners", "user_profile", "invite", "global_search", or anything else. Each load
 * sends the current seqId as its cursor. A page with owners replaces seqId with the next key taken
 * from the response, so loadInitial and loadAfter share that field, and the order of loads decides
 * which cursor each request sends. A new load cancels the call stored by the previous one. When
 * networkState is set, it moves from "initialLoading" or "loading" to "loaded".
 */
package mobi.calrono.app.feedsV2

import okhttp3.MultipartBody

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import androidx.paging.ItemKeyedDataSource
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.Owner
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import java.io.IOException

class OwnersDataSource: ItemKeyedDataSource<String, Owner>() {

    /**
     * Must be set before any load, because searchByName is read with !!; a null userParams or a
     * null searchByName throws there.
     */
    var userParams: OwnerRepository? = null
    /**
     * Cursor for the next page; under "user_profile" it is sent as offset rather than seq_id.
     */
    var seqId = ""
    /**
     * Kept so the next load can cancel the request that may still be in flight.
     */
    private var call: MyCall<JsonElement>? = null
    var networkState: MutableLiveData<String>? = null

    private fun loadData(initial: Boolean, initialCallback: LoadInitialCallback<Owner>?, callback: LoadCallback<Owner>?) {
        val json = JsonObject()
        // A null or unrecognized source falls through to the final else branch, which sends the
        // generic member-list body.
        if (userParams?.source != null && userParams?.source.equals("attndOwners")) {
            json.addProperty("_id", userParams?.id)
            json.addProperty("type", userParams?.type)
            json.addProperty("sub_type", userParams?.subType)
            json.addProperty("seq_id", seqId)
            json.addProperty("search_key", userParams?.searchKey)
        } else if (userParams?.source != null && userParams?.source.equals("user_profile")) {
            json.addProperty("_id", userParams?.profileId)
            // For profiles, the type field carries userParams.id, and the page is addressed by
            // offset with a fixed limit of 20.
            json.addProperty("type", userParams?.id)
            json.addProperty("offset", seqId)
            json.addProperty("limit", 20)
        } else if (userParams?.source != null && userParams?.source.equals("global_search")) {
            // The name field is added only when a search key exists.
            json.addProperty("search", "people")
            if (userParams?.searchKey != null) {
                json.addProperty("name", userParams?.searchKey)
            }
            json.addProperty("seq_id", seqId)
        } else {
            json.addProperty("seq_id", seqId)
            json.addProperty("_id", userParams?.id)
            json.addProperty("type", userParams?.type)
            json.addProperty("sub_type", userParams?.subType)

            // Invite lists send the search key as name; other lists send it as search_key.
            if (userParams?.source != null && userParams?.source.equals("invite")) {
                json.addProperty("name", userParams?.searchKey)
            } else {
                json.addProperty("search_key", userParams?.searchKey)
            }
            json.addProperty("profile_id", userParams?.profileId)
        }
        // This runs after the branches, so with searchByName true any source also sends name; for
        // "invite" it overwrites name with the same value.
        val bool: Boolean = userParams?.searchByName!!
        if (bool) {
            json.addProperty("name", userParams?.searchKey)
        }

        val multipartBuilder = MultipartBody.Builder()
        multipartBuilder.setType(MultipartBody.FORM)
        multipartBuilder.addFormDataPart("bulkData", json.toString())
        val tempFile: MultipartBody = multipartBuilder.build()
        if (call != null) {
            call!!.cancel()
        }

        // The endpoint choice mirrors the body branches above. A new source value needs a case in
        // both places; otherwise it gets the generic body and getMembersList.
        if (userParams?.source != null && userParams?.source.equals("user_profile")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).create(
                FeedsApi::class.java
            ).getTeamUsers(tempFile)
        } else if (userParams?.source != null && userParams?.source.equals("invite")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).create(
                FeedsApi::class.java
            ).getChoosableMembers(tempFile)
        } else if (userParams?.source != null && userParams?.source.equals("global_search")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).create(
                FeedsApi::class.java
            ).searchFeeds(tempFile)
        } else if (userParams?.source != null && userParams?.source.equals("attndOwners")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).create(
                FeedsApi::class.java
            ).getMembers(tempFile)
        } else {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).create(
                FeedsApi::class.java
            ).getMembersList(tempFile)
        }
        // Every outcome sets networkState to "loaded", including errors and empty pages. Errors
        // also end the load with an empty page.
        call?.enqueue(object : Callback<JsonElement> {
            override fun onError(errorMessage: String) {
                completeEmpty(initialCallback, callback)
            }

            override fun onSuccess(response: JsonElement) {
                if (response.getAsJsonObject() != null) {
                    val success = response.getAsJsonObject().get("success")
                    if (success.getAsBoolean()) {
                        val jsonArray = response.getAsJsonObject().get("result")
                        val owners: List<Owner>? =
                            com.google.gson.Gson().fromJson<List<Owner>>(jsonArray, OwnerListTypeToken().getType())
                        if (owners != null && !owners.isEmpty()) {
                            if (userParams?.source != null && userParams?.source.equals("global_search")) {
                                // For global search, the cursor comes from the response's
                                // top-level seq_id field rather than from an owner.
                                val seq = response.getAsJsonObject().get("seq_id")
                                seqId = seq.getAsString()
                            } else if (userParams?.source != null && userParams?.source.equals("attndOwners")) {
                                // attndOwners pages continue from the last owner's id; for
                                // example, a page ending with id "o42" makes the next request send
                                // seq_id "o42".
                                val lastOwnerId = owners[owners.size - 1].get_id()
                                if (lastOwnerId != null) {
                                    seqId = lastOwnerId
                                } else {
                                    throw NullPointerException()
                                }
                            } else {
                                // Next key comes from the pagination field when present, else from the last owner
                                val id = if (response.getAsJsonObject().has("pagination")) {
                                    // A JSON null pagination counts as absent: {"pagination":
                                    // "p2"} sets seqId to "p2", while {"pagination": null} uses
                                    // the last owner's id.
                                    if (response.getAsJsonObject().get("pagination").isJsonNull()) {
                                        owners[owners.size - 1].get_id()
                                    } else {
                                        response.getAsJsonObject().get("pagination").getAsString()
                                    }
                                } else {
                                    owners[owners.size - 1].get_id()
                                }
                                seqId = id ?: throw NullPointerException()
                            }

                            // initial picks the callback, so only the one that started this load
                            // receives the page.
                            if (initial) {
                                initialCallback?.onResult(owners)
                            } else {
                                callback?.onResult(owners)
                            }
                        }
                    }
                }
                networkState?.postValue("loaded")
            }

            override fun onFailure(t: Throwable) {
                completeEmpty(initialCallback, callback)
            }

            override fun onNetworkError(e: IOException) {
                completeEmpty(initialCallback, callback)
            }
        })
    }

    /**
     * The three error paths use this to hand the waiting callback an empty list and mark loading
     * finished.
     */
    private fun completeEmpty(initialCallback: LoadInitialCallback<Owner>?, callback: LoadCallback<Owner>?) {
        initialCallback?.onResult(java.util.ArrayList<Owner>())
        callback?.onResult(java.util.ArrayList<Owner>())
        networkState?.postValue("loaded")
    }

    // Key of an owner is its id
    override fun getKey(item: Owner): String {
        val id = item.get_id()
        // An owner without an id gets an empty key.
        return if (id != null) id else ""
    }

    // Loads the first page
    override fun loadInitial(params: LoadInitialParams<String>, callback: LoadInitialCallback<Owner>) {
        // Unlike FeedsDataSource, the first page here always comes from the network.
        networkState?.postValue("initialLoading")
        // params are ignored; the request uses the seqId field, which holds whatever the last load
        // stored.
        loadData(true, callback, null)
    }

    // Loads the following page
    override fun loadAfter(params: LoadParams<String>, callback: LoadCallback<Owner>) {
        networkState?.postValue("loading")
        // As with the first page, the key passed in params is ignored; the cursor is the stored
        // seqId.
        loadData(false, null, callback)
    }

    // Nothing is loaded before the first page
    override fun loadBefore(params: LoadParams<String>, callback: LoadCallback<Owner>) {
    }
}
