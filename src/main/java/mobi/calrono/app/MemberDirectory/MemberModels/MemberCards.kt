/*
 * Named group of member cards, adding their list to the base name and id.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

class MemberCards(name: String, id: String, var memberCards: List<MemberCard>) : BaseMember(name, id)
