/*
 * Callback for a tag filter: either one tag was chosen or the filter was cleared.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import mobi.calrono.app.feeds.tagview.TagSpan;

public interface TagFilterListener {
    void onTagSelected(TagSpan tagSpan);

    void onCleared();
}
