/*
 * Lists projects that match the selected tags, one page at a time, using the TagFilterViewModel
 * owned by the host activity. Each change to viewModel.tags resets paging, then either shows the
 * empty-search layout or asks the ViewModel to reload. The projects LiveData then refills the
 * adapter, while projectsStatus drives the loader and the loading flag. Scrolling to the end asks
 * for the next page, unless a load is running or a short result has set endReached. Tapping a tag
 * on a project adds it to the shared tag list, which starts the cycle again.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsAdapter

class ProjectTagFilterFragment : Fragment() {

    /**
     * Scoped to the activity, so this is the instance the activity built with its factory and
     * projectId. Because of activity!!, it must not be first touched while the fragment is
     * detached.
     */
    private val viewModel by lazy { ViewModelProvider(activity!!).get(TagFilterViewModel::class.java) }
    private lateinit var projectsList:RecyclerView
    private lateinit var loader:ProgressBar
    private lateinit var emptySearchLayout : LinearLayout
    private lateinit var noResultLayout : LinearLayout

    private lateinit var layoutManager: LinearLayoutManager
    /**
     * True while projectsStatus is "loading". It stops the scroll listener from asking for more
     * pages.
     */
    private var loading = false
    /**
     * Set once a result is shorter than the pages asked for. It is cleared again whenever the tags
     * change.
     */
    private var endReached = false
    /**
     * Index of the last page requested, starting at 0. A failed later page rolls it back.
     */
    private var page = 0
    /**
     * Used both as the page length for judging the end and as the least list length before
     * scrolling loads more.
     */
    val pageSize = 20
    private lateinit var adapter:ProjectsAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.huddles_tag_filter_fragment, container, false)
        projectsList = root.findViewById(R.id.projectTasksList)
        loader = root.findViewById(R.id.loader)
        emptySearchLayout = root.findViewById(R.id.empty_search_layout)
        noResultLayout = root.findViewById(R.id.no_result_layout)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        projectsList.layoutManager = layoutManager
        adapter = ProjectsAdapter(true,object : ProjectsAdapter.TagClickListener {
            override fun onTagClick(detail: TagsDetail) {
                // Tags already in the filter are ignored. Otherwise a new list is built so
                // LiveData emits a fresh value, and the tags observer below then resets paging.
                // The !! assumes tags has been set.
                if(!viewModel.tags.value!!.contains(detail)) {
                    var newTags = ArrayList<TagsDetail>()
                    newTags.addAll(viewModel.tags.value!!)
                    newTags.add(detail)
                    viewModel.tags.value = newTags
                }
            }

        })
        projectsList.adapter = adapter
        projectsList.addOnScrollListener(scrollListener)




        viewModel.tags.observe(viewLifecycleOwner, Observer { tags ->
            adapter.projects.clear()
            page = 0
            endReached = false
            if( tags.isEmpty()) {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                projectsList.visibility = View.GONE
            }
            else {
                viewModel.reloadProjects()
            }
        })
        viewModel.projects.observe(viewLifecycleOwner, Observer { projects ->
            adapter.projects.clear()

            if( projects.isNotEmpty()) {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.GONE
                projectsList.visibility = View.VISIBLE
                adapter.projects.addAll(projects)
                adapter.notifyDataSetChanged()
                // A short page means there is nothing more to load
                if( projects.size < pageSize * (page+1)) {
                    // Example: with page 1 requested, the threshold is 20 × 2 = 40. A result of 35
                    // projects sets endReached, while a result of 40 leaves it open.
                    endReached = true
                }
            } else {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.VISIBLE
                projectsList.visibility = View.GONE
            }
        })
        viewModel.projectsStatus.observe(viewLifecycleOwner, Observer {
            if( it == "error" ) {
                // A failed first page shows the empty-search layout. A failed later page steps
                // page back, so the next scroll asks for that page again.
                if( page == 0 ) {
                    emptySearchLayout.visibility = View.VISIBLE
                    noResultLayout.visibility = View.GONE
                    projectsList.visibility = View.GONE
                } else {
                    page--
                }
            }
            // Any status other than "loading", error included, clears the flag and hides the
            // loader.
            if( it == "loading" ) {
                loading = true
                loader.visibility = View.VISIBLE
            } else {
                loading = false
                loader.visibility = View.GONE
            }
        })
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Example: 8 rows visible from position 12 of 20 gives 8 + 12 >= 20, and 20 >=
            // pageSize, so page 1 is requested. A first result under 20 rows never triggers
            // paging.
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

            // Request the next page once the end of the list is visible
            if (!loading && !endReached && visibleItemCount + firstVisibleItem >= totalItemCount
                && firstVisibleItem >= 0 && totalItemCount >= pageSize
            ) {
                // Incremented before the request, so the projects observer and the error handler
                // see the page being loaded.
                page++
                viewModel.loadProjectsPage(page)
            }
        }
    }

    companion object Factory {
        /**
         * Takes no arguments; the fragment gets everything it needs from the shared ViewModel.
         */
        fun create(): ProjectTagFilterFragment {
            return ProjectTagFilterFragment()
        }
    }
}
