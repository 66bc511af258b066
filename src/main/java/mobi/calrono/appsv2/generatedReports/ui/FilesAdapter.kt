/*
 * Lists report files in a RecyclerView, and each row's widgets follow its file's state string.
 * Tapping a row ignores a file that is still downloading and passes a finished file to the
 * listener. In any other state, the tap starts a download; the download button starts one whatever
 * the state. Starting a download sets the item's state, hands the export link and file name to the
 * listener, and rebinds that row. The list is only reachable through getDataSet, which returns it
 * by reference.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mobi.calrono.app.R
import mobi.calrono.app.feeds.DocumentHelper
import mobi.calrono.appsv2.files.FileDownloadStatus
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData

class FilesAdapter(private val callBack: GeneratedReportFilesListener) :
    RecyclerView.Adapter<FilesAdapter.FileViewHolder>() {
    /**
     * Backing list; callers change it in place through getDataSet and must notify the adapter
     * afterwards.
     */
    private var dataSet = ArrayList<GeneratedReportFilesData>()

    inner class FileViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        private val imageView = itemView.findViewById<ImageView>(R.id.image)
        private val nameView = itemView.findViewById<TextView>(R.id.name)
        private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress)
        private val downloadButton = itemView.findViewById<ImageView>(R.id.downloadBtn)

        init {
            itemView.setOnClickListener {
                val f = dataSet[adapterPosition]
                // A tap does nothing while downloading and hands a finished file to the listener.
                // Any other state, including the empty default, starts a download.
                if (f.state == FileDownloadStatus.getDownloadingStatus()) {
                    //Do nothing
                } else if (f.state == FileDownloadStatus.getSuccessStatus()) {
                    callBack.onFilesReady(dataSet[adapterPosition])
                } else {
                    startDownload()
                }
            }
            // Unlike a row tap, the button starts a download regardless of state; bind hides it
            // while a file is downloading or done.
            downloadButton.setOnClickListener {
                startDownload()
            }
        }

        // Reads the holder's current adapterPosition on each use, so it acts on whichever item
        // this row shows at click time. The item is changed first, then notifyItemChanged makes
        // bind run again with the new state.
        private fun startDownload() {
            // Change status to downloading
            dataSet[adapterPosition].state = "downloading"

            // The file name is name, a dot and extension: name q1 with extension pdf gives q1.pdf,
            // and an empty extension gives q1.
            callBack.onFileAction(
                dataSet[adapterPosition].export_link, dataSet[adapterPosition].name
                        + "." + dataSet[adapterPosition].extension
            )

            // Notify the adapter that the item has changed
            notifyItemChanged(adapterPosition)

        }

        // Every branch sets both the progress bar and the download button, so a recycled holder
        // shows nothing left over from its previous item.
        fun bind(fileData: GeneratedReportFilesData) {

            nameView.text = fileData.name
            // Show or hide the progress bar based on the download status
            if (fileData.state == FileDownloadStatus.getDownloadingStatus()) {
                progressBar.visibility = VISIBLE
                downloadButton.visibility = GONE


            } else if (fileData.state == FileDownloadStatus.getSuccessStatus()) {

                progressBar.visibility = GONE
                downloadButton.visibility = GONE
            } else {
                progressBar.visibility = GONE
                downloadButton.visibility = VISIBLE

            }
            // The icon is picked from the extension alone, which is an empty string unless it was
            // set.
            imageView.setImageResource(
                DocumentHelper.getFileIconResource(fileData.extension)
            )

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.generated_report_files_item, parent, false)
        return FileViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {

        val item = dataSet[position]
        holder.bind(item)
    }


    fun getCallBack(): GeneratedReportFilesListener {
        return callBack
    }

    /**
     * Returns the live list, not a copy; whoever changes it must call a notify method for the rows
     * to update.
     */
    fun getDataSet(): ArrayList<GeneratedReportFilesData> {
        return dataSet
    }
}
