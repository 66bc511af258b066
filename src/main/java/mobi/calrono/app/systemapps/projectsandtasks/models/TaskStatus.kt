/*
 * A task status made of four strings that default to empty. Because every parameter has a default,
 * the class has a no-argument constructor for Firestore to use, and a stored field that is absent
 * keeps the value "".
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class TaskStatus(
    var value: String = "",
    var type: String = "",
    var id: String = "",
    var primaryStatus: String = ""
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeString(primaryStatus)
    }

    companion object CREATOR : Parcelable.Creator<TaskStatus> {
        override fun createFromParcel(parcel: Parcel): TaskStatus {
            // The !! requires each string to be present. writeToParcel always writes non-null
            // strings in the order value, type, id, primaryStatus, so both sides must keep that
            // order.
            return TaskStatus(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<TaskStatus?> {
            return arrayOfNulls(size)
        }
    }

}
