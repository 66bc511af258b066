/*
 * Owner subclass adding sequence, mobile, location and interests, each starting out empty.
 */
package mobi.calrono.app.MemberDirectory.MemberModels

import mobi.calrono.app.feedsV2.models.Owner
import java.util.ArrayList

class MemberListObj : Owner() {
    var sequence: String = ""
    var mobile: String = ""
    var location: String = ""
    var interests: List<String> = ArrayList()
}
