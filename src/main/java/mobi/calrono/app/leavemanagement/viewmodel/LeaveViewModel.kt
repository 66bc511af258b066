/*
 * Keeps leave-management screen state across configuration changes as plain mutable fields and one
 * observable JSON result; nothing here loads or changes that state itself.
 */
package mobi.calrono.app.leavemanagement.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import mobi.calrono.app.leavemanagement.model.UserProfile
import org.json.JSONObject

class LeaveViewModel(application: Application) : AndroidViewModel(application) {

    var userProfile: UserProfile? = null
    var ratio: Float = 0f
    var result = MutableLiveData<JSONObject>()
    var payload: JSONObject = JSONObject()
    var type: String = ""

}
