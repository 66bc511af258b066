/*
 * Defines an attachment record that is stored in Firestore and passed between Android components
 * as a Parcelable. Firestore maps every field except the five @Exclude ones, which hold upload
 * progress and other state that exists only on the device. writeToParcel and the Parcel
 * constructor must handle fields in the same order. Each nullable object, Boolean or Long is
 * preceded by an int flag: 1 means a value follows and 0 means null. The nested Project, Task and
 * DeviceInfo classes write two strings each.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * On read, Firestore skips document fields that have no matching property. On write, it fills a
 * null createdDate or lastUpdated with the server time. documentId is filled from the document's
 * ID.
 */
@IgnoreExtraProperties
data class Attachments(
    @field:Exclude
    @get:Exclude
    @set:Exclude
    var fileUploadStatus: String? = "",

    @DocumentId
    var documentId: String? = null,

    @field:Exclude
    @get:Exclude
    @set:Exclude
    var progress: Double = 0.0,

    @field:Exclude
    @get:Exclude
    @set:Exclude
    var fileExtension: String? = null,

    @field:Exclude
    @get:Exclude
    @set:Exclude
    var tempUri: String? = null,

    var contentType: String? = null,
    var version: String? = "2.0",
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var creator: Creator? = Creator(),
    var deleted: Boolean? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    var fileId: String? = null,
    var fileUrl: String? = null,
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var name: String? = null,
    var project: Project? = Project(),
    var size: Long? = null,
    var tags: List<String>? = emptyList(),
    var tagsDetails: List<TagsDetail>? = emptyList(),
    var task: Task? = Task()
) : Parcelable {

    /**
     * Reads values in the primary constructor's argument order, which is also the order
     * writeToParcel writes them. Reordering either side shifts every later read onto the wrong
     * bytes.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.let { if (it.readInt() != 0) Timestamp.CREATOR.createFromParcel(it) else null },
        parcel.let { if (it.readInt() != 0) Creator.CREATOR.createFromParcel(it) else null },
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.let { if (it.readInt() != 0) DeviceInfo.CREATOR.createFromParcel(it) else null },
        parcel.readString(),
        parcel.readString(),
        parcel.let { if (it.readInt() != 0) Timestamp.CREATOR.createFromParcel(it) else null },
        parcel.let { if (it.readInt() != 0) LastUpdatedBy.CREATOR.createFromParcel(it) else null },
        parcel.readString(),
        parcel.readString(),
        parcel.let { if (it.readInt() != 0) Project.CREATOR.createFromParcel(it) else null },
        if (parcel.readInt() != 0) parcel.readLong() else null,
        parcel.createStringArrayList(),
        parcel.let {
            // After the presence flag comes the element count, then that many TagsDetail entries.
            // For example, two tags are read as 1, 2, entry, entry, and a null list is read as the
            // single 0.
            if (it.readInt() != 0) ArrayList<TagsDetail>().apply {
                repeat(it.readInt()) {
                    add(TagsDetail.CREATOR.createFromParcel(parcel))
                }
            } else null
        },
        parcel.let { if (it.readInt() != 0) Task.CREATOR.createFromParcel(it) else null }
    )

    override fun describeContents(): Int = 0

    /**
     * Writes all values, including the upload state that Firestore excludes. Nested objects get
     * flags 0 instead of the caller's flags.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileUploadStatus)
        parcel.writeString(documentId)
        parcel.writeDouble(progress)
        parcel.writeString(fileExtension)
        parcel.writeString(tempUri)
        parcel.writeString(contentType)
        parcel.writeString(version)

        // The flag lets the reader tell a missing timestamp apart from a written one. createdDate
        // is null until the server sets it.
        createdDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        creator?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        // A Boolean takes two ints: true writes 1,1, false writes 1,0 and null writes only 0. The
        // reader tests the first int before it reads the second.
        deleted?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)

        deviceInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        parcel.writeString(fileId)
        parcel.writeString(fileUrl)

        lastUpdated?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        lastUpdatedBy?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        parcel.writeString(module)
        parcel.writeString(name)

        project?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)

        // Nothing follows the 0 flag for a null size, so the reader must skip readLong in that
        // case.
        size?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)

        // writeStringList marks a null list itself, so tags needs no separate flag.
        // createStringArrayList reads that mark back as null.
        parcel.writeStringList(tags)

        tagsDetails?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { tagDetail ->
                tagDetail.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)

        task?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
    }

    /**
     * Holds a project's id and name. writeToParcel and the Parcel constructor keep id first and
     * name second.
     */
    @IgnoreExtraProperties
    data class Project(
        var id: String? = null,
        var name: String? = null
    ) : Parcelable {

        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
        }

        /**
         * The companion object is named CREATOR so that Android's Parcelable lookup and
         * Attachments' own reads can use Project.CREATOR.
         */
        companion object CREATOR : Parcelable.Creator<Project> {
            override fun createFromParcel(parcel: Parcel): Project = Project(parcel)
            override fun newArray(size: Int): Array<Project?> = arrayOfNulls(size)
        }
    }

    @IgnoreExtraProperties
    data class Task(
        var id: String? = null,
        var name: String? = null
    ) : Parcelable {

        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<Task> {
            override fun createFromParcel(parcel: Parcel): Task = Task(parcel)
            override fun newArray(size: Int): Array<Task?> = arrayOfNulls(size)
        }
    }

    /**
     * Holds a device's type and version as two strings, in the same write-and-read order as
     * Project.
     */
    @IgnoreExtraProperties
    data class DeviceInfo(
        var type: String? = null,
        var version: String? = null
    ) : Parcelable {

        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()
        )

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(version)
        }

        companion object CREATOR : Parcelable.Creator<DeviceInfo> {
            override fun createFromParcel(parcel: Parcel): DeviceInfo = DeviceInfo(parcel)
            override fun newArray(size: Int): Array<DeviceInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * Used by the Android framework to rebuild Attachments from a Parcel, and by newArray to make
     * typed arrays of null slots.
     */
    companion object CREATOR : Parcelable.Creator<Attachments> {
        override fun createFromParcel(parcel: Parcel): Attachments = Attachments(parcel)
        override fun newArray(size: Int): Array<Attachments?> = arrayOfNulls(size)
    }
}
