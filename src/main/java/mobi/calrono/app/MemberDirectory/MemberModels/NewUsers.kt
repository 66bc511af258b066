/*
 * Named group of member profiles; MemberAdapter shows its newUsers list.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

class NewUsers(name: String, id: String, var newUsers: ArrayList<MemberProfileObj>) : BaseMember(name, id)
