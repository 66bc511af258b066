/*
 * Defines the Firestore task document model and lets it be passed between Android components as a
 * Parcelable. Firestore fills the public properties by name, skips unknown fields, assigns the
 * document id and, where a @ServerTimestamp field is null on write, fills in a server time. Parcel
 * data carries no field names, so the Parcel constructor and writeToParcel must visit the fields
 * in exactly the same order. Nullable objects, booleans, detail lists and maps are preceded by an
 * int presence flag (1 or 0), while strings and plain string lists rely on Parcel's own null
 * handling. The nested AssigneesDetail and Project types follow the same pattern and are written
 * inline inside the task's parcel.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * which Firestore's reflection-based mapping needs. Document fields with no matching property are
 * ignored rather than reported.
 */
@IgnoreExtraProperties
data class Tasks(
    @DocumentId var documentId: String? = null,
    var assignees: List<String>? = emptyList(),
    var assigneesDetails: List<AssigneesDetail>? = emptyList(),
    @get:PropertyName("assigneesMap")
    var assigneesMap: Map<String, Boolean>? = emptyMap(),
    var closed: Boolean? = null,
    @ServerTimestamp
    var createdDate: com.google.firebase.Timestamp? = null,
    var creator: mobi.calrono.app.systemapps.projectsandtasks.models.Creator? =
        mobi.calrono.app.systemapps.projectsandtasks.models.Creator(),
    var deleted: Boolean? = null,
    var endDate: Timestamp? = null,
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var name: String? = null,
    var priority: Long = 1,
    var project: Project? = Project(),
    var projectMembers: List<String>? = emptyList(),
    var projectMembersDetails: List<UsersDetail>? = emptyList(),
    var statusMap: TaskStatus? = TaskStatus(),
    var tags: List<String>? = emptyList(),
    var tagsDetails: List<TagsDetail>?=emptyList(),


    var taskDescription: String? = null,
    var version: String? = "3.0",
    var tagsMap: Map<String, Boolean>? = emptyMap()
) : Parcelable {
    /**
     * Reads fields back in the order writeToParcel wrote them, and each argument consumes its
     * bytes before the next one starts. Adding, removing or reordering a field here without the
     * same change in writeToParcel shifts every later read. Kotlin evaluates arguments left to
     * right, which keeps each flag read directly in front of its value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArrayList(),
        if(parcel.readInt()!=0)
            List(parcel.readInt()){AssigneesDetail.CREATOR.createFromParcel(parcel)}
        else null,
        if(parcel.readInt()!=0)
            mutableMapOf<String, Boolean>().apply {
                // The size follows the presence flag already consumed by the if condition; for
                // example, the map {a=true} arrives as 1, 1, "a", 1.
                val size = parcel.readInt()
                repeat(size) {
                    // The writer takes keys from a Map<String, Boolean>, so they are non-null and
                    // the !! holds for data it produced. Any nonzero value int means true.
                    put(parcel.readString()!!, parcel.readInt()!=0)
                }
            }
        else null,
        when(parcel.readInt())
        {
            // Flag 0 means closed was null; any other flag means a second int follows, holding 1
            // for true or 0 for false.
            0->null
            else-> parcel.readInt()!=0
        },
        when (parcel.readInt()) {
            // Timestamp is itself Parcelable, so its CREATOR reads back exactly what
            // createdDate.writeToParcel wrote.
            0->null
            else -> (com.google.firebase.Timestamp.CREATOR.createFromParcel(parcel))
        },
        when (parcel.readInt()) {
            // Fully qualified because, inside Tasks, the bare name Creator resolves to the nested
            // Parcelable.Creator class declared below, not the model class.
            0->null
            else -> mobi.calrono.app.systemapps.projectsandtasks.models.Creator.CREATOR.createFromParcel(parcel)
        },
        when(parcel.readInt())
        {
            // deleted uses the same flag-then-value layout as closed.
            0->null
            else-> parcel.readInt()!=0
        },
        when (parcel.readInt()) {
            // endDate, and lastUpdated in the next branch, both use the same flag-then-Timestamp
            // layout as createdDate.
            0->null
            else -> (com.google.firebase.Timestamp.CREATOR.createFromParcel(parcel))
        },
        when (parcel.readInt()) {
            0->null
            else -> (com.google.firebase.Timestamp.CREATOR.createFromParcel(parcel))
        },
        when (parcel.readInt()) {
            0->null
            else -> LastUpdatedBy.CREATOR.createFromParcel(parcel)
        },
        parcel.readString(),
        parcel.readLong(),
        when (parcel.readInt()) {
            // The call after this branch reads projectMembers with createStringArrayList, which
            // needs no separate presence flag.
            0 -> null
            else -> Project.CREATOR.createFromParcel(parcel)
        },   parcel.createStringArrayList(),
        if(parcel.readInt()!=0)
            List(parcel.readInt()){UsersDetail.CREATOR.createFromParcel(parcel)}
        else null,
        when (parcel.readInt()) {
            0 -> null
            else -> TaskStatus.CREATOR.createFromParcel(parcel)
        },
        parcel.createStringArrayList(),
        if(parcel.readInt()!=0)
            List(parcel.readInt()){TagsDetail.CREATOR.createFromParcel(parcel)}
        else null,
        parcel.readString(),
        parcel.readString(),
        if(parcel.readInt()!=0)
            mutableMapOf<String, Boolean>().apply {
                // tagsMap is the last field written, so its entries are the final data in a Tasks
                // record.
                val size = parcel.readInt()
                repeat(size) {
                    put(parcel.readString()!!, parcel.readInt()!=0)
                }
            }
        else null
    )

    /**
     * Writes every field in the constructor's order. The flags argument is not consulted, and
     * nested objects are always written with 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentId)
        parcel.writeStringList(assignees)
        // A detail list is written as 1, the count, then each item's own fields; null becomes a
        // single 0. For example, two assignees write 1, 2, then two AssigneesDetail records back
        // to back.
        if (assigneesDetails != null) {
            parcel.writeInt(1)
            // The count and the loop both use this one list, so the number of records written
            // matches the size the reader loops over.
            val assigneesdetails_list = assigneesDetails!!.toList()
            parcel.writeInt(assigneesdetails_list.size)
            for (_assigneesDetail in assigneesdetails_list) {
                _assigneesDetail.writeToParcel(parcel, 0)
            }
        }else{
            parcel.writeInt(0)
        }
        if (assigneesMap != null) {
            parcel.writeInt(1)
            parcel.writeInt(assigneesMap!!.size)
            for ((key, value) in assigneesMap!!) {
                parcel.writeString(key)
                parcel.writeInt(if (value) 1 else 0)
            }
        }else {
            parcel.writeInt(0)
        }
        // closed = true writes 1, 1; false writes 1, 0; null writes only 0. This lets the reader
        // tell null apart from false.
        if (closed != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (closed!!) 1 else 0)
        }else{
            parcel.writeInt(0)
        }
        if (createdDate != null) {
            parcel.writeInt(1)
            createdDate!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        // creator defaults to an empty Creator model, so the null branch is reached only when the
        // property is set to null explicitly.
        if (creator != null) {
            parcel.writeInt(1)
            creator!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (deleted != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (deleted!!) 1 else 0)
        }else{
            parcel.writeInt(0)
        }
        if (endDate != null) {
            parcel.writeInt(1)
            endDate!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (lastUpdated != null) {
            parcel.writeInt(1)
            lastUpdated!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (lastUpdatedBy != null) {
            parcel.writeInt(1)
            lastUpdatedBy!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // name goes through writeString, which encodes null itself, so it needs no flag. priority
        // is a non-null Long and is written raw.
        parcel.writeString(name)
        parcel.writeLong(priority)
        if (project != null) {
            parcel.writeInt(1)
            project!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // writeStringList encodes null on its own, matching createStringArrayList in the
        // constructor.
        parcel.writeStringList(projectMembers)
        if (projectMembersDetails != null) {
            parcel.writeInt(1)
            val projectMembersdetails_list = projectMembersDetails!!.toList()
            parcel.writeInt(projectMembersdetails_list.size)
            for (_projectMembersDetail in projectMembersdetails_list) {
                _projectMembersDetail.writeToParcel(parcel, 0)
            }
        }else{
            parcel.writeInt(0)
        }
        if (statusMap != null) {
            parcel.writeInt(1)
            statusMap!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeStringList(tags)
        if (tagsDetails != null) {
            parcel.writeInt(1)
            val tagsdetails_list = tagsDetails!!.toList()
            parcel.writeInt(tagsdetails_list.size)
            for (_tagsDetail in tagsdetails_list) {
                _tagsDetail.writeToParcel(parcel, 0)
            }
        }else{
            parcel.writeInt(0)
        }



        parcel.writeString(taskDescription)
        parcel.writeString(version)
        // tagsMap uses the same flag, size, key and value layout as assigneesMap.
        if (tagsMap != null) {
            parcel.writeInt(1)
            parcel.writeInt(tagsMap!!.size)
            for ((key, value) in tagsMap!!) {
                parcel.writeString(key)
                parcel.writeInt(if (value) 1 else 0)
            }
        }else{
            parcel.writeInt(0)
        }
    }

    /**
     * Returns 0 because no file descriptors are written, so there are no special content flags to
     * report.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named Creator, which hides the model class of the same name inside Tasks. This is why the
     * creator property and its reader use the full package name.
     */
    class Creator : Parcelable.Creator<Tasks> {
        override fun createFromParcel(parcel: Parcel): Tasks {
            return Tasks(parcel)
        }

        override fun newArray(size: Int): Array<Tasks?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tasks> = Creator()
    }

    /**
     * An assignee snapshot embedded in a task. Its parcel form is six values with no presence
     * flags, because each is a string or string list that Parcel encodes with null itself.
     */
    @IgnoreExtraProperties
    data class AssigneesDetail (
        var id: String? = null,
        var name: String? = null,
        var phoneNumber: String? = null,
        var photoUrl: String? = null,
        var picColor: String? = null,
        var designations: List<String>? = emptyList()
    ):Parcelable {
        /**
         * The order is id, name, phoneNumber, photoUrl, picColor, designations, and it must mirror
         * writeToParcel below.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(phoneNumber)
            parcel.writeString(photoUrl)
            parcel.writeString(picColor)
            parcel.writeStringList(designations)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Naming the companion CREATOR gives AssigneesDetail the static CREATOR field Android
         * expects. It also lets the Tasks constructor call
         * AssigneesDetail.CREATOR.createFromParcel directly.
         */
        companion object CREATOR : Parcelable.Creator<AssigneesDetail> {
            override fun createFromParcel(parcel: Parcel): AssigneesDetail {
                return AssigneesDetail(parcel)
            }

            override fun newArray(size: Int): Array<AssigneesDetail?> {
                return arrayOfNulls(size)
            }
        }


    }

    /**
     * A project reference embedded in a task, parcelled as three nullable strings in the order id,
     * name, status.
     */
    @IgnoreExtraProperties
    data class Project(
        var id: String? = null,
        var name: String? = null,
        var status: String? = null
    ):Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(status)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * As with AssigneesDetail, the companion's name provides the static CREATOR field that the
         * Tasks constructor uses to read the project record.
         */
        companion object CREATOR : Parcelable.Creator<Project> {
            override fun createFromParcel(parcel: Parcel): Project {
                return Project(parcel)
            }

            override fun newArray(size: Int): Array<Project?> {
                return arrayOfNulls(size)
            }
        }
    }
}
