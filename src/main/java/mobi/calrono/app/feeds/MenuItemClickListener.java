/*
 * Handles the popup menu of a feed item owned by the signed-in user. Delete opens a confirmation
 * dialog whose button, through DeleteConfirmListener, calls removeItem; the dialog opens only when
 * a network is available, and otherwise a toast is shown. Disable passes the title of the menu's
 * second item to toggleItemEnabled, relying on showItemMenu having set it.
 */
package mobi.calrono.app.feeds;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import mobi.calrono.app.R;
import mobi.calrono.app.helpers.NetworkUtils;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final FeedItemsAdapter adapter;
    final int position;
    /**
     * Kept so the handler can read back the title showItemMenu set on item 1.
     */
    final PopupMenu menu;

    MenuItemClickListener(FeedItemsAdapter adapter, int position, PopupMenu menu){
        this.adapter = adapter;
        this.position = position;
        this.menu = menu;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_delete: {
                if (NetworkUtils.isNetworkAvailable(adapter.activity.getApplicationContext())) {
                    FeedViewUtils.showDialogSafely(
                            adapter.activity,
                            adapter.activity.getString(R.string.delete_assurance_prompt),
                            R.drawable.icon_delete_header,
                            adapter.activity.getResources().getColor(R.color.logout_header),
                            new DeleteConfirmListener(this),
                            null,
                            adapter.activity.getString(R.string.delete)
                    );
                } else {
                    Toast.makeText(adapter.activity.getApplicationContext(), adapter.activity.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }

                // Returns true to mark the click handled whether or not the dialog opened; unknown
                // items return false.
                return true;
            }

            case R.id.disable_activities: {
                adapter.toggleItemEnabled(position, menu.getMenu().getItem(1).getTitle().toString());
                return true;
            }
        }

        return false;
    }
}
