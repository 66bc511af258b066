/*
 * Models a user record that Firestore fills from a document, with nested task counters and a
 * manager summary, and that Android can pass between components as a Parcelable. The document ID
 * goes into documentId, and fields with no matching property are ignored. Writing and reading a
 * parcel must follow the same field order in writeToParcel and Creator.createFromParcel. Nullable
 * non-string values are written as an int flag (1 present, 0 null), followed by the value only
 * when it is present. Nested Counters and Manager objects are written inline by their own
 * writeToParcel and read back through their CREATOR.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
data class UserNew(

    @DocumentId
    var documentId: String? = null,
    var ancestors: List<String>? = listOf(),
    var counters: Counters? = Counters(),
    var deleted: Boolean? = null,
    var designations: List<String>? = listOf(),
    var email: String? = null,
    @get:PropertyName("isManager") @set:PropertyName("isManager") var isHeManager: Boolean? = false,
    var manager: Manager? = Manager(),
    var name: String? = null,
    var phoneNumber: String? = null,
    var photoUrl: String? = null,
    var picColor: String? = null,
    var uid: String? = null,
    var version: String? = "2.0"

) : Parcelable {

    /**
     * Joins the fields with spaces and prints only the sizes of the two lists, so an absent list
     * shows as "null".
     */
    override fun toString(): String {
        return "${email} ${name} ${phoneNumber} ${photoUrl} ${deleted} ${isHeManager}${picColor} ${uid} ${" "}${designations?.size}${" "}${ancestors?.size}"
    }

    /**
     * Default values give Firestore a no-argument constructor to fill. Each count may still come
     * back null if the document stores null.
     */
    @IgnoreExtraProperties
    data class Counters(
        var closedTasksCount: Int? = 0,
        var openedTasksCount: Int? = 0,
        var projectsCount: Int? = 0,
        var tasksCount: Int? = 0,
        var yetToStartTasksCount: Int? = 0
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Each count is written as a presence flag, then the value when non-null. For example,
         * closedTasksCount=5 with the other four null writes the ints 1,5,0,0,0,0. A null count
         * costs one int and a set count costs two.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            when {
                closedTasksCount != null -> {
                    parcel.writeInt(1)
                    parcel.writeInt(closedTasksCount!!)
                }
                else -> {
                    parcel.writeInt(0)
                }
            }
            when {
                openedTasksCount != null -> {
                    parcel.writeInt(1)
                    parcel.writeInt(openedTasksCount!!)
                }
                else -> {
                    parcel.writeInt(0)
                }
            }
            when {
                projectsCount != null -> {
                    parcel.writeInt(1)
                    parcel.writeInt(projectsCount!!)
                }
                else -> {
                    parcel.writeInt(0)
                }
            }
            when {
                tasksCount != null -> {
                    parcel.writeInt(1)
                    parcel.writeInt(tasksCount!!)
                }
                else -> {
                    parcel.writeInt(0)
                }
            }
            when {
                yetToStartTasksCount != null -> {
                    parcel.writeInt(1)
                    parcel.writeInt(yetToStartTasksCount!!)
                }
                else -> {
                    parcel.writeInt(0)
                }
            }
        }

        class Creator : Parcelable.Creator<Counters> {
            override fun createFromParcel(parcel: Parcel): Counters {
                // Reads the five flag/value pairs in the order writeToParcel wrote them. A flag of
                // 0 means no value int follows, so the next readInt is the next field's flag. Any
                // non-zero flag is treated as present.
                return Counters(
                    closedTasksCount = when (parcel.readInt()) {
                        0 -> null
                        else -> {
                            parcel.readInt()
                        }
                    },
                    openedTasksCount = when (parcel.readInt()) {
                        0 -> null
                        else -> {
                            parcel.readInt()
                        }
                    },
                    projectsCount = when (parcel.readInt()) {
                        0 -> null
                        else -> {
                            parcel.readInt()
                        }
                    },
                    tasksCount = when (parcel.readInt()) {
                        0 -> null
                        else -> {
                            parcel.readInt()
                        }
                    },
                    yetToStartTasksCount = when (parcel.readInt()) {
                        0 -> null
                        else -> {
                            parcel.readInt()
                        }
                    }
                )
            }

            /**
             * Gives the platform an empty, null-filled array for bulk unparcelling.
             */
            override fun newArray(size: Int): Array<Counters?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Counters> = Creator()
        }
    }

    /**
     * Holds a short copy of a manager's fields inside the user document, not a reference to a
     * separate user.
     */
    @IgnoreExtraProperties
    data class Manager(
        var designations: List<String>? = listOf(),
        var id: String? = null,
        var name: String? = null,
        var photoUrl: String? = null
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes fields with no flags, because Parcel's string and string-list methods record null
         * themselves. The order here must match createFromParcel below.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(designations)
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(photoUrl)
        }

        class Creator : Parcelable.Creator<Manager> {
            /**
             * A list written as null comes back as null, not as the empty default.
             */
            override fun createFromParcel(parcel: Parcel): Manager {
                return Manager(
                    designations = parcel.createStringArrayList(),
                    id = parcel.readString(),
                    name = parcel.readString(),
                    photoUrl = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Manager?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Manager> = Creator()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Written in constructor-parameter order. Strings and string lists go in directly, while the
     * nested objects and Booleans use the 1/0 presence flag.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentId)
        parcel.writeStringList(ancestors)
        when {
            counters != null -> {
                parcel.writeInt(1)
                // Passes the same parcel so the five counter pairs follow the flag inline.
                // Counters.CREATOR must read them at exactly this point.
                counters?.writeToParcel(parcel, 0)
            }
            else -> {
                parcel.writeInt(0)
            }
        }
        when {
            // A Boolean takes two ints when set: true writes 1,1, false writes 1,0, and null
            // writes only 0.
            deleted != null -> {
                parcel.writeInt(1)
                parcel.writeInt(if (deleted!!) 1 else 0)
            }
            else -> {
                parcel.writeInt(0)
            }
        }
        parcel.writeStringList(designations)
        parcel.writeString(email)
        when {
            // The Kotlin name isHeManager is stored in Firestore as "isManager" through the
            // annotated getter and setter. Parcelling uses position, not that name.
            isHeManager != null -> {
                parcel.writeInt(1)
                parcel.writeInt(if (isHeManager!!) 1 else 0)
            }
            else -> {
                parcel.writeInt(0)
            }
        }
        when {
            manager != null -> {
                parcel.writeInt(1)
                // Writes the four manager fields right after the flag.
                manager?.writeToParcel(parcel, 0)
            }
            else -> {
                parcel.writeInt(0)
            }
        }
        parcel.writeString(name)
        parcel.writeString(phoneNumber)
        parcel.writeString(photoUrl)
        parcel.writeString(picColor)
        parcel.writeString(uid)
        // version is written last, so it is also read last.
        parcel.writeString(version)
    }

    class Creator : Parcelable.Creator<UserNew> {
        /**
         * Mirrors writeToParcel step for step. Each flag is read first, and its nested object or
         * Boolean value is read only when the flag is not 0. If one field were added to only one
         * side, every later field would be read from the wrong position.
         */
        override fun createFromParcel(parcel: Parcel): UserNew {
            return UserNew(
                documentId = parcel.readString(),
                ancestors = parcel.createStringArrayList(),
                counters = when (parcel.readInt()) { 0 -> null else -> Counters.CREATOR.createFromParcel(parcel)
                },
                deleted = when (parcel.readInt()) { 0 -> null else -> parcel.readInt() != 0
                },
                designations = parcel.createStringArrayList(),
                email = parcel.readString(),
                isHeManager = when (parcel.readInt()) {
                    // A flag of 0 restores null rather than the constructor default of false.
                    0 -> null
                    else -> parcel.readInt() != 0
                },
                manager = when (parcel.readInt()) {
                    // A 0 flag gives a null manager, not the default empty Manager().
                    0 -> null
                    else -> Manager.CREATOR.createFromParcel(parcel)
                },
                name = parcel.readString(),
                phoneNumber = parcel.readString(),
                photoUrl = parcel.readString(),
                picColor = parcel.readString(),
                uid = parcel.readString(),
                version = parcel.readString()
            )
        }

        /**
         * Called when an array of users is unparcelled. Its slots are filled afterwards.
         */
        override fun newArray(size: Int): Array<UserNew?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Exposed as a static CREATOR field so Android can rebuild UserNew from a parcel.
     */
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserNew> = Creator()
    }
}
