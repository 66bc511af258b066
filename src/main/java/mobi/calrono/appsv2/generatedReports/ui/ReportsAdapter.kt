/*
 * Lists generated reports by name and passes a tapped report to the callback. The whole list is
 * replaced through setDataSet, and the caller must then notify the adapter, as ReportListObserver
 * does.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportData

class ReportsAdapter(private val callBack: GeneratedReportCallback) :
    RecyclerView.Adapter<ReportsAdapter.ReportViewHolder>() {
    private var dataSet = ArrayList<GeneratedReportData>()

    inner class ReportViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        private val nameView = itemView.findViewById<TextView>(R.id.name)

        init {
            // Looks the item up by its current position at tap time, so a recycled holder reports
            // the item it now shows.
            itemView.setOnClickListener {
                callBack.onReportGenerated(dataSet[adapterPosition])
            }
        }

        fun bind(report: GeneratedReportData) {
            nameView.text = report.name
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.generated_report_item, parent, false)
        return ReportViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
        val item = dataSet[position]
        holder.bind(item)
    }

    fun getCallBack(): GeneratedReportCallback {
        return callBack
    }

    /**
     * Stores the given list itself, so later changes made to it from outside reach this adapter
     * without any notification.
     */
    fun setDataSet(data: ArrayList<GeneratedReportData>) {
        dataSet = data
    }

    fun getDataSet(): ArrayList<GeneratedReportData> {
        return dataSet
    }
}
