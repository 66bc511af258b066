package mobi.calrono.app.feedsV2

import androidx.lifecycle.r
import com.google.gson.k
import com.google.gson.m
import e.r.e_2
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.Owner
import mobi.calrono.app.network.Callback
import mobi.calrono.app.network.MyCall
import mobi.calrono.app.network.RetrofitFactory
import okhttp3.z
import java.io.IOException

/**
 * Pages owners from the network. userParams.source picks both the request fields and the endpoint.
 * seqId carries the cursor for the next page.
 */
class OwnersDataSource: e_2<String, Owner>() {

    var userParams: OwnerRepository? = null
    var seqId = ""
    private var call: MyCall<k>? = null
    var networkState: r<String>? = null

    /**
     * initial picks which callback gets the owners, so only that one needs to be non-null.
     */
    private fun loadData(initial: Boolean, initialCallback: c<Owner>?, callback: a<Owner>?) {
        val json = m()
        // Source values are matched exactly. Any unmatched source, or a null one, falls to the
        // last branch.
        if (userParams?.source != null && userParams?.source.equals("attndOwners")) {
            json.v("_id", userParams?.id)
            json.v("type", userParams?.type)
            json.v("sub_type", userParams?.attendeeSubType)
            json.v("seq_id", seqId)
            json.v("search_key", userParams?.searchKey)
        } else if (userParams?.source != null && userParams?.source.equals("user_profile")) {
            // For user_profile, _id takes profileId and type takes id. The cursor is sent as
            // offset, with pages of 20.
            json.v("_id", userParams?.profileId)
            json.v("type", userParams?.id)
            json.v("offset", seqId)
            json.u("limit", 20)
        } else if (userParams?.source != null && userParams?.source.equals("global_search")) {
            json.v("search", "people")
            // The name field is added only when a searchKey exists.
            if (userParams?.searchKey != null) {
                json.v("name", userParams?.searchKey)
            }
            json.v("seq_id", seqId)
        } else {
            json.v("seq_id", seqId)
            json.v("_id", userParams?.id)
            json.v("type", userParams?.type)
            json.v("sub_type", userParams?.subType)

            // invite sends the search key as name. Every other source in this branch sends it as
            // search_key.
            if (userParams?.source != null && userParams?.source.equals("invite")) {
                json.v("name", userParams?.searchKey)
            } else {
                json.v("search_key", userParams?.searchKey)
            }
            json.v("profile_id", userParams?.profileId)
        }
        // searchByName must be set before loading. A null userParams or a null flag throws here.
        val bool: Boolean = userParams?.searchByName!!
        if (bool) {
            json.v("name", userParams?.searchKey)
        }

        val multipartBuilder = z.a()
        multipartBuilder.e(z.h)
        multipartBuilder.a("bulkData", json.toString())
        val tempFile: z = multipartBuilder.d()
        // Cancels the previous request so that only the latest request can deliver a page.
        if (call != null) {
            call!!.cancel()
        }

        // The endpoint choice follows the same source values as the field layout above.
        if (userParams?.source != null && userParams?.source.equals("user_profile")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).b(
                FeedsApi::class.java
            ).getTeamUsers(tempFile)
        } else if (userParams?.source != null && userParams?.source.equals("invite")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).b(
                FeedsApi::class.java
            ).getChoosableMembers(tempFile)
        } else if (userParams?.source != null && userParams?.source.equals("global_search")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).b(
                FeedsApi::class.java
            ).searchFeeds(tempFile)
        } else if (userParams?.source != null && userParams?.source.equals("attndOwners")) {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).b(
                FeedsApi::class.java
            ).getMembers(tempFile)
        } else {
            call = RetrofitFactory.createRetrofit(CalronoApplication.getCalronoApp().applicationContext).b(
                FeedsApi::class.java
            ).getMembersList(tempFile)
        }
        // Every outcome sets networkState to "loaded", including errors and empty pages.
        call?.enqueue(object : Callback<k>() {
            override fun onError(errorMessage: String) {
                networkState?.m("loaded")
            }

            override fun onSuccess(response: k) {
                if (response.e() != null) {
                    val success = response.e().x("success")
                    if (success.b()) {
                        val jsonArray = response.e().x("result")
                        val owners: List<Owner>? =
                            com.google.gson.e_2().h<List<Owner>>(jsonArray, OwnerListTypeToken().getType())
                        if (owners != null && !owners.isEmpty()) {
                            if (userParams?.source != null && userParams?.source.equals("global_search")) {
                                // global_search takes its next cursor from the response's own
                                // seq_id field.
                                val seq = response.e().x("seq_id")
                                seqId = seq.j()
                            } else if (userParams?.source != null && userParams?.source.equals("attndOwners")) {
                                // attndOwners uses the id of the last owner as the next cursor.
                                val id1 = owners[owners.size - 1].get_id()
                                if (id1 != null) {
                                    seqId = id1
                                } else {
                                    throw NullPointerException()
                                }
                            } else {
                                // Next key comes from the pagination field when present, else from the last owner
                                val id = if (response.e().A("pagination")) {
                                    if (response.e().x("pagination").m()) {
                                        owners[owners.size - 1].get_id()
                                    } else {
                                        response.e().x("pagination").j()
                                    }
                                } else {
                                    owners[owners.size - 1].get_id()
                                }
                                // A null cursor throws here, before either callback receives the
                                // owners.
                                seqId = id ?: throw NullPointerException()
                            }

                            // Owners are handed on only for a non-empty page, so an empty page
                            // calls neither callback.
                            if (initial) {
                                initialCallback?.a(owners)
                            } else {
                                callback?.a(owners)
                            }
                        }
                    }
                }
                networkState?.m("loaded")
            }

            override fun onFailure(t: Throwable) {
                networkState?.m("loaded")
            }

            override fun onNetworkError(e: IOException) {
                networkState?.m("loaded")
            }
        })
    }

    // Key of an owner is its id
    override fun j(item: Owner): String {
        val id = item.get_id()
        // An owner without an id gets the empty string as its key.
        return if (id != null) id else ""
    }

    // Loads the first page
    override fun m(params: e_3<String>, callback: c<Owner>) {
        // "initialLoading" separates the first page from later "loading" pages.
        networkState?.m("initialLoading")
        loadData(true, callback, null)
    }

    // Loads the following page
    override fun k(params: f_2<String>, callback: a<Owner>) {
        networkState?.m("loading")
        loadData(false, null, callback)
    }

    // Nothing is loaded before the first page
    override fun l(params: f_2<String>, callback: a<Owner>) {
    }
}
