/*
 * Shows the generated reports of one app and opens a file screen for the tapped report. The app id
 * comes from the arguments set by newInstance. onCreate starts loading once for each fragment
 * instance. onCreateView then binds the loader's reports and status LiveData to the list and the
 * progress bar, using observers tied to the view lifecycle. Tapping a report launches
 * GeneratedFilesActivity with the report's id and name as extras.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData
import mobi.calrono.appsv2.generatedreportsvm.GeneratedReportsLoader
import mobi.calrono.appsv2.generatedreportsvm.GeneratedReportsParams

class ReportsFragment : Fragment(), GeneratedReportCallback {
    private lateinit var appId: String
    lateinit var repo: GeneratedReportsLoader
    /**
     * The extra keys must match what GeneratedFilesActivity reads: reportId and repName.
     */
    override fun onReportGenerated(generatedReportData: GeneratedReportData) {
        val intent = Intent(activity, GeneratedFilesActivity::class.java)
        intent.putExtra("reportId", generatedReportData._id)
        intent.putExtra("repName", generatedReportData.name)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was made without an appId argument; create it through
        // newInstance.
        appId = arguments?.getString("appId")!!
        // Loading starts in onCreate, not onCreateView, so a recreated view observes the same
        // loader and LiveData redelivers its last value.
        repo = GeneratedReportsLoader()
        repo.loadReports(GeneratedReportsParams(appId))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_generated_app_reports, container, false)
        val list: RecyclerView = view.findViewById(R.id.list)
        val emptyImage: ImageView = view.findViewById(R.id.emptyImage)
        val progress: ProgressBar = view.findViewById(R.id.progress)
        val adapter = ReportsAdapter(this)
        list.adapter = adapter
        // With viewLifecycleOwner, these observers are removed when the view is destroyed, so they
        // never touch views that are gone.
        repo.reports.observe(viewLifecycleOwner, ReportListObserver(adapter, emptyImage))
        repo.status.observe(viewLifecycleOwner, LoadingObserver(progress))
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object Factory {
        fun newInstance(appId: String): ReportsFragment {
            val fragment = ReportsFragment()
            val bundle = Bundle()
            bundle.putString("appId", appId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
