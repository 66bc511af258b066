/*
 * Holds a creator's id, name and photo URL so it can be mapped from Firestore and passed between
 * Android components as a Parcelable. writeToParcel writes the three strings in the order id,
 * name, photoUrl. ParcelCreator.createFromParcel must read them back in that same order, or values
 * land in the wrong properties. Null strings survive the round trip, since writeString and
 * readString both carry null.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class Creator(
    var id: String? = null,
    var name: String? = null,
    var photoUrl: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(photoUrl)
    }

    // The model is referenced by its full name here, since "Creator" alone may resolve to Parcelable.Creator.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<mobi.calrono.app.systemapps.projectsandtasks.models.Creator> = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<mobi.calrono.app.systemapps.projectsandtasks.models.Creator> {
        override fun createFromParcel(parcel: Parcel): mobi.calrono.app.systemapps.projectsandtasks.models.Creator {
            return mobi.calrono.app.systemapps.projectsandtasks.models.Creator(
                id = parcel.readString(),
                name = parcel.readString(),
                photoUrl = parcel.readString()
            )
        }
        override fun newArray(i: Int): Array<mobi.calrono.app.systemapps.projectsandtasks.models.Creator?> {
            return arrayOfNulls(i)
        }
    }
}
