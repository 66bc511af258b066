/*
 * Describes an email sender by id, name and two profile picture strings.
 */
package mobi.calrono.app.email.models

data class Sender(
        var _id: String?,
        var name: String?,
        var profile_pic_original: String?,
        var profile_pic_thumbnail: String?)
