/*
 * Shows a short summary of search matches for projects, tasks and people, driven by a
 * SearchViewModel shared with the hosting activity. The layout is inflated with its result area
 * hidden. onViewCreated then observes three values: the search key, the loading state and the
 * result. A non-empty key triggers loadTopResults, and the result observer switches between the
 * empty-search, no-result and result layouts. Each section lists at most two entries and shows a
 * view-all button when more than two came back; tapping that button only sets a page index on the
 * view model.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import mobi.calrono.app.R
import mobi.calrono.app.databinding.ProjectListBinding

class TopResultSearchFragment : Fragment(), View.OnClickListener {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ProjectListBinding
    /**
     * Obtained with the activity as scope, so every fragment of the same activity that asks for
     * SearchViewModel gets this same instance and sees the same key and results.
     */
    private lateinit var viewModel: SearchViewModel
    /**
     * Created in onViewCreated; the ?. calls in the result observer skip the update while these
     * are still null.
     */
    private var projectsAdapter: ProjectsSearchAdapter? = null
    private var tasksAdapter: TasksSearchAdapter? = null
    private var peopleAdapter: UserSearchAdapter? = null

    companion object {

        @JvmStatic
        fun newInstance(): TopResultSearchFragment {
            return TopResultSearchFragment()
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        binding = DataBindingUtil.inflate(layoutInflater, R.layout.top_result_fragment,container,false)

        // Results stay hidden until the result observer receives a successful response with
        // matches.
        binding.resultLayout.visibility = View.GONE

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws when the fragment is not attached to an activity, since the shared view model
        // cannot be reached then.
        viewModel = activity?.let { ViewModelProviders.of(it).get(SearchViewModel::class.java) }
            ?: throw Exception("Invalid Activity")
        viewModel.getSearchKey().observe(viewLifecycleOwner, Observer {
            // A null or empty key sends no request and shows the empty-search layout instead of
            // stale results.
            if(it!=null && it!=""){
                viewModel.loadTopResults()
            }else{
                binding.emptySearchLayout.visibility = View.VISIBLE
                binding.noResultLayout.visibility = View.GONE
                binding.resultLayout.visibility = View.GONE
            }
        })
        // Each of the three lists gets a vertical LinearLayoutManager, its own adapter and a
        // divider between rows.
        binding.projectsRecyclerList.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        projectsAdapter = ProjectsSearchAdapter()
        binding.projectsRecyclerList.adapter = projectsAdapter
        binding.projectsRecyclerList.addItemDecoration(
            DividerItemDecoration(
                binding.projectsRecyclerList.context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.projectViewAll.setOnClickListener(this)
        binding.tasksRecyclerList.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        tasksAdapter = TasksSearchAdapter()
        binding.tasksRecyclerList.adapter = tasksAdapter
        binding.tasksRecyclerList.addItemDecoration(
            DividerItemDecoration(
                binding.tasksRecyclerList.context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.taskViewAll.setOnClickListener(this)
        binding.peopleRecyclerList.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        peopleAdapter = UserSearchAdapter()
        binding.peopleRecyclerList.adapter = peopleAdapter
        binding.peopleRecyclerList.addItemDecoration(
            DividerItemDecoration(
                binding.peopleRecyclerList.context,
                DividerItemDecoration.VERTICAL
            )
        )
        binding.peopleViewAll.setOnClickListener(this)


        // The state is compared as a string: any value other than "loading" hides the loader, and
        // "error" also returns the screen to the empty-search layout.
        viewModel.getTopResultsState().observe(viewLifecycleOwner, Observer {
            if(it != "loading"){
                binding.loader.visibility = View.GONE
            }else{
                binding.loader.visibility = View.VISIBLE
            }

            if(it == "error"){
                binding.emptySearchLayout.visibility = View.VISIBLE
                binding.noResultLayout.visibility = View.GONE
                binding.resultLayout.visibility = View.GONE
            }

        })

        // Observers use viewLifecycleOwner, so they detach when the view is destroyed and never
        // touch a stale binding.
        viewModel.getTopResult().observe(viewLifecycleOwner, Observer {
            if (it != null && it.success) {
                // Only when all three counts are zero is the no-result layout shown; one match in
                // any category shows the result area.
                if (it.result.projects.matchedCount == 0 && it.result.tasks.matchedCount == 0 && it.result.peoples.matchedCount == 0) {
                    binding.noResultLayout.visibility = View.VISIBLE
                    binding.emptySearchLayout.visibility = View.GONE
                    binding.resultLayout.visibility = View.GONE
                }else{
                    binding.emptySearchLayout.visibility = View.GONE
                    binding.noResultLayout.visibility = View.GONE
                    binding.resultLayout.visibility = View.VISIBLE

                    // The section is shown from matchedCount, but the view-all button depends on
                    // the list size: with 5 matched projects the first 2 are listed and the button
                    // appears, while with exactly 2 it stays hidden.
                    if (it.result.projects.matchedCount > 0) {
                        binding.projectsLayout.visibility = View.VISIBLE
                        val projects = it.result.projects.matchedResults
                        projectsAdapter?.setProjects(projects.take(2))
                        if (projects.size > 2) {
                            binding.projectViewAll.visibility = View.VISIBLE
                        } else {
                            binding.projectViewAll.visibility = View.GONE
                        }
                    } else {
                        binding.projectsLayout.visibility = View.GONE
                    }
                    if (it.result.tasks.matchedCount > 0) {
                        binding.tasksLayout.visibility = View.VISIBLE
                        val tasks = it.result.tasks.matchedResults
                        tasksAdapter?.setTasks(tasks.take(2))
                        if (tasks.size > 2) {
                            binding.taskViewAll.visibility = View.VISIBLE
                        } else {
                            binding.taskViewAll.visibility = View.GONE
                        }
                    } else {
                        binding.tasksLayout.visibility = View.GONE
                    }
                }

                // This people block sits outside the else above, so it also runs when every count
                // is zero; with a zero count it just hides peopleLayout.
                if (it.result.peoples.matchedCount > 0) {
                    binding.peopleLayout.visibility = View.VISIBLE
                    val peoples = it.result.peoples.matchedResults
                    peopleAdapter?.updateUsers(peoples.take(2))
                    if (peoples.size > 2) {
                        binding.peopleViewAll.visibility = View.VISIBLE
                    } else {
                        binding.peopleViewAll.visibility = View.GONE
                    }
                } else {
                    binding.peopleLayout.visibility = View.GONE
                }
            }else{
                // A null or unsuccessful response shows the no-result layout and adds a short
                // toast with the server error text.
                binding.noResultLayout.visibility = View.VISIBLE
                binding.emptySearchLayout.visibility = View.GONE
                binding.resultLayout.visibility = View.GONE
                Toast.makeText(context,getText(R.string.server_error_msg),Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        // Maps each view-all button to page index 1, 2 or 3; a null view or any other id leaves
        // the page index unchanged.
        when (v?.id) {
            R.id.projectViewAll -> viewModel.setPageIndex(1)
            R.id.taskViewAll -> viewModel.setPageIndex(2)
            R.id.peopleViewAll -> viewModel.setPageIndex(3)
        }
    }

}
