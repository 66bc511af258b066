/*
 * Maps a scheduling-related record from JSON with Gson and moves it between Android components as
 * a Parcelable. Gson fills each constructor property from the key named in its SerializedName
 * annotation. The outer writeToParcel writes its fields one after another and writes the three
 * nested types inline, and the private Parcel constructor reads them back in the same order, so
 * the two lists must change together. Each class compares and hashes all of its constructor
 * properties, so two copies restored from a Parcel compare equal.
 */
package mobi.calrono.app.resourcemanagement

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import mobi.calrono.app.resourcemanagement.ui.model.AnyToStringGsonAdapter

/**
 * Most properties are private, so outside code sees only the date-range, view-type, date-pick and
 * time-slot values; the private ones still count in equals, hashCode, toString and the Parcel
 * format.
 */
class ResourceManagementAppSchema(
    @SerializedName("appid") private val appId: String?,
    @SerializedName("dateRangeSettings") val dateRangeSettings: Boolean,
    @SerializedName("defaultViewType") val defaultViewType: String,
    @SerializedName("demised") private val demised: Boolean?,
    @SerializedName("hasDependentData") private val hasDependentData: Boolean?,
    @SerializedName("_id") private val recordId: String?,
    @SerializedName("lbl") private val lbl: String?,
    @SerializedName("pageid") private val pageId: String?,
    @SerializedName("pick_summary_fields_objs") private val pickSummaryFieldsObjs: Boolean?,
    @SerializedName("placeholder") private val placeholder: String?,
    @SerializedName("prefix_id") private val prefixId: String?,
    @SerializedName("required") private val required: Boolean?,
    @SerializedName("showTimeSlot") val showTimeSlot: Boolean?,
    @SerializedName("stage_id") private val stageId: String?,
    @SerializedName("dateRangeSettingsConditions") val dateRangeSettingsConditions: HashMap<String, String>?,
    @SerializedName("datePickType") val datePickType: DatePickType,
    @SerializedName("timeSlotAvailability") val timeSlotAvailability: TimeSlotAvailability?,
    @SerializedName("timeSlotSettings") val timeSlotSettings: TimeSlotSettings?,
    @SerializedName("type") private val type: String?
): Parcelable {

    /**
     * Reads each value in exactly the order writeToParcel writes it. A nullable Boolean takes two
     * ints, a presence flag and then the value: demised = false arrives as 1, 0 and becomes false,
     * while null arrives as a single 0 and no second int is read. defaultViewType uses !! because
     * the writer always writes it as a non-null string.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString()!!,
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        parcel.readString(),
        if (parcel.readInt() != 0) {
            // The count is read first and counted down to zero, reading a key then a value each
            // pass; with size 2 the loop reads four strings. orEmpty turns any null key or value
            // into an empty string, and a repeated key would overwrite the earlier entry.
            var size: Int = parcel.readInt()
            HashMap<String, String>(size).apply {
                while ((size != 0)) {
                    put(parcel.readString().orEmpty(), parcel.readString().orEmpty())
                    size--
                }
            }
        } else null,
        DatePickType.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() != 0) TimeSlotAvailability.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) TimeSlotSettings.CREATOR.createFromParcel(parcel) else null,
        parcel.readString()
    )

    /**
     * Returns 0 because none of the written values is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are preceded by a presence flag (1 = present, 0 = null)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order below is the Parcel format; adding, removing or reordering a line needs
        // the same change in the Parcel constructor, or every later value is read from the wrong
        // position.
        parcel.writeString(appId)
        parcel.writeInt(if (dateRangeSettings) 1 else 0)
        parcel.writeString(defaultViewType)
        // also is used only to work on the nullable value; its return value is discarded, and the
        // flag-then-value pattern here matches the reader's two-int branch.
        demised.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
            else parcel.writeInt(0)
        }
        hasDependentData.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
            else parcel.writeInt(0)
        }
        parcel.writeString(recordId)
        parcel.writeString(lbl)
        parcel.writeString(pageId)
        pickSummaryFieldsObjs.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
            else parcel.writeInt(0)
        }
        parcel.writeString(placeholder)
        parcel.writeString(prefixId)
        required.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
            else parcel.writeInt(0)
        }
        showTimeSlot.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(if (it) 1 else 0)
            }
            else parcel.writeInt(0)
        }
        parcel.writeString(stageId)
        // Written as flag 1, entry count, then key/value pairs in HashMap iteration order; the
        // pair order does not matter because the reader puts them back into a new HashMap.
        dateRangeSettingsConditions.also {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                for ((key, value) in it) {
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            } else parcel.writeInt(0)
        }
        // Written with no presence flag because the property is non-null, so the reader calls
        // DatePickType.CREATOR directly at this position.
        datePickType.writeToParcel(parcel, 0)
        // A flag of 1 is followed by the nested object's own fields. The reader checks the same
        // flag before calling TimeSlotAvailability.CREATOR, which keeps both sides in step when
        // the value is null.
        timeSlotAvailability.also {
            if (it!= null) {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }
        timeSlotSettings.also {
            if (it!= null) {
                parcel.writeInt(1)
                it.writeToParcel(parcel, 0)
            } else {
                parcel.writeInt(0)
            }
        }
        // type is the last value written and must stay the last value read in the Parcel
        // constructor.
        parcel.writeString(type)
    }

    /**
     * Includes the private properties, so the output shows every value that equals compares.
     */
    override fun toString(): String {
        return "ResourceManagementAppSchema(appid=$appId, dateRangeSettings=$dateRangeSettings, defaultViewType=$defaultViewType, demised=$demised, hasDependentData=$hasDependentData, id=$recordId, lbl=$lbl, pageid=$pageId, pickSummaryFieldsObjs=$pickSummaryFieldsObjs, placeholder=$placeholder, prefixId=$prefixId, required=$required, showTimeSlot=$showTimeSlot, stageId=$stageId, dateRangeSettingsConditions=$dateRangeSettingsConditions, datePickType=$datePickType, timeSlotAvailability=$timeSlotAvailability, timeSlotSettings=$timeSlotSettings, type=$type)"
    }

    /**
     * Combines every property equals compares, using the usual 31-multiplier sum, so equal objects
     * get equal hashes. A null contributes 0 and dateRangeSettings contributes 1 or 0: with appId
     * null and dateRangeSettings true the first two steps give 0 and then 31 * 0 + 1 = 1. Int
     * overflow wraps silently, which is harmless for a hash.
     */
    override fun hashCode(): Int {
        var result = appId?.hashCode() ?: 0
        result = 31 * result + (if (dateRangeSettings) 1 else 0)
        result = 31 * result + defaultViewType.hashCode()
        result = 31 * result + (demised?.hashCode() ?: 0)
        result = 31 * result + (hasDependentData?.hashCode() ?: 0)
        result = 31 * result + (recordId?.hashCode() ?: 0)
        result = 31 * result + (lbl?.hashCode() ?: 0)
        result = 31 * result + (pageId?.hashCode() ?: 0)
        result = 31 * result + (pickSummaryFieldsObjs?.hashCode() ?: 0)
        result = 31 * result + (placeholder?.hashCode() ?: 0)
        result = 31 * result + (prefixId?.hashCode() ?: 0)
        result = 31 * result + (required?.hashCode() ?: 0)
        result = 31 * result + (showTimeSlot?.hashCode() ?: 0)
        result = 31 * result + (stageId?.hashCode() ?: 0)
        result = 31 * result + (dateRangeSettingsConditions?.hashCode() ?: 0)
        result = 31 * result + datePickType.hashCode()
        result = 31 * result + (timeSlotAvailability?.hashCode() ?: 0)
        result = 31 * result + (timeSlotSettings?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    /**
     * Compares property by property and stops at the first mismatch. The map is compared by its
     * entries and the nested types by their own equals, so contents matter and identity does not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResourceManagementAppSchema) return false

        if (appId != other.appId) return false
        if (dateRangeSettings != other.dateRangeSettings) return false
        if (defaultViewType != other.defaultViewType) return false
        if (demised != other.demised) return false
        if (hasDependentData != other.hasDependentData) return false
        if (recordId != other.recordId) return false
        if (lbl != other.lbl) return false
        if (pageId != other.pageId) return false
        if (pickSummaryFieldsObjs != other.pickSummaryFieldsObjs) return false
        if (placeholder != other.placeholder) return false
        if (prefixId != other.prefixId) return false
        if (required != other.required) return false
        if (showTimeSlot != other.showTimeSlot) return false
        if (stageId != other.stageId) return false
        if (dateRangeSettingsConditions != other.dateRangeSettingsConditions) return false
        if (datePickType != other.datePickType) return false
        if (timeSlotAvailability != other.timeSlotAvailability) return false
        if (timeSlotSettings != other.timeSlotSettings) return false
        if (type != other.type) return false

        return true
    }

    /**
     * Used by the Android framework through CREATOR; createFromParcel delegates to the private
     * constructor, and newArray returns an array of nulls for the caller to fill.
     */
    class ResourceManagementAppSchemaCreator : Parcelable.Creator<ResourceManagementAppSchema> {
        override fun createFromParcel(parcel: Parcel): ResourceManagementAppSchema {
            return ResourceManagementAppSchema(parcel)
        }

        override fun newArray(size: Int): Array<ResourceManagementAppSchema?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResourceManagementAppSchema> = ResourceManagementAppSchemaCreator()
    }

    /**
     * Holds the date-pick settings; value passes through AnyToStringGsonAdapter when Gson reads or
     * writes it. valueType has no SerializedName annotation and can change after construction
     * through setValueType.
     */
    class DatePickType(@SerializedName("type") val type: String? = null,
                       @SerializedName("value") @JsonAdapter(AnyToStringGsonAdapter::class) var value: String? = null,
                       private var valueType: String? = null) : Parcelable {
        /**
         * Reads type, value and valueType in the order writeToParcel writes them; each may be null
         * because writeString and readString carry nulls.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(type)
            parcel.writeString(value)
            parcel.writeString(valueType)
        }

        /**
         * Uses the same three properties as equals, with null counting as 0.
         */
        override fun hashCode(): Int {
            var result = type?.hashCode() ?: 0
            result = 31 * result + (value?.hashCode() ?: 0)
            result = 31 * result + (valueType?.hashCode() ?: 0)
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DatePickType) return false

            if (type != other.type) return false
            if (value != other.value) return false
            if (valueType != other.valueType) return false

            return true
        }

        /**
         * Changing valueType changes equals and hashCode, so an instance should not be mutated
         * while it is a key in a hash-based map or set.
         */
        fun setValueType(valueType: String?) {
            this.valueType = valueType
        }

        override fun toString(): String {
            return "DatePickType(type=$type, value=$value, valueType=$valueType)"
        }

        /**
         * Delegates to the private Parcel constructor; newArray returns an array of nulls.
         */
        class DatePickTypeCreator : Parcelable.Creator<DatePickType> {
            override fun createFromParcel(parcel: Parcel): DatePickType {
                return DatePickType(parcel)
            }

            override fun newArray(size: Int): Array<DatePickType?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            /**
             * Static CREATOR field, as required for Parcelable classes.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<DatePickType> = DatePickTypeCreator()
        }
    }

    /**
     * Time-slot settings; duration passes through AnyToStringGsonAdapter and can be reassigned,
     * and format defaults to an empty string when this constructor is called without it.
     */
    class TimeSlotSettings(@SerializedName("duration") @JsonAdapter(AnyToStringGsonAdapter::class) var duration: String? = null,
                           @SerializedName("format") val format: String = "",
                           @SerializedName("type") val type: String? = null) : Parcelable {
        /**
         * Reads duration, format and type in write order; format uses !! because the writer only
         * writes this non-null property.
         */
        private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString()!!, parcel.readString())

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(duration)
            parcel.writeString(format)
            parcel.writeString(type)
        }

        /**
         * Hashes the same three properties equals compares; format is non-null, so it needs no
         * null check.
         */
        override fun hashCode(): Int {
            var result = duration?.hashCode() ?: 0
            result = 31 * result + format.hashCode()
            result = 31 * result + (type?.hashCode() ?: 0)
            return result
        }

        /**
         * Equal only when duration, format and type all match; a null duration equals only another
         * null.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TimeSlotSettings) return false

            if (duration != other.duration) return false
            if (format != other.format) return false
            if (type != other.type) return false

            return true
        }

        /**
         * Returns 0 because the fields are plain strings.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "TimeSlotSettings(duration=$duration, format=$format, type=$type)"
        }

        /**
         * Rebuilds instances through the private Parcel constructor; newArray returns an array of
         * nulls.
         */
        class TimeSlotSettingsCreator : Parcelable.Creator<TimeSlotSettings> {
            override fun createFromParcel(parcel: Parcel): TimeSlotSettings {
                return TimeSlotSettings(parcel)
            }

            override fun newArray(size: Int): Array<TimeSlotSettings?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<TimeSlotSettings> = TimeSlotSettingsCreator()
        }
    }

    /**
     * Time-slot availability window; timezone is private, but it is still written to the Parcel
     * and counted in equals and hashCode.
     */
    class TimeSlotAvailability(@SerializedName("from") val from: String? = null,
                               @SerializedName("timezone") private val timezone: String? = null,
                               @SerializedName("to") val to: String? = null,
                               @SerializedName("type") val type: String? = null) : Parcelable {
        /**
         * Reads from, timezone, to and type in the same order writeToParcel writes them.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        /**
         * This order is the format the Parcel constructor reads; all four values may be null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(from)
            parcel.writeString(timezone)
            parcel.writeString(to)
            parcel.writeString(type)
        }

        /**
         * Covers all four properties, matching equals, with null counting as 0.
         */
        override fun hashCode(): Int {
            var result = from?.hashCode() ?: 0
            result = 31 * result + (timezone?.hashCode() ?: 0)
            result = 31 * result + (to?.hashCode() ?: 0)
            result = 31 * result + (type?.hashCode() ?: 0)
            return result
        }

        /**
         * Compares all four strings in turn, so two windows that differ only in timezone are not
         * equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TimeSlotAvailability) return false

            if (from != other.from) return false
            if (timezone != other.timezone) return false
            if (to != other.to) return false
            if (type != other.type) return false

            return true
        }

        /**
         * Returns 0 because only strings are written.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun toString(): String {
            return "TimeSlotAvailability(from=$from, timezone=$timezone, to=$to, type=$type)"
        }

        /**
         * Used through CREATOR to rebuild an instance from a Parcel; newArray returns an array of
         * nulls.
         */
        class TimeSlotAvailabilityCreator : Parcelable.Creator<TimeSlotAvailability> {
            override fun createFromParcel(parcel: Parcel): TimeSlotAvailability {
                return TimeSlotAvailability(parcel)
            }

            override fun newArray(size: Int): Array<TimeSlotAvailability?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            /**
             * Static CREATOR field required by the Parcelable contract.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<TimeSlotAvailability> = TimeSlotAvailabilityCreator()
        }
    }
}
