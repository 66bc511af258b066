/*
 * Lists of added and removed tag strings plus TagsDetail records, each defaulting to an empty
 * list.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail

data class TagsData(
    var added: List<String>? = emptyList(),
    var removed:  List<String>? = emptyList(),
    var tagsDetails: List<TagsDetail>? = emptyList()
)
