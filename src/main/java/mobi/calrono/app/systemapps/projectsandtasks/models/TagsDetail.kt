/*
 * A tag reference holding an ID and a name, stored in Firestore and sent through parcels. Equality
 * and hashing use only the ID, so two details with the same ID but different names are equal and
 * collapse to one entry in sets or map keys.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class TagsDetail
    (var id: String? = null,
     var name: String? = null
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<TagsDetail> {
        override fun createFromParcel(parcel: Parcel): TagsDetail {
            return TagsDetail(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<TagsDetail?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {

        other ?: return false

        // The name is ignored in the comparison. Two details with null IDs compare equal.
        return this.id == (other as TagsDetail).id

    }

    override fun hashCode(): Int {
        // A null ID hashes to 0, which stays consistent with equals treating null IDs as equal.
        return id?.hashCode() ?: 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

}
