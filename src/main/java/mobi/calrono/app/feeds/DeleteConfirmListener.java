/*
 * Runs when the delete confirmation is accepted and removes the row at the menu listener's stored
 * position through its adapter.
 */
package mobi.calrono.app.feeds;

import android.view.View;

class DeleteConfirmListener implements View.OnClickListener {
    final MenuItemClickListener listener;

    DeleteConfirmListener(MenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        listener.adapter.removeItem(listener.position);
    }
}
