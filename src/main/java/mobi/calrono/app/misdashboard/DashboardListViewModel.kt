/*
 * Exposes the dashboard names stored for one id as LiveData: set dashboardId, then call loadItems,
 * which swaps in a fresh database observation and throws if the id is still null.
 */
package mobi.calrono.app.misdashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import mobi.calrono.app.room.CalronoDBTools

class DashboardListViewModel(application: Application) : AndroidViewModel(application) {

    var dashboardId: String? = null
    var dashboardItems: LiveData<MutableList<DashboardNameTuple>>? = null
        private set

    fun loadItems() {
        dashboardItems = CalronoDBTools.getInstance(getApplication()).getMisDashboardDao()
            .observeByAppId(dashboardId!!)
    }

}
