/*
 * Pushes each new report list into ReportsAdapter, redraws the list, and shows the empty image
 * when there are no items.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

internal class ReportListObserver(
    private val adapter: ReportsAdapter,
    private val emptyImage: ImageView
) : Observer<ArrayList<GeneratedReportData>> {
    override fun onChanged(t: ArrayList<GeneratedReportData>?) {

        // The adapter keeps this list instance itself, not a copy.
        adapter.setDataSet(t!!)
        adapter.notifyDataSetChanged()
        emptyImage.visibility = if (adapter.getDataSet().size == 0) View.VISIBLE else View.GONE
    }
}
