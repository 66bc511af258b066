/*
 * Holds one user's profile fields for the attendance list; every field is nullable except seq_id,
 * which defaults to empty.
 */
package mobi.calrono.app.eventAttendace.models

class AttendanceUser {
    var cover_pic:String?=null
    var designations:String?=null
    var following:Boolean?=null
    var gender:String?=null
    var name:String?=null
    var pic_color:String?=null
    var profile_pic_original:String?=null
    var profile_pic_thumbnail:String?=null
    var status:String?=null
    var type:String?=null
    var _id:String?=""
    var seq_id:String=""
}
