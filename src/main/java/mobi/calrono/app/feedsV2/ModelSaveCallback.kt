/*
 * Writes a page of feeds to the local database off the main thread. It is the background task
 * FeedsDataSource gives to AsyncRunner once a network page has been delivered.
 */
package mobi.calrono.app.feedsV2

import android.app.Application
import mobi.calrono.app.CalronoApplication
import mobi.calrono.app.feedsV2.models.Feeds
import mobi.calrono.app.room.CalronoDBTools
import mobi.calrono.app.util.TaskCallback

class ModelSaveCallback(private val list: List<Feeds>) : TaskCallback<Boolean, Void?> {

    override fun runInBackground(vararg params: Void?): Boolean {
        val application: Application = CalronoApplication.getCalronoApp()
        val dbTools: CalronoDBTools = CalronoDBTools.getInstance(application.applicationContext)
        for(i: Int in 0 until list.size){
            // Items are written one at a time in list order through updateFeedRecord; the result
            // and error hooks are empty, so nothing reacts to the outcome.
            dbTools.getEventDao().updateFeedRecord(list.get(i))
        }
        return true
    }

    override fun onResult(success: Boolean) {
    }

    override fun onError(t: Throwable) {
    }
}
