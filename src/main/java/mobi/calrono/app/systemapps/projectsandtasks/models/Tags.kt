/*
 * A tag record mapped to Firestore and passed between Android components as a Parcelable. On a
 * write, Firestore fills createdDate and lastUpdated with the server time when they are null, and
 * on a read it fills documentId with the document's ID. Stored fields that have no matching
 * property are ignored. writeToParcel and CREATOR.createFromParcel must keep the same field order:
 * each nullable nested object or Boolean is preceded by an int flag, 1 for present and 0 for null.
 * The nested DeviceInfo and LastUpdatedBy write their three strings inline, with no flags of their
 * own.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class Tags(
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var deleted: Boolean? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var name: String? = null,
    @DocumentId
    var documentId: String? = null,
    var version: String? = "2.0"
) : Parcelable {

    /**
     * The defaults take the device and product names from Build, so each freshly built Tags
     * records the device running the app.
     */
    @IgnoreExtraProperties
    data class DeviceInfo
        (
        var deviceName: String? = Build.DEVICE,
        var deviceVersion: String? = Build.PRODUCT,
        var type: String? = "android"
    ) : Parcelable {

        companion object CREATOR : Parcelable.Creator<DeviceInfo> {
            override fun createFromParcel(parcel: Parcel): DeviceInfo {
                // Reads the strings in the order writeToParcel writes them: name, version, then
                // type.
                return DeviceInfo(parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<DeviceInfo?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(deviceName)
            parcel.writeString(deviceVersion)
            parcel.writeString(type)
        }

    }

    @IgnoreExtraProperties
    data class LastUpdatedBy(
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(photoUrl)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<LastUpdatedBy> {
            override fun createFromParcel(parcel: Parcel): LastUpdatedBy {
                // The order must match writeToParcel: id, name, then photoUrl.
                return LastUpdatedBy(parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<LastUpdatedBy?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable values are written as a presence flag and then the value. For example, deleted
        // = false writes 1 then 0, while deleted = null writes only a single 0.
        if (this.createdDate != null) {
            parcel.writeInt(1)
            this.createdDate!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.deleted != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (this.deleted!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.deviceInfo != null) {
            parcel.writeInt(1)
            // The nested object writes straight into the same parcel, so its three strings sit
            // between this flag and the next one.
            this.deviceInfo!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.lastUpdated != null) {
            parcel.writeInt(1)
            this.lastUpdated!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (this.lastUpdatedBy != null) {
            parcel.writeInt(1)
            this.lastUpdatedBy!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // The strings need no flag, because Parcel.writeString accepts null and readString returns
        // it.
        parcel.writeString(name)
        parcel.writeString(documentId)
        parcel.writeString(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Tags> {
        override fun createFromParcel(parcel: Parcel): Tags {
            // Kotlin evaluates arguments left to right, so each readInt consumes a flag before the
            // value it guards. The argument order must stay the same as the constructor order and
            // the write order.
            return Tags(
                if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else DeviceInfo.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else LastUpdatedBy.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Tags?> {
            return arrayOfNulls(size)
        }
    }

}
