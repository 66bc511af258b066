/*
 * Hosts the saved-videos screen by inflating a layout with a holder view and placing a
 * DownloadedVideosFragment inside it.
 */
package mobi.calrono.app.feedsV2.downloadedVideo

import android.os.Bundle
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.R

class DownloadedVideoActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloaded_video)
        val fragment = DownloadedVideosFragment()
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // replace removes whatever already sits in R.id.holder. The fragment can later be found
        // under the tag "videos".
        transaction.replace(R.id.holder, fragment, "videos")
        transaction.commit()
    }

    override fun getScreenName(): String {
        return ""
    }
}
