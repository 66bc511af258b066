/*
 * Base type with a name and id, extended by the member group classes.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

open class BaseMember(var name: String, var id: String)
