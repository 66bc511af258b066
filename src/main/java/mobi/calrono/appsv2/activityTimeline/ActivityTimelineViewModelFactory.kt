/*
 * Supplies the timeline screen's ViewModel, passing in the SubjectArgs it was given.
 */
package mobi.calrono.appsv2.activityTimeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ActivityTimelineViewModelFactory(
  private val activityArguments: SubjectArgs
) : ViewModelProvider.NewInstanceFactory() {
  /**
   * Ignores modelClass and always builds a TimelineViewModel, so requesting any other class fails
   * when the result is used.
   */
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    @Suppress("UNCHECKED_CAST")
    return TimelineViewModel(activityArguments) as T
  }
}
