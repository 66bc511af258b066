/*
 * Callback receiving the UserItem chosen from a tag list.
 */
package mobi.calrono.app.feeds.tagview;

import mobi.calrono.app.feeds.UserItem;

public interface TagClickListener {
	void onTagClicked(UserItem item);
}
