package mobi.calrono.app.newfeeds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import mobi.calrono.app.helpers.NetworkUtils

/**
 * The "all" tab of global search: one list with a titled group of matching people, posts,
 * events, polls, groups and channels, each with a "View all" row when the server has more.
 */
class SearchAllFragment : BaseFeedFragment() {

    data class SearchState(val query: String?)

    @JvmField val searchState = MutableLiveData(SearchState(null))
    lateinit var viewModel: NewFeedsViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        adapter = FeedsAdapter(this, "global_search_post", null)
        recyclerView.adapter = adapter
        viewModel = ViewModelProvider(this).get(NewFeedsViewModel::class.java)
        viewModel.networkState.observe(viewLifecycleOwner) { state -> swipeRefresh.isRefreshing = state == "loading" }
        viewModel.hasResults.observe(viewLifecycleOwner) { found -> emptyView.visibility = if (found) View.GONE else View.VISIBLE }
        swipeRefresh.setOnRefreshListener { performSearch(searchState.value?.query ?: "") }
        performSearch(searchState.value?.query ?: "")
        return rootView
    }

    /**
     * Shows the stored results for the new query at once and asks the server for fresh ones.
     */
    fun performSearch(query: String) {
        searchState.value = SearchState(query)
        // While there is no view the query is only kept; onCreateView runs it.
        if (!::viewModel.isInitialized) return
        val owner = try { viewLifecycleOwner } catch (e: IllegalStateException) { return }
        viewModel.searchFilter.value = query
        viewModel.feeds?.removeObservers(owner)
        viewModel.refresh()
        viewModel.feeds?.observe(owner) { list -> adapter.submitList(list) }
        if (!NetworkUtils.isNetworkAvailable(context)) swipeRefresh.isRefreshing = false
    }

    companion object {
        fun newInstance(): SearchAllFragment = SearchAllFragment()
    }
}
