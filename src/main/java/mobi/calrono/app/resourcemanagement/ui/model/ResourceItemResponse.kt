/*
 * Gson model of a resource list response: a top-level envelope with a list of resources, each
 * resource carrying its bookable time slots. Each ResourceResult is built by
 * ResourceResultGsonAdapter, named in its @JsonAdapter, rather than by Gson's reflection, and it
 * also keeps the full source object. Equality, hashing and toString are value-based at all three
 * levels.
 */
package mobi.calrono.app.resourcemanagement.ui.model

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class ResourceItemResponse {
    /**
     * Private fields are still filled by Gson through reflection. They only take part in equals,
     * hashCode and toString.
     */
    @SerializedName("accountId")
    private var accountId: String? = null

    @SerializedName("result")
    var result: List<ResourceResult>? = null
        /**
         * The private setter leaves the value assignable only by Gson and this class.
         */
        private set

    @SerializedName("success")
    var success: Boolean = false
        private set

    @SerializedName("total")
    private var total = 0

    @SerializedName("userId")
    private var userId: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return if (other is ResourceItemResponse) {
            // Comparing the result lists runs ResourceResult.equals element by element, in order.
            accountId == other.accountId && result == other.result && success == other.success && total == other.total && userId == other.userId
        } else false
    }

    override fun hashCode(): Int {
        // Kotlin's hashCode on a null nullable receiver returns 0, so null ids hash without a
        // check.
        var result1 = accountId.hashCode()
        result1 = 31 * result1 + result.hashCode()
        result1 = 31 * result1 + if (success) 1 else 0
        result1 = 31 * result1 + total
        result1 = 31 * result1 + userId.hashCode()
        return result1
    }

    override fun toString(): String {
        return "ResourceItemResponse(accountId=$accountId, resourceResult=$result, success=$success, total=$total, userId=$userId)"
    }

    @JsonAdapter(ResourceResultGsonAdapter::class)
    class ResourceResult(
        @SerializedName("cover_pic")
        private val coverPic: String?,
        @SerializedName("deactivate")
        private val deactivate: Boolean?,
        @SerializedName("employee_id")
        private val employeeId: String?,
        @SerializedName("_id")
        val id: String,
        @SerializedName("pic_color")
        private val picColor: String?,
        @SerializedName("name")
        private val name: String?,
        @SerializedName("sequence")
        private val sequence: String?,
        @SerializedName("slots")
        val slots: List<Slot>,
        @SerializedName("template")
        private val template: Int?,
        @SerializedName("type")
        private val type: String?,
        val jsonObject: JSONObject
    ) {


        /**
         * JSONObject does not override equals or hashCode. Two results are therefore equal only
         * when they share the same jsonObject instance.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            return if (other is ResourceResult) {
                coverPic == other.coverPic && deactivate == other.deactivate && employeeId == other.employeeId && id == other.id && picColor == other.picColor && name == other.name && sequence == other.sequence && slots == other.slots && template == other.template && type == other.type && jsonObject == other.jsonObject
            } else false
        }

        override fun hashCode(): Int {
            // Nullable fields hash to 0 when null, through Kotlin's hashCode on a nullable
            // receiver.
            var result = coverPic.hashCode()
            result = 31 * result + deactivate.hashCode()
            result = 31 * result + employeeId.hashCode()
            result = 31 * result + id.hashCode()
            result = 31 * result + picColor.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + sequence.hashCode()
            result = 31 * result + slots.hashCode()
            result = 31 * result + template.hashCode()
            result = 31 * result + type.hashCode()
            result = 31 * result + jsonObject.hashCode()
            return result
        }

        override fun toString(): String {
            return "ResourceResult(coverPic=$coverPic, deactivate=$deactivate, employeeId=$employeeId, id=$id, picColor=$picColor, name=$name, sequence=$sequence, slots=$slots, template=$template, type=$type, jsonObject=$jsonObject)"
        }

        /**
         * Slots are read by Gson's reflection. Their from/to equality is what
         * ResourceSlotAdapter's contains, remove and indexOf match on.
         */
        class Slot {
            @SerializedName("from")
            var from: String = ""
                private set

            @SerializedName("to")
            var to: String = ""
                private set

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                return if (other is Slot) {
                    from == other.from && to == other.to
                } else false
            }

            override fun hashCode(): Int {
                var result = from.hashCode()
                result = 31 * result + to.hashCode()
                return result
            }

            override fun toString(): String {
                return "Slot(from=$from, to=$to)"
            }
        }
    }

}
