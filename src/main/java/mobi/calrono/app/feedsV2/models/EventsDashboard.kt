/*
 * Three nullable attendance counts, each starting at 0 rather than null.
 */
package mobi.calrono.app.feedsV2.models

data class EventsDashboard (
    var fully_attended: Int? = 0,
    var not_attended: Int? = 0,
    var partially_attended: Int? = 0
)
