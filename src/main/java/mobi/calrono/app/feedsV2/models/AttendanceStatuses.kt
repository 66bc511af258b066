/*
 * Holds a labelled, coloured status with an id and an optional count, and carries it through an
 * Android Parcel. The parcel constructor must read values in exactly the order writeToParcel
 * writes them: lbl, color, id, then the count flag and count.
 */
package mobi.calrono.app.feedsV2.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AttendanceStatuses(
    var lbl: String? = null,
    var color: String? = null,
    @SerializedName("_id")
    var id: String = "",
    var count: Int? = 0,
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        // a leading flag tells whether count was written
        if (parcel.readInt() != 0) parcel.readInt() else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lbl)
        parcel.writeString(color)
        parcel.writeString(id)
        // The property is copied to a local so the null check smart-casts it, since a var property
        // could change between the check and the write.
        val count = this.count
        if (count != null) {
            parcel.writeInt(1)
            parcel.writeInt(count)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AttendanceStatuses> {
        override fun createFromParcel(parcel: Parcel): AttendanceStatuses {
            return AttendanceStatuses(parcel)
        }

        override fun newArray(size: Int): Array<AttendanceStatuses?> {
            return arrayOfNulls(size)
        }
    }


}
