/*
 * Lists the generated files for one report id, pages through them, and downloads or opens them.
 * newInstance stores the id in the arguments, and onCreate reads it, builds the loader and
 * adapter, and starts the first fetch, so it must run before onCreateView uses them. Each loaded
 * page is appended to the adapter's list. Further pages are requested when the first page arrives
 * and then from the scroll listener. Download progress comes from the shared FileDownloadStatus
 * live data and is matched to rows by export link. onFileAction enqueues a download through
 * CalronoFiles, and onFilesReady opens the saved file in an external viewer.
 */
package mobi.calrono.appsv2.generatedReports.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.R
import mobi.calrono.app.feeds.DocumentHelper
import mobi.calrono.app.helpers.NetworkUtils
import mobi.calrono.appsv2.DownloadListener
import mobi.calrono.appsv2.files.FileDownloadState
import mobi.calrono.appsv2.files.FileDownloadStatus
import mobi.calrono.appsv2.files.CalronoFiles
import mobi.calrono.appsv2.generatedReports.models.GeneratedReportFilesData
import mobi.calrono.appsv2.generatedreportsvm.GeneratedReportFilesLoader
import mobi.calrono.appsv2.generatedreportsvm.GeneratedReportsParams

class GeneratedReportsFragment : Fragment(), GeneratedReportFilesListener,
    DownloadListener {
    /**
     * Created in onCreate. Its reports and status live data drive the list, the empty image and
     * the progress views.
     */
    lateinit var repo: GeneratedReportFilesLoader
    lateinit var adapter: FilesAdapter
    lateinit var params: GeneratedReportsParams
    private var viewCache: HashMap<Int, View>? = null

    companion object {
        fun newInstance(reportId: String): GeneratedReportsFragment {
            val fragment = GeneratedReportsFragment()
            val bundle = Bundle()
            bundle.putString("reportId", reportId)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Row state comes from FileDownloadStatus, so these callbacks show nothing.
     */
    override fun onProgress(progress: Int) {
    }

    override fun onFinished(finished: Boolean) {
    }


    override fun onFileAction(url: String, name: String) {
        CalronoFiles().enqueueDownload(url, name)
    }

    /**
     * Opens the downloaded file, saved as name plus extension in the CalronoDocs folder that
     * openFile reads.
     */
    override fun onFilesReady(generatedReportData: GeneratedReportFilesData) {
        openFile(activity!!, generatedReportData.name + "." + generatedReportData.extension)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = GeneratedReportFilesLoader()

        // A fragment built without newInstance has no reportId and throws here.
        val reportId = arguments?.getString("reportId")!!

        params = GeneratedReportsParams(reportId)
        repo.fetchFiles(params)
        adapter = FilesAdapter(this)


        // Each change marks the first row whose export_link equals the state's url and then
        // redraws the whole list.
        FileDownloadStatus.getInstance().statusLiveData.observe(this, object : Observer<FileDownloadState?> {
            override fun onChanged(state: FileDownloadState?) {
                val fl =
                    adapter.getDataSet().filter { generatedReportFilesData -> generatedReportFilesData.export_link == state!!.url }
                // When no row matches, for example a download for a file not in this list, no row
                // changes but the list is still redrawn.
                if (fl.size > 0)
                    fl[0].state = state!!.status

                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView =
            inflater.inflate(R.layout.fragment_generated_app_reports, container, false)
        val listView: RecyclerView = rootView.findViewById(R.id.list)
        val progressBar: ProgressBar = rootView.findViewById(R.id.progress)
        val emptyImage: ImageView = rootView.findViewById(R.id.emptyImage)

        listView.adapter = adapter


        repo.reports.observe(this, object : Observer<ArrayList<GeneratedReportFilesData>> {
            override fun onChanged(reports: ArrayList<GeneratedReportFilesData>) {
                // Each emission is appended rather than replacing the list, so the list grows page
                // by page; the same page emitted twice would show its rows twice.
                adapter.getDataSet().addAll(reports)
                adapter.notifyDataSetChanged()

                // The empty image depends on the total list, so it stays hidden once any page has
                // brought rows.
                emptyImage.visibility = if (adapter.getDataSet().size == 0) View.VISIBLE else View.GONE

                // First Page
                if (params.page == 1)
                    // While params.page is still 1, the next page is requested as soon as results
                    // arrive, without waiting for a scroll.
                    repo.fetchNextPage(params)

            }
        })

        repo.status.observe(this, object : Observer<String> {
            override fun onChanged(status: String) {
                // The status is a plain string. "loading" shows the spinner and "pagination" shows
                // the bottom section; any other value hides both.
                val isLoading = status.equals("loading")
                progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE

                // For the pagination
                view?.findViewById<LinearLayout>(R.id.bottomSection)?.visibility =
                    if (status.equals("pagination")) View.VISIBLE else View.GONE
            }
        })

        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A fetch is made only with network, while repo.hasMore is false, the list is not
                // empty and no load is running.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    if (!repo.hasMore) {
                        if (adapter.getDataSet() != null && adapter.getDataSet().size > 0) {
                            // This holds the item count, not a position. For example, with 20
                            // items and the last visible at 19, 20 <= 20 triggers the fetch, which
                            // happens once the final row is on screen.
                            val firstVisibleItemPosition =
                                (listView.layoutManager as LinearLayoutManager)
                                    .getItemCount()
                            val lastVisibleItemPosition =
                                (listView.layoutManager as LinearLayoutManager)
                                    .findLastVisibleItemPosition()
                            val r = adapter.getDataSet()[adapter.getDataSet().size - 1]
                            if (r != null && !repo.status.value.equals("loading")) {
                                if (firstVisibleItemPosition <= lastVisibleItemPosition + 1) {
                                    repo.fetchNextPage(params)
                                }
                            }
                        }
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The path is built under the external docs dir in CalronoDocs. From API 24 (N), the file is
     * shared as a content URI through the app's ".fileprovider" authority with a read grant;
     * before that, it is shared as a file URI.
     */
    fun openFile(activity: Activity, filename: String) {
        try {
            val application = CalronoApplication.getCalronoApp()
            val filePath = DocumentHelper.getExternalDocsDir(application.applicationContext)
                .toString() + "/CalronoDocs/" + filename
            val newFile = File(filePath)
            val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(newFile))
            // NEW_TASK is set only on the file-URI intent; the FileProvider intent carries just
            // the read grant.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val uri = FileProvider.getUriForFile(
                    activity.applicationContext,
                    activity.packageName + ".fileprovider",
                    newFile
                )
                val intent_temp = Intent(Intent.ACTION_VIEW, uri)
                intent_temp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    activity.startActivity(intent_temp)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        R.string.noCompatibleApp,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        R.string.noCompatibleApp,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: Exception) {
            // Any other failure is only logged. For example, FileProvider throws
            // IllegalArgumentException for a path outside its configured roots.
            e.printStackTrace()
        }
    }


    fun clearViewCache() {
        viewCache?.clear()
    }
}
