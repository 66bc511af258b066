/*
 * Builds the JSON request bodies for service and resource bookings, and formats the booking dates,
 * times and durations shown to the user. buildServiceRequest turns a chosen date and its time
 * slots into UTC "booking_dates" plus a single-key "service_duration". buildBookingRequest later
 * reads that same single key back as the slot unit and length, then adds one booking per resource
 * (single page) or one combined booking (multi page). Every date-time string uses the "dd-MM-yyyy
 * HH:mm:ss" pattern in UTC. The parse and format helpers convert those strings back to the
 * device's default zone for display.
 */
package mobi.calrono.app.resourcemanagement

import com.google.gson.Gson
import mobi.calrono.app.resourcemanagement.ui.model.ResourceItemResponse.ResourceResult
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class BookingHelper {


    companion object {

        /**
         * Removes from the list the resources already selected on the pages before [currentPage].
         */
        fun excludeSelected(responseList: List<ResourceResult>, selectedResource:List<List<JSONObject>?>, currentPage: Int): List<ResourceResult> {
            // Works on a copy, so the caller's responseList is never changed; with currentPage 0
            // the copy is returned unfiltered.
            var localList: MutableList<ResourceResult> = ArrayList<ResourceResult>(responseList)
            if(currentPage != 0) {
                val it = localList.iterator()
                while (it.hasNext()) {
                    val result = it.next()
                    for (i in 0 until currentPage) {
                        // A result is dropped if any JSONObject on pages 0 through currentPage-1
                        // has an "_id" equal to result.id; null pages are skipped by the safe
                        // calls.
                        if (selectedResource[i]?.stream()?.filter { it.optString("_id") == result.id }
                                ?.findAny()?.isPresent == true) {
                            it.remove()
                            break
                        }
                    }
                }
            }
            return localList
        }

        /**
         * Produces a one-element array: a single booking holding the first selected resource of
         * each non-null page. Its slots come from the first non-null page only.
         */
        private fun buildMultiPageBookings(
            selectedResourcesWithSlots: List<List<JSONObject>?>,
            resourceTypeIdList: List<JSONObject>
        ): JSONArray {
            val bookings = JSONArray()
            val bookingObject = JSONObject()
            var slots = JSONArray()
            val resources = JSONArray()
            var resource: JSONObject
            var isSlotSelected = false

            // index pairs each page with resourceTypeIdList[index], so both lists must be in the
            // same page order; null pages add no resource but keep the pairing aligned.
            selectedResourcesWithSlots.forEachIndexed { index, resourceList ->
                if (resourceList != null) {
                    if (isSlotSelected.not()) {
                        // The slots array is read here, before attachMapping removes "slots" from
                        // that same object on the next step.
                        slots = resourceList[0].optJSONArray("slots")
                        isSlotSelected = true
                    }
                    resource = resourceList[0]
                    resources.put(attachMapping(resource, resourceTypeIdList[index]))
                }
            }
            bookingObject.put("resources", resources)
            bookingObject.put("slots", slots)
            bookings.put(bookingObject)
            return bookings
        }

        /**
         * Produces one booking per resource on page 0, each carrying that resource's own slots and
         * the single mapping resourceTypeIdList[0]; a null page yields an empty array.
         */
        private fun buildSinglePageBookings(
            selectedResourcesWithSlots: List<List<JSONObject>?>,
            resourceTypeIdList: List<JSONObject>
        ): JSONArray {
            val bookings = JSONArray()
            val pageResources = selectedResourcesWithSlots[0]
            val resourceMapping = resourceTypeIdList[0]
            for (resource in pageResources.orEmpty()) {
                val bookingObj = JSONObject()
                // Must run before attachMapping, which deletes "slots" from this object.
                bookingObj.put("slots", resource.optJSONArray("slots"))
                val resources = JSONArray()
                resources.put(attachMapping(resource, resourceMapping))
                bookingObj.put("resources", resources)
                bookings.put(bookingObj)
            }
            return bookings
        }

        /**
         * Creates a JSONObject with UTC start and end times from converted local date & time and duration.
         */
        private fun buildSlotRange(
            date: LocalDate,
            time: LocalTime,
            duration: Long,
            durationType: String
        ): JSONObject {
            // Reads date and time as wall-clock time in the system zone. For example, 10:00 in a
            // UTC+05:30 zone becomes 04:30 UTC, and with a duration of 30 "minute" the range is
            // 04:30:00 to 05:00:00 on the same UTC day.
            val utcStartTime = LocalDateTime.of(date, time).atZone(ZoneId.systemDefault())
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime()

            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            val start = formatter.format(utcStartTime)
            val end = formatter.format(addDuration(utcStartTime, duration, durationType))

            return JSONObject().apply {
                put("from", start)
                put("to", end)
            }
        }

        /**
         * Creates a JSONObject with UTC start and end date-time for a given local date and time range.
         */
        private fun buildDateRange(
            date: LocalDate,
            from: LocalTime,
            to: LocalTime
        ): JSONObject {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            // Both ends use the same date, so a "to" earlier than "from" is not moved to the next
            // day.
            fun toUtcString(time: LocalTime): String =
                formatter.format(
                    LocalDateTime.of(date, time)
                        .atZone(ZoneId.systemDefault())
                        .withZoneSameInstant(ZoneOffset.UTC)
                        .toLocalDateTime()
                )

            return JSONObject().apply {
                put("from", toUtcString(from))
                put("to", toUtcString(to))
            }
        }

        /**
         * Adds a time duration (seconds, minutes, or hours) to a LocalDateTime.
         */
        private fun addDuration(startTime: LocalDateTime, duration: Long, durationType: String): LocalDateTime {
            // Any unit other than "hour" or "minute" is treated as seconds.
            return when (durationType) {
                "hour" -> startTime.plusHours(duration)
                "minute" -> startTime.plusMinutes(duration)
                else -> startTime.plusSeconds(duration)
            }
        }
        /**
         * Enriches a resource object with the mapping details of its resource type.
         */
        private fun attachMapping(resource: JSONObject, resourceMapping: JSONObject): JSONObject {
            // Remove slots
            resource.remove("slots")
            // Add mapping_id to resource
            resource.put("mapping_id", resourceMapping.optString("_id"))
            // Changes the passed resource in place and returns the same object, so callers' lists
            // see these keys and lose "slots". optJSONObject("type") returns null when the key is
            // absent, so "type" must be present in the mapping.
            resource.put("nodeId", resourceMapping.optJSONObject("type").optString("node_id"))
            resource.put("title", resourceMapping.optString("lbl"))
            resource.put("type_id", resourceMapping.optJSONObject("type").optString("_id"))
            return resource
        }

        /**
         * Writes "report", an optional "reportId" and "conditions" into bookingSlot, but returns
         * only the report object, not bookingSlot.
         */
        fun attachReportAndCondition(
            bookingSlot: JSONObject,
            resource: JSONObject,
            currentPage: List<JSONObject>,
            report: JSONObject,
            fieldId: String
        ): JSONObject {
            // Build the 'report' section
            val reportJson = JSONObject().apply {
                put("nodes", JSONArray().apply {
                    if (currentPage.isNotEmpty()) {
                        // Only the last node of currentPage goes into the report; an empty list
                        // gives an empty "nodes" array.
                        put(currentPage[(currentPage.size - 1)])
                    }
                })
            }
            bookingSlot.put("report", reportJson)

            // Add reportId
            val reportId = report.optString("_id")
            // optString yields an empty string for a missing "_id", so the key is only added when
            // the report has a real id.
            if (!reportId.isNullOrEmpty()) {
                bookingSlot.put("reportId", report.optString("_id"))
            }

            // Build the 'conditions' section
            val conditions = JSONObject().apply {
                // The condition's mapping_id is the resource's own "_id", not the mapping's.
                put("mapping_id", resource.optString("_id"))
                put("field_id", fieldId)
            }
            bookingSlot.put("conditions", conditions)

            return reportJson
        }

        fun buildMappingPair(mapping: JSONObject): Pair<String, String> {
            // The node id gets "._id" appended, so node_id "abc" gives the pair ("abc._id", type
            // "_id").
            val nodeId = mapping.optJSONObject("type").optString("node_id") + "._id"
            val typeId = mapping.optJSONObject("type").optString("_id")
            return nodeId to typeId
        }

        /**
         * Converts a date string into a formatted string based on its proximity to today (e.g., Today, Yesterday).
         */
        @JvmStatic
        fun formatDateString(value: String): String = formatRelativeDate(parseDate(value))

        /**
         * Compares against the current date on each call; a null date gives an empty string, and
         * dates other than yesterday, today or tomorrow use "dd MMM yyyy".
         */
        fun formatRelativeDate(date: LocalDate?): String {
            val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy")
            return when {
                date == null -> ""
                date.compareTo(LocalDate.now()) == 0 -> "Today"
                date.compareTo(LocalDate.now().plusDays(1)) == 0 -> "Tomorrow"
                date.compareTo(LocalDate.now().minusDays(1)) == 0 -> "Yesterday"
                else -> formatter.format(date)
            }
        }

        /**
         * Formats a date with a list of associated times into a readable string.
         */
        fun formatDateWithTimes(date: LocalDate?, times: ArrayList<LocalTime>?): String {
            // For today with times 09:00 and 14:30 the result is "Today - 09:00 am, 02:30 pm";
            // with no times only the date label is returned.
            val sb = StringBuilder()
            val formatter = DateTimeFormatter.ofPattern("hh:mm a")
            sb.append(formatRelativeDate(date))
            if (!times.isNullOrEmpty()) {
                sb.append(" -")
                times.forEachIndexed { index, time ->
                    sb.append(" ${formatter.format(time).lowercase(Locale.getDefault())}")
                    if (index != times.size - 1) {
                        sb.append(",")
                    }
                }
            }
            return sb.toString()
        }

        /**
         * Parses a UTC date string in the "dd-MM-yyyy HH:mm:ss" format into a LocalDate in the system time zone.
         */
        fun parseDate(value: String):LocalDate {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            // The date is taken after the zone shift, so a late-evening UTC value can land on the
            // next local day.
            return LocalDateTime.parse(value, formatter)
                .atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalDate()
        }

        /**
         * Parses a UTC date string in the "dd-MM-yyyy HH:mm:ss" format into a LocalTime in the system time zone.
         */
        fun parseTime(value: String):LocalTime {
            val formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            val utcTime = LocalDateTime.parse(value, formatter)

            // Only the local time of day is kept; any date change from the zone shift is dropped.
            return utcTime
                .atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault())
                .toLocalTime()
        }


        /**
         * Adds booking date information to a given JSON string.
         */
        fun addBookingDates(bulkData: String, slots: List<ResourceResult.Slot>?): JSONObject {
            val bulkDataJsonObject = JSONObject(bulkData)
            // Marks slots as given even when slots is null, in which case "booking_dates" is
            // written as an empty array.
            bulkDataJsonObject.put("is_slots_given", true)
            val bookingDates = JSONArray()
            slots?.forEach { slot ->
                val slots = JSONObject().apply {
                    // slot.from and slot.to are copied as they are, with no zone conversion.
                    put("from", slot.from)
                    put("to", slot.to)
                }
                bookingDates.put(slots)
            }
            bulkDataJsonObject.put("booking_dates", bookingDates)
            return bulkDataJsonObject
        }

        fun buildBookingRequest(
            bulkData: String,
            resourceMappings: List<JSONObject>,
            selectedResourcesWithSlots: List<List<JSONObject>?>,
            isMultiPageBooking: Boolean
        ): JSONObject {
            return JSONObject().apply {
                put("booking_status", "pending")
                val bulkDataJsonObject = JSONObject(bulkData)
                val serviceDurationObject = bulkDataJsonObject.getJSONObject("service_duration")
                // Takes the first key of "service_duration" as the unit and its value as the
                // length. This matches the one-key object that buildServiceRequest writes, e.g.
                // {"minute": 30} gives format "minute" and duration 30.
                val durationType = serviceDurationObject.keys().next() as String
                val duration = serviceDurationObject.getLong(durationType)
                put(
                    "timeSlotSettings", JSONObject().apply {
                        put("duration", duration)
                        put("format", durationType)
                    }
                )
                put(
                    "bookings",
                    if (selectedResourcesWithSlots.size == 1) buildSinglePageBookings(
                        selectedResourcesWithSlots,
                        resourceMappings
                    )
                    else buildMultiPageBookings(selectedResourcesWithSlots, resourceMappings)
                )
            }
        }

        fun buildServiceRequest(
            selectedTimeSlots: MutableList<LocalTime>,
            selectedDate: LocalDate,
            duration: Long,
            unit: String,
            startTime: LocalTime, endTime: LocalTime
        ): JSONObject {
            return JSONObject().apply {
                val bookingDates = JSONArray()
                // With no slots picked, one range from startTime to endTime is sent and
                // "is_slots_given" is false; otherwise each slot becomes its own from/to range of
                // the given duration.
                if (selectedTimeSlots.isEmpty()) {
                    // Use the whole start-to-end range
                    val fullRange = buildDateRange(
                        date = selectedDate,
                        from = startTime,
                        to = endTime
                    )
                    bookingDates.put(fullRange)
                    put("is_slots_given", false)
                } else {
                    // Use specific time slots
                    selectedTimeSlots.forEach { timeSlot ->
                        bookingDates.put(
                            buildSlotRange(
                                date = selectedDate,
                                time = timeSlot,
                                duration = duration,
                                durationType = unit
                            )
                        )
                    }
                    put("is_slots_given", true)
                }
                put("booking_dates", bookingDates)
                put("source", "users")
                // Written under the unit name so buildBookingRequest can read it back by its first
                // key.
                put("service_duration", JSONObject().apply {
                    put(unit, duration)
                })
            }
        }


        fun formatSlotsText(slots: List<ResourceResult.Slot>?): String {
            val sb = StringBuilder()
            // Each slot's "from" is shown as a local time, joined by commas with no spaces, e.g.
            // "09:00 am,09:30 am"; a null or empty list gives "".
            slots?.forEachIndexed { index, slot ->
                if (index == slots.size - 1) sb.append(formatTimeOfDay(slot.from)) else sb.append(
                    formatTimeOfDay(
                        slot.from
                    ) + ","
                )
            }
            return sb.toString().lowercase(Locale.getDefault())
        }




        fun generateTimeSlots(
            startTime: LocalTime,
            endTime: LocalTime,
            duration: Long,
            unit: String
        ): MutableList<LocalTime> {
            // Both ends sit on today's date, so an endTime at or before startTime leaves only
            // startTime in the list.
            var start = LocalDateTime.of(LocalDate.now(), startTime)
            val end = LocalDateTime.of(LocalDate.now(), endTime)
            val timeSlots: MutableList<LocalTime> = ArrayList<LocalTime>()

            timeSlots.add(startTime)
            // A slot is added only if it starts before end. For 09:00 to 10:00 in 30 "minute"
            // steps this gives 09:00 and 09:30, because 10:00 is not before 10:00.
            while (addDuration(start, duration, unit).compareTo(end) < 0) {
                start = addDuration(start, duration, unit)
                timeSlots.add(start.toLocalTime())
            }
            return timeSlots
        }

        fun formatTimeOfDay(from: String): String {
            val inputFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
            val outputFormatter = DateTimeFormatter.ofPattern("hh:mm a")
            // The input is read as UTC and shown in the system zone as 12-hour time, lower-cased,
            // e.g. "02:30 pm".
            val utcDateTime = LocalDateTime.parse(from, inputFormatter)
            val zonedDateTime = utcDateTime.atZone(ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.systemDefault())
            val localTime = zonedDateTime.toLocalTime()
            return outputFormatter.format(localTime).lowercase(Locale.getDefault())
        }

        @JvmStatic
        fun formatDurationLabel(returnResponse: JSONObject): String {
            val firstBooking = returnResponse.optJSONArray("bookings")?.optJSONObject(0)
            // Counts the slots of the first booking only; a missing "bookings" or "slots" counts
            // as zero.
            val numberOfSlots = parseTimeSlots(firstBooking?.optJSONArray("slots")).size
            val timeSlotSettings = returnResponse.optJSONObject("timeSlotSettings") ?: JSONObject()
            // Total length is the per-slot duration times the slot count, e.g. 30 "minute" and 3
            // slots give "90 mins".
            val duration = timeSlotSettings.optInt("duration") * numberOfSlots
            val format = timeSlotSettings.optString("format")

            // A format other than "hour" or "minute" leaves the unit empty, so only the number and
            // a trailing space are returned.
            val unit = when (format) {
                "hour" -> if (duration == 1) "hr" else "hrs"
                "minute" -> if (duration == 1) "min" else "mins"
                else -> ""
            }
            return "$duration $unit"
        }

        fun parseTimeSlots(oldTimeSlots: JSONArray?): List<ResourceResult.Slot> {
            if (oldTimeSlots == null) return emptyList()

            val slots = mutableListOf<ResourceResult.Slot>()
            val gson = Gson()

            for (i in 0 until oldTimeSlots.length()) {
                val slotJson = oldTimeSlots.optJSONObject(i)
                // Each array entry is turned back into JSON text and mapped onto
                // ResourceResult.Slot by Gson, keeping the array's order.
                val slot = gson.fromJson(slotJson.toString(), ResourceResult.Slot::class.java)
                slots.add(slot)
            }

            return slots
        }


    }
}
