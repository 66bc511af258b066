package mobi.calrono.app.MemberDirectory.MemberModels

/**
 * What a member list asks the server for: the group's id and type, and the typed search text.
 */
class MemberDirMethodObj {
    var id: String? = null
    var type: String? = null
    var searchKey: String? = null
}
