package mobi.calrono.app.systemapps.projectsandtasks.models

import android.text.SpannableStringBuilder

/**
 * One row of an activity feed, as ActivityFeedParser builds it: the styled sentence and the
 * formatted creation time.
 */
data class HuddlesActivityModel(
    var text: SpannableStringBuilder,
    var date: String
)
