/*
 * Runs when the user confirms a delete in the dialog. It sends the delete request, closes the
 * dialog, marks the shared feed object as deleted, and removes its rows from both the event and
 * group tables.
 */
package mobi.calrono.app.newfeeds.viewholders;

import android.view.View;

import mobi.calrono.app.room.CalronoDBTools;

class DeleteConfirmClickListener implements View.OnClickListener {

    final FeedMenuClickListener menuListener;

    DeleteConfirmClickListener(FeedMenuClickListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void onClick(View view) {
        menuListener.holder.removeFeed(menuListener.feed);
        menuListener.feed.setDeleted(true);
        CalronoDBTools.getInstance(menuListener.holder.fragment.getContext())
                .getEventDao().deleteFeed(menuListener.feed);
        CalronoDBTools.getInstance(menuListener.holder.fragment.getContext())
                .getGroupDao().deleteById(menuListener.feed.getId());
    }
}
