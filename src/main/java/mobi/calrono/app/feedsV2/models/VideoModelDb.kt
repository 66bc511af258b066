/*
 * Open, mutable record of a video's id, name and path.
 */
package mobi.calrono.app.feedsV2.models

import com.google.gson.annotations.SerializedName

open class VideoModelDb {

    /**
     * The id is read from the JSON key "_id" and defaults to the literal "id".
     */
    @SerializedName("_id")
    var id :String = "id"
    var name :String =  ""
    var path:String = ""

}
