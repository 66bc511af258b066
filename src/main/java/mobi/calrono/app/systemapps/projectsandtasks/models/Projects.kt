/*
 * Defines the project document model, which is mapped to and from Firestore and passed between
 * Android components as a Parcelable. Firestore fills the fields through the all-default
 * constructor, and `@DocumentId` and `@ServerTimestamp` take their values from the document path
 * and server time. For parcels, the secondary constructor reads values in exactly the order
 * `writeToParcel` writes them. The nested `Counters` and `MultiColor` types, and the `Creator`,
 * `LastUpdatedBy`, `TagsDetail`, `UsersDetail` and `TaskStatus` values, are read and written
 * inline within that same stream.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class Projects(@DocumentId var documentId: String? = null,
                    var version: String = "3.0",
                    var color: String? = null,
                    var counters: Counters? = null,
                    @ServerTimestamp var createdDate: Timestamp? = null,
                    var creator: Creator? = Creator(),
                    var deleted: Boolean? = null,
                    var endDate: Timestamp? = null,
                    var maxStartDate: Timestamp? = null,
                    var minEndDate: Timestamp? = null,
                    @ServerTimestamp var lastUpdated: Timestamp? = null,
                    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
                    var minShrinkDate: Timestamp? = null,
                    var multiColor: MultiColor? = MultiColor(),
                    var name: String? = null,
                    @get:PropertyName("isProcessing")
                    @set:PropertyName("isProcessing") var isProjectProcessing: Boolean? = false,
                    var nameLowerCase: String? = null,
                    var projectDescription: String? = null,
                    var duplicationInProgress: Boolean?=false, //when duplicating a project
                    var startDate: Timestamp? = null,
                    var status: String? = null,
                    var tags: List<String>? = emptyList(),
                    var tagsDetails: List<TagsDetail>? = emptyList(),
                    var users: List<String>? = emptyList(),
                    var usersDetails: List<UsersDetail>? = emptyList(),
                    var tagsMap: Map<String, Boolean>? = emptyMap(),
                    var taskStatuses: List<TaskStatus>? = emptyList()
) : Parcelable{
    // Holds five task and activity tallies as non-null ints, so no presence flag is written for
    // them.
    @IgnoreExtraProperties
    data class Counters(var activitiesCount:Int = 0,
                        var closedTasksCount:Int = 0,
                        var yetToStartTasksCount:Int=0,
                        var tasksCount:Int = 0,
                        var openedTasksCount:Int =0): Parcelable{
        /**
         * Reads the five ints in declaration order, matching `writeToParcel`; swapping any two
         * would silently exchange counts.
         */
        constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt()
        ) {
        }

        /**
         * Writes exactly five ints. The outer `Projects` constructor calls `Counters(parcel)`
         * directly, so it consumes these five ints in the same order.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(activitiesCount)
            parcel.writeInt(closedTasksCount)
            parcel.writeInt(yetToStartTasksCount)
            parcel.writeInt(tasksCount)
            parcel.writeInt(openedTasksCount)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Lets Android rebuild `Counters` from a parcel; `newArray` supplies typed arrays for
         * parcelled arrays.
         */
        companion object CREATOR : Parcelable.Creator<Counters> {
            override fun createFromParcel(parcel: Parcel): Counters {
                return Counters(parcel)
            }

            override fun newArray(size: Int): Array<Counters?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Holds two optional colour strings; null values survive the round trip because `writeString`
    // and `readString` encode null themselves.
    @IgnoreExtraProperties
    data class MultiColor(var color1: String? = null,
                          var color2: String? = null
                          ):Parcelable{
        /**
         * Reads `color1` first, then `color2`, mirroring `writeToParcel`.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(color1)
            parcel.writeString(color2)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<MultiColor> {
            override fun createFromParcel(parcel: Parcel): MultiColor {
                return MultiColor(parcel)
            }

            override fun newArray(size: Int): Array<MultiColor?> {
                return arrayOfNulls(size)
            }
        }
    }

    // Rebuilds a project by reading each field in the order `writeToParcel` wrote it. Each
    // nullable object or Boolean is preceded by an int flag, where 0 means null. For example, a
    // written `deleted` of true appears as 1,1 and reads back as true, while null appears as a
    // single 0 and reads back as null. The `version` value is read with a non-null assertion
    // because the property is non-nullable. Defaults such as `Creator()` do not apply here: a 0
    // flag yields null.
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else Counters(parcel),
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Creator.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else LastUpdatedBy.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else MultiColor(parcel),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else Timestamp.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else ArrayList<TagsDetail>().apply {
            // The count written after the presence flag decides how many `TagsDetail` records are
            // read. A flag of 1 with a count of 0 gives an empty list, not null.
            repeat(parcel.readInt()) {
                add(TagsDetail.CREATOR.createFromParcel(parcel))
            }
        },
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else ArrayList<UsersDetail>().apply {
            // Same scheme as `tagsDetails`: a presence flag, then a count, then that many
            // `UsersDetail` records.
            repeat(parcel.readInt()) {
                add(UsersDetail.CREATOR.createFromParcel(parcel))
            }
        },
        if (parcel.readInt() == 0) null else LinkedHashMap<String, Boolean>().apply {
            // Each entry is a key string followed by an int, where nonzero means true.
            // `LinkedHashMap` keeps the entries in the order they were written.
            repeat(parcel.readInt()) {
                put(parcel.readString()!!, parcel.readInt() != 0)
            }
        },
        if (parcel.readInt() == 0) null else ArrayList<TaskStatus>().apply {
            // Reads `TaskStatus` entries last, because `writeToParcel` writes `taskStatuses` last.
            repeat(parcel.readInt()) {
                add(TaskStatus.CREATOR.createFromParcel(parcel))
            }
        }
    ) {
    }

    // Writes every field in constructor order, so any added or reordered property must be changed
    // in both places. Strings and string lists are written raw because `Parcel` encodes their
    // nulls. Other nullable values get a 1 flag followed by the value, or a lone 0 when null.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentId)
        parcel.writeString(version)
        parcel.writeString(color)
        // Nested parcelables are written inline rather than through `writeParcelable`, so no class
        // name precedes them. The reader therefore calls each type's constructor or `CREATOR`
        // directly.
        counters?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        createdDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        creator?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        // Nullable Booleans take two ints when present (a flag, then 1 or 0) and one int when
        // null.
        deleted?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        endDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        maxStartDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        minEndDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        lastUpdated?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        lastUpdatedBy?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        minShrinkDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        multiColor?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(name)
        isProjectProcessing?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(nameLowerCase)
        parcel.writeString(projectDescription)
        duplicationInProgress?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        startDate?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(status)
        // `writeStringList` records the list length, or -1 for null, and `createStringArrayList`
        // reads that length back, so `tags` needs no separate flag.
        parcel.writeStringList(tags)
        // For two details this writes 1, then 2, then both records; an empty list writes 1, 0.
        tagsDetails?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { detail -> detail.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        parcel.writeStringList(users)
        usersDetails?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { detail -> detail.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
        // Writes the size and then key/value pairs in the map's iteration order, which the reader
        // restores into a `LinkedHashMap`.
        tagsMap?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeInt(if (value) 1 else 0)
            }
        } ?: parcel.writeInt(0)
        // Same flag, count and items layout as the other detail lists.
        taskStatuses?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { status -> status.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
    }

    // Returns 0 because no field holds a file descriptor.
    override fun describeContents(): Int {
        return 0
    }

    // Android uses `createFromParcel` to rebuild a `Projects` from an Intent or Bundle, delegating
    // to the parcel constructor above.
    companion object CREATOR : Parcelable.Creator<Projects> {
        override fun createFromParcel(parcel: Parcel): Projects {
            return Projects(parcel)
        }

        override fun newArray(size: Int): Array<Projects?> {
            return arrayOfNulls(size)
        }
    }
}
