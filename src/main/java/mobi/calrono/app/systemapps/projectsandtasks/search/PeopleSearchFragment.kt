/*
 * Shows people search results from an activity-scoped SearchViewModel and loads further pages as
 * the user scrolls. Three LiveData observers drive the screen: a new search key resets the adapter
 * and paging state and starts the first load, each emitted people list replaces the adapter
 * contents or shows the no-result layout, and a state string toggles the loader. The scroll
 * listener and the observers share page, loading and lastPageReached, which keep the listener from
 * asking for more while a load runs or after a short page.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import mobi.calrono.app.R

class PeopleSearchFragment : Fragment() {

    val viewModel by lazy {
        // Scoped to the host activity, so every fragment using that activity gets the same
        // instance; the !! throws if this is first read while detached.
        ViewModelProviders.of(activity!!).get(SearchViewModel::class.java)
    }

    /**
     * Two uses: an emitted list shorter than this marks the last page, and the listener only pages
     * once the list holds at least this many rows.
     */
    val pageSize = 20


    private var lastPageReached = false
    private var loading = false

    // Requests the next page once the end of the list is reached
    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

            if (!loading && !lastPageReached) {

                // Example: the first visible row is 15, 5 rows are visible and there are 20 in
                // total, so 20 >= 20 requests page 1. The >= 0 check skips the -1 returned when no
                // row is visible.
                if ((firstVisibleItemPosition + visibleItemCount) >= totalItemCount
                    && firstVisibleItemPosition >= 0
                    && totalItemCount >= pageSize
                ) {
                    // Incremented before the request, so page 0 is the one fetched by loadPeople
                    // and scrolling starts at 1.
                    page++
                    viewModel.loadMorePeople(page)
                }

            }

        }
    }

    var page = 0

    // Views
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: UserSearchAdapter
    private lateinit var loader: ProgressBar
    private lateinit var emptySearchLayout: LinearLayout
    private lateinit var noResultLayout: LinearLayout
    private lateinit var peopleList: RecyclerView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        val view = inflater.inflate(R.layout.fragment_people_search, container, false)

        // Views
        peopleList = view.findViewById(R.id.peopleList)
        loader = view.findViewById(R.id.loader)
        emptySearchLayout = view.findViewById(R.id.empty_search_layout)
        noResultLayout = view.findViewById(R.id.no_result_layout)

        // set layout manager
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        peopleList.layoutManager = layoutManager

        // set ui adapter
        adapter = UserSearchAdapter()
        peopleList.adapter = adapter

        // add scroll listener
        peopleList.addOnScrollListener(scrollListener)

        // handle search
        viewModel.getSearchKey().observe(viewLifecycleOwner, Observer { searchKey ->

            adapter.users.clear()
            adapter.notifyDataSetChanged()
            // Reset so a new search can page again from the start.
            page = 0
            lastPageReached = false

            // A null or empty key shows the empty-search layout instead of querying.
            if (searchKey != null && searchKey != "") {
                viewModel.loadPeople()
            } else {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                peopleList.visibility = View.GONE
            }
        })


        // handle list load
        viewModel.getPeopleList().observe(viewLifecycleOwner, Observer { people ->
            adapter.users.clear()

            if (!people.isEmpty()) {

                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.GONE
                peopleList.visibility = View.VISIBLE

                adapter.users.addAll(people)
                adapter.notifyDataSetChanged()

                // Example: an emitted list of 13 items is below 20, so the listener stops
                // requesting pages until the next search key resets this flag.
                if (people.size < pageSize) {
                    lastPageReached = true
                }

            } else {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.VISIBLE
                peopleList.visibility = View.GONE
            }

        })

        // manage loading state
        viewModel.getPeopleState().observe(viewLifecycleOwner, Observer {
            // Any state other than "loading" clears the flag and hides the loader, which lets the
            // scroll listener request again.
            if (it == "loading") {
                loading = true
                loader.visibility = View.VISIBLE
            } else {
                loading = false
                loader.visibility = View.GONE
            }

            // An error falls back to the empty-search layout rather than the no-result one.
            if (it == "error") {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                peopleList.visibility = View.GONE
            }

        })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        /**
         * Lets Java callers use PeopleSearchFragment.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): PeopleSearchFragment {
            return PeopleSearchFragment()
        }
    }

}
