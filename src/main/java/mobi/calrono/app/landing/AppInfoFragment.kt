/*
 * Shows the name, description, media strip and category tags of the app held by the host activity.
 * onCreateView calls loadAppInfo, which copies fields from the activity's appJson into an AppInfo.
 * On the way, markLocalDocs gives each "docs" entry in the media array a "local" boolean. A
 * section with no data is hidden together with its label and divider, and newInstance supplies the
 * appId argument that onCreate checks for.
 */
package mobi.calrono.app.landing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import java.io.File
import mobi.calrono.app.R
import mobi.calrono.app.feeds.DocumentHelper
import mobi.calrono.app.helpers.CalronoHelper
import mobi.calrono.appsv2.BaseActivity
import mobi.calrono.appsv2.MediaAdapter2
import org.json.JSONArray
import org.json.JSONObject

class AppInfoFragment : Fragment() {
    private var viewCache: HashMap<Int, View>? = null

    /**
     * optString returns an empty string for a missing key, so the "extension" key is tried when
     * "fileExtension" is absent or empty; the result can still be empty.
     */
    private fun resolveExtension(obj: JSONObject): String? {
        var extension = obj.optString("fileExtension")
        if (extension == "") extension = obj.optString("extension")
        return extension
    }

    /**
     * Edits the array in place and returns that same array; null or empty input comes back
     * untouched, and entries whose type is not "docs" get no "local" key.
     */
    private fun markLocalDocs(array: JSONArray?): JSONArray? {
        if (array == null || array.length() <= 0) return array
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i)
            if (obj.optString("type") == "docs") {
                // First check is the file named urlToId(filepath) plus "." plus the extension: an
                // id abc with extension pdf looks for abc.pdf in the docs directory. If that file
                // is absent, localFilePath is tried next.
                val filename = CalronoHelper.urlToId(obj.optString("filepath")) + "." + resolveExtension(obj)
                val file = File(DocumentHelper.getDocsFilePath(context, filename))
                if (file.exists()) {
                    CalronoHelper.putSafe(obj, "local", true)
                } else if (File(DocumentHelper.getDocsFilePath(context, obj.optString("localFilePath"))).exists()) {
                    CalronoHelper.putSafe(obj, "local", true)
                } else {
                    CalronoHelper.putSafe(obj, "local", false)
                }
            }
        }
        return array
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws only when arguments exist but lack appId; a fragment created with no arguments at
        // all passes this check.
        if (arguments != null && requireArguments().getString("appId") == null) {
            throw NullPointerException()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_app_info, container, false)
        val appInfo = loadAppInfo()
        val txtAppName = v.findViewById<TextView>(R.id.appName)
        txtAppName.text = appInfo.name
        // An empty description hides its label, its text and the line1 divider rather than leaving
        // a blank block.
        if (appInfo.description != null && appInfo.description != "") {
            val txtDesc = v.findViewById<TextView>(R.id.description)
            txtDesc.text = appInfo.description
        } else {
            v.findViewById<TextView>(R.id.descriptionLbl).visibility = View.GONE
            v.findViewById<TextView>(R.id.description).visibility = View.GONE
            v.findViewById<View>(R.id.line1).visibility = View.GONE
        }
        if (appInfo.media != null && appInfo.media!!.length() > 0) {
            val mediaList = v.findViewById<RecyclerView>(R.id.mediaList)
            mediaList.layoutManager = LinearLayoutManager(mediaList.context, RecyclerView.HORIZONTAL, false)
            // The adapter receives the same array that markLocalDocs has already annotated with
            // "local" flags.
            mediaList.adapter = MediaAdapter2(activity, appInfo.media)
        } else {
            v.findViewById<View>(R.id.mediaList).visibility = View.GONE
            v.findViewById<View>(R.id.medialbl).visibility = View.GONE
        }
        if (appInfo.categories != null && appInfo.categories!!.length() > 0) {
            val layout = v.findViewById<FlexboxLayout>(R.id.category)
            for (i in 0 until appInfo.categories!!.length()) {
                // Each tag is inflated against the FlexboxLayout to get its layout params but is
                // not attached, then it is added explicitly; a fragment with no context throws
                // here.
                val view = LayoutInflater.from(context ?: throw NullPointerException())
                        .inflate(R.layout.tag_item, layout, false)
                val tagItem = view.findViewById<TextView>(R.id.tag)
                tagItem.text = appInfo.categories!!.optJSONObject(i).optString("name")
                layout.addView(view)
            }
        } else {
            v.findViewById<TextView>(R.id.categoryLbl).visibility = View.GONE
            v.findViewById<FlexboxLayout>(R.id.category).visibility = View.GONE
            v.findViewById<View>(R.id.line2).visibility = View.GONE
        }
        return v
    }

    /**
     * The host must be a BaseActivity or the cast throws; a missing "desc" becomes an empty string
     * and missing arrays become null, and onCreateView treats both as empty sections.
     */
    fun loadAppInfo(): AppInfo {
        val activity = activity as BaseActivity
        val appInfo = AppInfo()
        appInfo.name = activity.appName
        appInfo.description = activity.appJson.optString("desc")
        appInfo.categories = activity.appJson.optJSONArray("categories")
        val media = activity.appJson.optJSONArray("media")
        markLocalDocs(media)
        appInfo.media = media
        val icon = activity.appJson.optString("icon")
        appInfo.setIcon(icon)
        return appInfo
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    companion object {
        /**
         * Stores the id under the same "appId" key that onCreate checks.
         */
        fun newInstance(appID: String): AppInfoFragment {
            val fragment = AppInfoFragment()
            val args = Bundle()
            args.putString("appId", appID)
            fragment.arguments = args
            return fragment
        }
    }
}
