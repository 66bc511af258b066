/*
 * Marks a tagged user within text by start and end offsets, with name and link.
 */
package mobi.calrono.app.feedsV2.models

data class UserTagModel(
    var _id:String?,
    var end:Int?,
    var link:String?,
    var name:String?,
    var start:Int?
)
