/*
 * Holds an id, name and photo URL for Firestore mapping and Parcel transfer. writeToParcel writes
 * the strings in the order that the nested Creator reads them back in createFromParcel.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class LastUpdatedBy(
    var id: String? = null,
    var name: String? = null,
    var photoUrl: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, p1: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(photoUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LastUpdatedBy?> = Creator()
    }

    class Creator : Parcelable.Creator<LastUpdatedBy?> {
        override fun createFromParcel(source: Parcel): LastUpdatedBy {
            return LastUpdatedBy(source.readString(), source.readString(), source.readString())
        }

        override fun newArray(size: Int): Array<LastUpdatedBy?> {
            return arrayOfNulls(size)
        }
    }

}
