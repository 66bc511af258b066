/*
 * Shows a bottom sheet whose title comes from the "name" argument and whose body is a three-column
 * grid of shortcuts built from the JSON array in the "items" argument. onViewCreated reads the
 * arguments, copies the host activity's app list into sortedApps, and only then gives the parsed
 * items to a ShortcutAdapter that also holds this fragment.
 */
package mobi.calrono.app.myday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import mobi.calrono.app.R
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.app.landing.CalronoLandingFragmentActivity
import mobi.calrono.app.landing.ShortcutAdapter
import mobi.calrono.app.views.SemiBoldTextView
import org.json.JSONArray
import org.json.JSONObject

class ItemsBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Holds the parsed "items" argument; it is set in onViewCreated and then passed to the
     * adapter.
     */
    private lateinit var items: JSONArray
    /**
     * Public lateinit, so reading it before onViewCreated has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sortedApps: List<JSONObject>
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate your bottom sheet layout
        return inflater.inflate(R.layout.bottom_sheet_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val accountId = arguments?.getString("accountId")
        items = CalronoHelper.parseJsonArray(arguments?.getString("items"))
        val nameTxt = view.findViewById<SemiBoldTextView>(R.id.sheetTitle)
        nameTxt.text = arguments?.getString("name")

        // The host is cast without a check, so this sheet only works inside
        // CalronoLandingFragmentActivity. sortedApps is assigned before the adapter is built, so
        // it is already set when the adapter receives this fragment.
        sortedApps = (activity as CalronoLandingFragmentActivity).appList

        // The adapter gets the host activity and this fragment, so it can reach sortedApps through
        // the fragment.
        val adapter = ShortcutAdapter(activity as CalronoLandingFragmentActivity, this)
        adapter.setItems(items)

        // Three columns per row, so seven items lay out as rows of 3, 3 and 1.
        val layoutManagerActivities = GridLayoutManager(activity, 3)
        // requireView() returns the same view passed into onViewCreated, because the view already
        // exists at this point.
        val recActivities: RecyclerView = requireView().findViewById(R.id.recyclerView)
        recActivities.layoutManager = layoutManagerActivities
        recActivities.adapter = adapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
