/*
 * Shows tasks matching the selected filter tags and loads them page by page as the list is
 * scrolled. It shares TagFilterViewModel with its host activity: a change to the tags LiveData
 * resets paging and asks for a reload, the tasks LiveData fills the list or shows the no-result
 * view, and tasksStatus drives the spinner and the loading flag that gates further page requests.
 * Tapping a tag on a task adds it to the shared tags, which runs the same reset and reload.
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
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsAdapter
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskListAdapter

class TaskTagFilterFragment : Fragment() {
    companion object Factory {
        fun create(): TaskTagFilterFragment = TaskTagFilterFragment()
    }

    private lateinit var tasksList: RecyclerView
    private lateinit var loader: ProgressBar
    private lateinit var emptySearchLayout: LinearLayout
    private lateinit var noResultLayout: LinearLayout

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: TaskListAdapter
    /**
     * Used both to decide when scrolling may request more and to detect the last page.
     */
    val pageSize = 20

    /**
     * Scoped to the activity, so the tag selection is shared with other fragments of the same
     * activity; the fragment must be attached when this is first read.
     */
    private val viewModel: TagFilterViewModel by lazy {
        ViewModelProviders.of(activity!!).get(TagFilterViewModel::class.java)
    }


    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
            // Requests the next page when the last item is in view, no request is in flight, the
            // last page was not reached and at least one full page is shown; e.g. 8 visible from
            // position 12 of 20 items gives 20 >= 20, so page becomes 1 and loadTasksPage(1) runs.
            if (!loading && !lastPageReached &&
                (visibleItemCount + pastVisibleItems) >= totalItemCount &&
                pastVisibleItems >= 0 && totalItemCount >= pageSize
            ) {
                page++
                viewModel.loadTasksPage(this@TaskTagFilterFragment.page)

            }
        }
    }

    private var loading: Boolean = false
    private var lastPageReached: Boolean = false
    private var page = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.huddles_tag_filter_fragment, container, false)

        tasksList = root.findViewById(R.id.projectTasksList)
        loader = root.findViewById(R.id.loader)
        emptySearchLayout = root.findViewById(R.id.empty_search_layout)
        noResultLayout = root.findViewById(R.id.no_result_layout)

        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        tasksList.layoutManager = layoutManager

        adapter = TaskListAdapter(
            requireNotNull(context).applicationContext,
            false,
            null,
            true,
            object : ProjectsAdapter.TagClickListener {
                override fun onTagClick(tag: TagsDetail) {
                    // Duplicates are ignored, so tapping an already selected tag triggers no
                    // reload; the copy gives LiveData a new list instead of mutating the current
                    // one.
                    val currentTags = viewModel.tags.value!!

                    if (!currentTags.contains(tag)) {
                        val updated = mutableListOf<TagsDetail>()
                                .apply { addAll(viewModel.tags.value!!) }
                        updated.add(tag)
                        viewModel.tags.setValue(updated) // notifies the tags observer below
                    }
                }
            })
        tasksList.adapter = adapter

        tasksList.addOnScrollListener(scrollListener)

        // Any tag change starts over from page 0; an empty selection shows the empty-search view
        // without querying.
        viewModel.tags.observe(viewLifecycleOwner, Observer<List<TagsDetail>> { tags ->
            adapter.tasks.clear()
            page = 0
            lastPageReached = false
            if (tags.isEmpty()) {
                emptySearchLayout.visibility = View.VISIBLE
                noResultLayout.visibility = View.GONE
                tasksList.visibility = View.GONE
            } else {
                viewModel.reloadTasks()
            }
        })

        viewModel.tasks.observe(viewLifecycleOwner, Observer<List<Tasks>> { tasks ->
            adapter.tasks.clear()
            if (tasks.isNotEmpty()) {
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.GONE
                tasksList.visibility = View.VISIBLE
                adapter.tasks.addAll(tasks)
                adapter.notifyDataSetChanged()
                // Compares against all pages requested so far: on page 1, fewer than 40 tasks
                // means no further page exists.
                if(tasks.size < (pageSize*(this@TaskTagFilterFragment.page+1))){
                    lastPageReached = true
                }
            }else{
                emptySearchLayout.visibility = View.GONE
                noResultLayout.visibility = View.VISIBLE
                tasksList.visibility = View.GONE
            }
        })

        viewModel.tasksStatus.observe(viewLifecycleOwner, Observer<String> { status ->
            if (status == "error") {
                // A failed first page falls back to the empty-search view; a failed later page
                // rolls the counter back so the next scroll asks for the same page again.
                if (page == 0) {
                    emptySearchLayout.visibility = View.VISIBLE
                    noResultLayout.visibility = View.GONE
                    tasksList.visibility = View.GONE
                } else {
                    page -= 1
                }
            }
            // Any status other than loading, including error, clears the flag and hides the
            // spinner, which lets scrolling request pages again.
            if (status == "loading") {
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
}
