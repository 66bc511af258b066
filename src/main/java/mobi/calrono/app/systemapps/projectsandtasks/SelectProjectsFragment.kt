/*
 * Shows a dialog that lists one account's open, non-deleted projects that include the given user,
 * newest first, fetched from Firestore in pages of 15. loadProjects fetches the first page when
 * the view is created. A full page stores its last document and installs an endless scroll
 * listener whose onLoadMore fetches the page after that document. Each page is converted and
 * appended to the adapter by addProjects, and a short page removes the scroll listener to end
 * paging. Picking a project goes through the adapter, which receives the host's listener and a
 * callback that dismisses the dialog.
 */
package mobi.calrono.app.systemapps.projectsandtasks

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import mobi.calrono.app.R
import mobi.calrono.app.databinding.DismissableListBaseBinding
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects

/**
 * A dialog listing the user's open projects, loaded page by page.
 */
class SelectProjectsFragment : DialogFragment() {

    private lateinit var binding: DismissableListBaseBinding
    private lateinit var adapter: ProjectSelectAdapter
    /**
     * Paging cursor: the last document of the most recent full page, passed to startAfter so the
     * next query continues after it.
     */
    private var lastDocument: DocumentSnapshot? = null

    private var projectId: String? = null
    private lateinit var userId: String
    private lateinit var accountId: String

    private lateinit var layoutManager: RecyclerView.LayoutManager
    private var endlessScrollListener: EndlessScrollListener? = null
    private val db = FirebaseFirestore.getInstance()

    private var listener: OnProjectSelectedListener? = null


    /**
     * Only ADDED changes are converted; a document that fails to map to Projects is logged with
     * its id and skipped, so fewer rows than documents can be appended.
     */
    private fun addProjects(querySnapshot: QuerySnapshot) {
        val projects = ArrayList<Projects>()
        for (change in querySnapshot.documentChanges) {
            when (change.type) {
                DocumentChange.Type.ADDED -> {
                    try {

                        val project = change.document.toObject(Projects::class.java)
                        projects.add(project)
                    } catch (e: Exception) {
                        val message = e.message
                        val localizedMessage = e.localizedMessage
                        val doc = change.document
                        Log.d("HUDDLESPARSING", "$message $localizedMessage ${doc.id}")

                    }
                }
                else -> {
                }
            }
        }
        // Rows are appended after the existing ones; with 15 rows shown and 15 new ones, positions
        // 15 to 29 are announced as inserted.
        val prevSize = adapter.getProjects().size
        adapter.getProjects().addAll(projects)
        adapter.notifyItemRangeInserted(prevSize, projects.size)

    }

    private fun loadProjects() {
        val projectQuery = db.collection("${TaskDisplayUtils.buildActivityPath(accountId)}projects/")
            .whereEqualTo("deleted", false)
            .orderBy("createdDate", Query.Direction.DESCENDING)
            .whereEqualTo("status", "opened")
            .whereArrayContains("users", userId)
            .limit(15)
        // A failed task or an empty result adds nothing and leaves paging off.
        projectQuery.get()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val querySnapshot = task.result
                    if (querySnapshot != null && querySnapshot.size() > 0) {
                        addProjects(querySnapshot)
                        // A page of exactly 15 may have more documents behind it, so paging
                        // starts; fewer means everything was loaded. For example, 9 results show 9
                        // rows with no scroll listener.
                        if (querySnapshot.size() == 15) {
                            lastDocument = querySnapshot.documents[querySnapshot.size() - 1]

                            setupScrollListener()
                            addScrollListenerToRecycler()
                        }
                    }
                }


            }

    }

    private fun setupScrollListener() {
        // The cast relies on the LinearLayoutManager created in onCreate.
        endlessScrollListener = object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                // lastDocument is assigned before this listener is installed and is never reset to
                // null, so the startAfter cursor is present here.
                val projectQuery = db.collection("${TaskDisplayUtils.buildActivityPath(accountId)}projects/")
                    .orderBy("createdDate", Query.Direction.DESCENDING)
                    .whereEqualTo("deleted", false)
                    .whereEqualTo("status", "opened")
                    .whereArrayContains("users", userId)
                    .startAfter(lastDocument!!)
                    .limit(15)
                projectQuery.get()
                    .addOnCompleteListener { task ->

                        if (task.isSuccessful) {
                            val querySnapshot = task.result
                            if (querySnapshot != null && querySnapshot.size() > 0) {

                                addProjects(querySnapshot)
                                if (querySnapshot.size() == 15) {
                                    lastDocument = querySnapshot.documents[querySnapshot.size() - 1]
                                } else {
                                    // A short page ends paging by removing the scroll listener
                                    // from the list.
                                    binding.listView.clearOnScrollListeners()

                                }
                            }
                        }
                    }
            }
        }
    }

    private fun addScrollListenerToRecycler() {
        binding.listView.addOnScrollListener(endlessScrollListener!!)
    }


    interface OnProjectSelectedListener {

        fun onProjectSelected(project: Projects)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnProjectSelectedListener; otherwise attaching throws a
        // RuntimeException.
        if (context is OnProjectSelectedListener) {
            listener = context

        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    companion object Factory {
        /**
         * userId and accountId are required by onCreate; projectId may be null.
         */
        fun newInstance(userId: String, accountId: String, projectId: String?): SelectProjectsFragment {
            val fragment = SelectProjectsFragment()
            val bundle = Bundle()
            bundle.putString("userIdWorker", userId)
            bundle.putString("accountId", accountId)
            bundle.putString("projectId", projectId)

            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        projectId = arguments?.getString("projectId")
        // A missing userIdWorker or accountId argument throws a NullPointerException here.
        userId = arguments?.getString("userIdWorker")!!

        accountId = arguments?.getString("accountId")!!


        val dismissListener: ProjectSelectAdapter.DismissListener = object : ProjectSelectAdapter.DismissListener {
            override fun onDismiss() {
                dismiss()
            }
        }
        // onAttach has already run, so the adapter receives the host listener along with a
        // callback that closes this dialog.
        adapter = ProjectSelectAdapter(userId, projectId, listener, dismissListener)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInst: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_projects_select_list, container, false)
        binding.listView.layoutManager = layoutManager
        binding.listView.adapter = adapter
        binding.dismissImage.setOnClickListener { dismiss() }
        // The first page is requested once the list has its layout manager and adapter.
        loadProjects()

        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onResume() {
        val size = Point()
        val display = dialog?.window?.windowManager?.defaultDisplay
        display?.getSize(size)
        val window = dialog?.window
        // Sizes the dialog to 95% of the display width and 80% of its height, so 1080 by 1920
        // gives 1026 by 1536, and centers it.
        window?.setLayout((size.x * 0.95).toInt(), (size.y * 0.8).toInt())
        window?.setGravity(Gravity.CENTER)
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
