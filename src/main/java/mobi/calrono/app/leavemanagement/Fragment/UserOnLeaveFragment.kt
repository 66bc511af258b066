/*
 * Hosts the list of users on leave when attached to a LeaveLandingActivity. On the first
 * onCreateView it inflates the layout, wires a UserOnLeaveAdapter and observes the activity-scoped
 * LeaveViewModel result. Each non-null result's top-level keys become the adapter's rows, and the
 * adapter reads each key's data from that same view model. The options-menu callback only sets the
 * screen title.
 */
package mobi.calrono.app.leavemanagement.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser

import mobi.calrono.app.R
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity
import mobi.calrono.app.leavemanagement.viewmodel.LeaveViewModel

import org.json.JSONObject

class UserOnLeaveFragment : Fragment() {
    /**
     * These are set only when the host is a LeaveLandingActivity; under any other host they stay
     * uninitialized.
     */
    lateinit var activity: LeaveLandingActivity
    lateinit var viewModel: LeaveViewModel
    lateinit var userOnLeavePreviewAdapter: UserOnLeaveAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is built once and reused on later calls
        if (rootView == null) {
            // rootView is not cleared in onDestroyView, so after the first call the same view is
            // returned and this setup does not run again.
            rootView = inflater.inflate(R.layout.fragment_user_on_leave_preview, container, false)
            val rawActivity = getActivity()
            if (rawActivity is LeaveLandingActivity) {
                activity = rawActivity
                userOnLeavePreviewAdapter = UserOnLeaveAdapter(activity)
                // Requested only inside this branch, so onCreateOptionsMenu, which reads the
                // lateinit activity, runs only once activity is set.
                setHasOptionsMenu(true)
                rootView!!.findViewById<RecyclerView>(R.id.rv_userOnLeave)!!
                    .setAdapter(userOnLeavePreviewAdapter)
                rootView!!.findViewById<RecyclerView>(R.id.rv_userOnLeave)!!
                    .setLayoutManager(LinearLayoutManager(activity.applicationContext))

                // Same activity scope as the adapter's view model, so both read one instance.
                viewModel = ViewModelProviders.of(activity!!)
                    .get<LeaveViewModel>(LeaveViewModel::class.java)
                val result = viewModel.result
                // The observer is tied to the fragment's lifecycle, and it is registered only when
                // the view is first built.
                result.observe(this, object : Observer<JSONObject?> {

                    override fun onChanged(type: JSONObject?) {
                        // A null result leaves the current rows in place.
                        if (type == null) return
                        val parser = JsonParser()
                        val jsonObject = parser.parse(type.toString()).asJsonObject
                        // The order of these keys becomes the row order in the adapter.
                        val keys = jsonObject.keySet().toList()
                        userOnLeavePreviewAdapter.setUserList(keys)
                    }
                })
            }
        }
        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Sets the title through the host's content helper; no menu items are inflated.
        activity.getContentHelper().setTitle(getString(R.string.on_leave))
    }

    var rootView: View? = null
}
