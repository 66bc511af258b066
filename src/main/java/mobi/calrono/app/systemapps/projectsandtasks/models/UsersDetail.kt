/*
 * Carries one user's profile fields as a Firestore-mapped model that can also be passed between
 * Android components as a Parcelable. writeToParcel writes the fields in declaration order and
 * CREATOR reads them back positionally, so the two sides must change together. Defaults on every
 * property give the no-argument constructor Firestore deserialization needs.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class UsersDetail(
    var id: String? = null,
    var name: String? = null,
    var phoneNumber: String? = null,
    var photoUrl: String? = null,
    var picColor: String? = null,
    var role: String? = null,
    var designations: List<String>? = emptyList(),
): Parcelable // class should have an empty constructor for firestore deserialization
{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(phoneNumber)
        parcel.writeString(photoUrl)
        parcel.writeString(picColor)
        parcel.writeString(role)
        parcel.writeStringList(designations)
    }

    // Zero means the parcel holds no special objects such as file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UsersDetail> {
        override fun createFromParcel(parcel: Parcel): UsersDetail {
            // Values are read in the exact order writeToParcel wrote them; swapping any two writes
            // would silently put, for example, the name into id.
            return UsersDetail(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<UsersDetail?> {
            return arrayOfNulls(size)
        }
    }
}
