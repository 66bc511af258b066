/*
 * Carries a response's outcome: a required success flag, optional error text, and an optional
 * result holding a message and document id.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

data class DuplicateResponse(
    var success: Boolean,
    var error: String?=null,
    var result : Result?=null

    ) {
    data class Result (
        var message:String?=null,
        var doc_id :String?=null

    )


}
