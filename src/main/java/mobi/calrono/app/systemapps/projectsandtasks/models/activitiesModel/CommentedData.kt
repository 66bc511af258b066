/*
 * Holds mentions plus new and old string values as a standalone type. Its defaults give it a
 * no-argument constructor for Firestore mapping.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models.activitiesModel

data class CommentedData(
    var mentions: List<Mention>? = listOf(),
    var newValue: String? = null,
    var oldValue: String? = null
) {
    data class Mention(
        var type: String = "user",
        var id: String? = null,
        var name: String? = null,
        var start: Int? = null,
        var end: Int? = null
    )
}
