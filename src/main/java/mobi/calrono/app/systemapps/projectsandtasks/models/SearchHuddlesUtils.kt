/*
 * Turns search-result JSON into lists of UserNew, Projects and Tasks models, each paired with the
 * matched_count the response reports. Each public parser walks matched_results, builds a fresh
 * model per entry and copies only keys that are present and non-null. For the fields it looks up
 * there, it prefers the highlight object's text over the plain source value. Nested objects such
 * as counters, tag details and assignee details are filled by Gson reflection. Date strings go
 * through the private parseDate, which tries several patterns in turn and wraps the result in a
 * Firebase Timestamp. The parsers share no state, and each creates its own Gson per call.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import com.google.firebase.Timestamp
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.SimpleDateFormat

class SearchHuddlesUtils {
    companion object {
        /**
         * Returns null only for a null string. Otherwise it tries the millisecond pattern, then
         * the numeric-zone pattern, then the minute-only pattern, and each fallback is entered
         * only when the previous parse throws.
         */
        private fun parseDate(s: String?): Timestamp? {
            if (s == null) return null

            // The quoted 'Z' is a literal, so this pattern reads the time in the default time zone
            // rather than as UTC.
            val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

            val date = try {
                formatter.parse(s)
            } catch (e: Exception) {
                try {
                    // Unquoted Z expects an RFC 822 offset such as +0000, which is why the project
                    // endDate is rewritten before it reaches here.
                    val formatterWithTimeZone = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    formatterWithTimeZone.parse(s)
                } catch (e2: Exception) {
                    // An exception from this last attempt is not caught and leaves parseDate.
                    // Because parse(String) need not consume the whole text, any string that
                    // starts with a date, hour and minute matches here.
                    val formatterWithOutTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm")
                    formatterWithOutTime.parse(s)
                }
            }

            return Timestamp(date)
        }

        /**
         * Null input gives a count of 0 and an empty list. Otherwise matched_count and
         * matched_results must both exist, since they are read without checks. The count is
         * returned as sent, not derived from the list.
         */
        fun parseSearchPeople(jsonElement: JsonElement?): Pair<Int, List<UserNew>> {
            if (jsonElement != null) {
                val jsonObject = jsonElement.asJsonObject
                val matchedCount = jsonObject["matched_count"].asInt
                val matchedResults = arrayListOf<UserNew>()
                val gson = Gson()

                for (matchedResult in jsonObject.getAsJsonArray("matched_results")) {
                    val source: JsonObject = matchedResult.asJsonObject

                    // When a highlight object is present, it supplies the text preferred for name
                    // and designations.
                    val highlight: JsonObject? = if (source.has("highlight") && !source.get("highlight").isJsonNull) {
                        source["highlight"].asJsonObject
                    } else {
                        null
                    }

                    val userNew = UserNew()

                    // Identity and picture fields are copied only when present and non-null;
                    // otherwise UserNew keeps its defaults.
                    if (source.has("_id") && !source["_id"].isJsonNull) userNew.documentId = source["_id"].asString
                    if (source.has("uid") && !source["uid"].isJsonNull) userNew.uid = source["uid"].asString
                    if (source.has("photoUrl") && !source["photoUrl"].isJsonNull) userNew.photoUrl = source["photoUrl"].asString
                    if (source.has("picColor") && !source["picColor"].isJsonNull) userNew.picColor = source["picColor"].asString

                    run {
                        if (highlight != null && highlight.has("name") && !highlight["name"].isJsonNull) {
                            userNew.name = highlight["name"].asString
                            // Leaving run here skips the source name, so a highlighted name wins
                            // over the plain one.
                            return@run
                        }

                        if (source.has("name") && !source["name"].isJsonNull) {
                            userNew.name = source["name"].asString
                        }
                    }

                    val designations: MutableList<String> = mutableListOf()
                    run {
                        if (highlight != null && highlight.has("designations") && !highlight["designations"].isJsonNull) {
                            // A highlighted designation is read with asString, so it must be a
                            // single value or a one-element array. It replaces the whole source
                            // list with that one entry.
                            designations.add(highlight["designations"].asString)
                            return@run
                        }

                        if (source.has("designations") && !source["designations"].isJsonNull) {
                            for (designation in source["designations"].asJsonArray) {
                                designations.add(designation.asString)
                            }
                        }
                    }
                    // Always assigned, so a result without designations gets an empty list.
                    userNew.designations = designations

                    matchedResults.add(userNew)
                }

                return Pair(matchedCount, matchedResults)
            }
            return Pair(0, emptyList())
        }

        /**
         * Follows the same null and shape rules as parseSearchPeople. Every entry must also carry
         * _id, because it is read unchecked.
         */
        fun parseSearchProject(jsonElement: JsonElement?): Pair<Int, List<Projects>> {
            if (jsonElement != null) {
                val jsonObject = jsonElement.asJsonObject
                val matchedCount = jsonObject["matched_count"].asInt
                val matchedResults = arrayListOf<Projects>()
                val gson = Gson()

                for (matchedResult in jsonObject.getAsJsonArray("matched_results")) {
                    val source: JsonObject = matchedResult.asJsonObject

                    val highlight: JsonObject? = if (source.has("highlight") && !source.get("highlight").isJsonNull) {
                        source["highlight"].asJsonObject
                    } else {
                        null
                    }

                    val project = Projects()
                    project.documentId = source["_id"].asString

                    run {
                        if (highlight != null && highlight.has("name") && !highlight["name"].isJsonNull) {
                            project.name = highlight["name"].asString
                            return@run
                        }

                        if (source.has("name") && !source["name"].isJsonNull) {
                            project.name = source["name"].asString
                        }
                    }

                    // The description follows the same highlight-first rule as name.
                    run {
                        if (highlight != null && highlight.has("projectDescription") && !highlight["projectDescription"].isJsonNull) {
                            project.projectDescription = highlight["projectDescription"].asString
                            return@run
                        }

                        if (source.has("projectDescription") && !source["projectDescription"].isJsonNull) {
                            project.projectDescription = source["projectDescription"].asString
                        }
                    }

                    if (source.has("status") && !source["status"].isJsonNull) project.status = source["status"].asString
                    if (source.has("color") && !source["color"].isJsonNull) project.color = source["color"].asString

                    if (source.has("counters") && !source["counters"].isJsonNull) {
                        // Gson maps the counters object onto Projects.Counters by reflection.
                        project.counters = gson.fromJson(source["counters"].asJsonObject, Projects.Counters::class.java)
                    }

                    val tagsDetails: ArrayList<TagsDetail> = arrayListOf()
                    if (source.has("tagsDetails") && !source["tagsDetails"].isJsonNull) {
                        for (tagsDetail in source["tagsDetails"].asJsonArray) {
                            tagsDetails.add(gson.fromJson(tagsDetail.asJsonObject, TagsDetail::class.java))
                        }
                    }
                    // Assigned even when the key is absent, so projects always end up with a list,
                    // possibly empty.
                    project.tagsDetails = tagsDetails

                    if (source.has("startDate") && !source["startDate"].isJsonNull) {
                        val startDateStr = source["startDate"].asString
                        // startDate is passed to parseDate unchanged.
                        project.startDate = parseDate(startDateStr)
                    }

                    if (source.has("endDate") && !source["endDate"].isJsonNull) {
                        val endDateStr = source["endDate"].asString
                        // A trailing Z right after the seconds becomes +0000. For example,
                        // …T10:30:45Z turns into …T10:30:45+0000, which fails the millisecond
                        // pattern and then parses with the numeric-zone pattern as UTC. A value
                        // ending in …T10:30:45.123Z is left alone, because the lookbehind needs a
                        // colon and two digits right before Z.
                        project.endDate = parseDate(endDateStr?.replace(Regex("(?<=:\\d\\d)Z$"), "+0000"))
                    }

                    matchedResults.add(project)
                }

                return Pair(matchedCount, matchedResults)
            }
            return Pair(0, emptyList())
        }

        /**
         * Follows the same null and shape rules as the project parser. Here, though, list fields
         * are set only when their key is present, so absent ones keep the Tasks defaults.
         */
        fun parseSearchTask(jsonElement: JsonElement?): Pair<Int, List<Tasks>> {
            if (jsonElement != null) {
                val jsonObject = jsonElement.asJsonObject
                val matchedCount = jsonObject["matched_count"].asInt
                val matchedResults = arrayListOf<Tasks>()
                val gson = Gson()

                for (matchedResult in jsonObject.getAsJsonArray("matched_results")) {
                    val source: JsonObject = matchedResult.asJsonObject

                    val highlight: JsonObject? = if (source.has("highlight") && !source.get("highlight").isJsonNull) {
                        source["highlight"].asJsonObject
                    } else {
                        null
                    }

                    val task = Tasks()
                    task.documentId = source["_id"].asString

                    run {
                        if (highlight != null && highlight.has("name") && !highlight["name"].isJsonNull) {
                            task.name = highlight["name"].asString
                            return@run
                        }

                        if (source.has("name") && !source["name"].isJsonNull) {
                            task.name = source["name"].asString
                        }
                    }

                    if (source.has("statusMap") && !source["statusMap"].isJsonNull) {
                        // The whole statusMap object is mapped onto TaskStatus by Gson.
                        task.statusMap = gson.fromJson(source["statusMap"].asJsonObject, TaskStatus::class.java)
                    }

                    // priority is read as a number, so a non-numeric string here makes asLong
                    // throw.
                    if (source.has("priority") && !source["priority"].isJsonNull) task.priority = source["priority"].asLong

                    if (source.has("endDate") && !source["endDate"].isJsonNull) {
                        val endDateStr = source["endDate"].asString
                        // Unlike the project endDate, this value is not rewritten before parsing.
                        task.endDate = parseDate(endDateStr)
                    }

                    if (source.has("assignees") && !source["assignees"].isJsonNull) {
                        val assigneesArray = source["assignees"].asJsonArray
                        val assignees = ArrayList<String>()
                        // Each assignee entry must be a string primitive.
                        for (assignee in assigneesArray) assignees.add(assignee.asString)
                        task.assignees = assignees
                    }

                    if (source.has("tags") && !source["tags"].isJsonNull) {
                        val tagsArray = source["tags"].asJsonArray
                        val tags = ArrayList<String>()
                        for (tag in tagsArray) tags.add(tag.asString)
                        task.tags = tags
                    }

                    if (source.has("tagsDetails") && !source["tagsDetails"].isJsonNull) {
                        val tagsDetailsArray = source["tagsDetails"].asJsonArray
                        val tagsDetails = ArrayList<TagsDetail>()
                        for (tagsDetail in tagsDetailsArray) {
                            tagsDetails.add(gson.fromJson(tagsDetail.asJsonObject, TagsDetail::class.java))
                        }
                        task.tagsDetails = tagsDetails
                    }

                    if (source.has("assigneesDetails") && !source["assigneesDetails"].isJsonNull) {
                        val assigneesDetailsArray = source["assigneesDetails"].asJsonArray
                        val assigneesDetails = ArrayList<Tasks.AssigneesDetail>()
                        for (assigneesDetail in assigneesDetailsArray) {
                            // Each element must be a JSON object; Gson fills AssigneesDetail by
                            // reflection.
                            assigneesDetails.add(gson.fromJson(assigneesDetail.asJsonObject, Tasks.AssigneesDetail::class.java))
                        }
                        task.assigneesDetails = assigneesDetails
                    }

                    matchedResults.add(task)
                }

                return Pair(matchedCount, matchedResults)
            }
            return Pair(0, emptyList())
        }
    }
}
