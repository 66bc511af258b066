/*
 * Data class holding only a member name.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

data class NewMember(var name: String )
